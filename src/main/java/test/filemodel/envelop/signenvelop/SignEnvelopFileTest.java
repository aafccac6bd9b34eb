/*
 * Signs a file with the certificate chosen by an empty dn and seals it into a digital envelope for
 * the listed encryption dns, then verifies that signed envelope file and prints the recovered data
 * and signer certificate fields. One DSign instance carries both calls after init, and
 * verification reads the output path written by the first step.
 */
package test.filemodel.envelop.signenvelop;

import cn.com.talvevo.assp.dsign.DSign;

import java.net.MalformedURLException;

//打带签名信封，结果存放在文件中。
public class SignEnvelopFileTest {
    public static void main(String[] args) throws MalformedURLException {
        /*实例化DSign对象*/
        DSign ds = new DSign();
        /*签名结果*/
        String signReturn = "";
        /*初始化配置文件*/
        ds.init("c:\\cssconfig.properties");
        /*要签名打封的源文件*/
        String strFileNameIn = "c:/src.txt";
        /*打封结果文件*/
        String strFileNameOut = "c:/dsrc.txt";
        /*签名证书dn*/
        String strDNSignCert = "";
        /*加密证书dn,则接收者的公钥*/
        String strDNEncCert = "134";
        //  加密证书可以有多份
        String dns[] = {"normal"};

        signReturn = ds.createSignedEnvelop(strDNSignCert, dns, 
                                         strFileNameIn, strFileNameOut);
        // An empty string means the envelope was written to the output file, null means failure,
        // and any other string is the envelope result itself.
        if ("".equals(signReturn)) {
            System.out.println("打带签名的数字信封成功,信封结果存储在：" + strFileNameOut);
        }else if (signReturn == null) {
            System.out.println("打带签名信封时出现错误，错误号为:" + ds.getErrorCode());
            System.out.println("错误描述" + ds.getErrorMessage());
        }
        else {
            System.out.println("打带签名的数字信封成功,信封结果为：" + signReturn);
        }

        /*验证带签名的数字信封*/
        String strSignedEnvelopedFileName = "c:/dsrc.txt";
        long longSignReturn = ds.verifySignedEnvelop( strSignedEnvelopedFileName);

        if (longSignReturn == 0) {                                
            System.out.println("获取的原文为:"+ds.getData());
            System.out.println("版本号:" + ds.getCertInfo("VS", 3, ""));
            System.out.println("证书sn:" + ds.getCertInfo("VS", 2,""));
            System.out.println("证书subjectdn:" + ds.getCertInfo("VS", 0,""));
            System.out.println("证书issure："+ ds.getCertInfo("VS", 1, ""));
            //getFile取文件
            ds.getFile("e:/aaa/");
        } else {
            System.out.println("验带签名的数字信封时出错，其错误号为: " + longSignReturn);
            System.out.println("错误描述："+ds.getErrorMessage());
        }
    }
}
