/*
 * Signs a short byte string through the DSign service with an empty dn, prints the string result
 * or the service's error details, then verifies that result against the same bytes and prints
 * certificate fields from the verify.
 */
package test.commonmodel.sign.simple;

import cn.com.talvevo.assp.dsign.DSign;

import java.net.MalformedURLException;

//测试简单签名，签名结果通过String返回。
public class SimpleSignTest {

    public static void main(String[] args) throws MalformedURLException {
        /* 实例化服务接口对象 */
        DSign ds = new DSign();
        /* 读取配置文件 */
        ds.init("c:\\cssconfig.properties");

        /*签名原文*/
        byte srccode[] = "101366".getBytes();

        /*签名结果*/

        String signReturn = "";


        /* 简单签名 ,dn为空串*/
        signReturn = ds.simpleSign("", srccode);
        // An empty result marks a failed sign, and the error code and message are read from the
        // same DSign instance.
        if (!signReturn.equals("")) {
            System.out.println("签名结果：" + signReturn);
        } else {
            System.out.println("错误号为：" + ds.getErrorCode());
            System.out.println("错误描述为: " + ds.getErrorMessage());
        }


        long verifyResult = 0;

        /*简单验签，返回0为正确*/
        verifyResult = ds.simpleVerifySign(signReturn.getBytes(), srccode);
        // Zero means the signature matched the original bytes.
        if (verifyResult == 0) {
            System.out.println("*********************Simple验证成功,返回证书信息********************");
            System.out.println("版本号:" + ds.getCertInfo("VS", 3, ""));
            System.out.println("颁发者:" + ds.getCertInfo("VS", 1, ""));
            System.out.println("证书主题:" + ds.getCertInfo("VS", 0, ""));
        } else {
            System.out.println("错误号为:" + ds.getErrorCode());
            System.out.println("错误描述:" + ds.getErrorMessage());
        }

    }

}
