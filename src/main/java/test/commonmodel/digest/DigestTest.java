/*
 * Sets the client settings on Config, then computes a digest of a fixed string through DSign. It
 * prints either the digest or the error code and message kept on the DSign instance.
 */
package test.commonmodel.digest;

import cn.com.talvevo.assp.css.client.Config;
import cn.com.talvevo.assp.dsign.DSign;

public class DigestTest {

    public static void main(String[] args){
        DSign ds=new DSign();
        String signReturn="";
        Config config = Config.getInstance();
        // 设置服务中间件Url
        config.setServerURL("http://192.168.9.236:8000/signxmlhandler");
        // Client消息摘要算法,SHA-1或MD5
        config.setDigestAlg("SHA-1");
        config.setPrintLog(true);

        // The algorithm is given per call here, apart from the digest algorithm set on Config.
        signReturn = ds.digest("plainTextTest", "MD5");
        if (signReturn != null) {
            System.out.println("摘要结果：" + signReturn);
        } else {
            System.out.println("做摘要错误信息：" + signReturn);
            System.out.println(ds.getErrorCode());
            System.out.println(ds.getErrorMessage());
        }
    }
}
