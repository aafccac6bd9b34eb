/*
 * Encrypts a file into an unsigned digital envelope for two recipient dns, then decrypts that
 * envelope file and prints the recovered data and certificate fields. Both steps share one DSign
 * instance after init, and decryption reads the path the encryption wrote.
 */
package test.filemodel.envelop.commonenvelop;

import cn.com.talvevo.assp.dsign.DSign;

import java.net.MalformedURLException;

//非证书封袋，结果存放在文件中
public class EnvelopFileTest {

    public static void main(String[] args) throws MalformedURLException {
        /* 实例化DSign对象*/
        DSign ds = new DSign();
        /*封袋结果*/
        String signReturn = "";
        /* 初始化配置文件 */
        ds.init("c:\\cssconfig.properties");
        /* 要加密的源文件*/
        String strFileNameIn = "c:/cmd.txt";
        /* 加密的结果文件*/
        String strFileNameOut = "c:/dsrc.txt";
        /* 指定接收者的dn*/
        String dns[] = {
            "1", "2"
        };
        signReturn = ds.encryptEnvelop(dns, strFileNameIn, strFileNameOut);
        // The result has three outcomes: an empty string means the envelope went to the output
        // file, null means failure, and any other string is printed as the envelope result itself.
        if ("".equals(signReturn)) {
            System.out.println("打不带签名的数字信封成功,信封结果存储在：" + strFileNameOut);
        }else if (signReturn == null) {
            System.out.println("打信封时出现错误，错误号为:" + ds.getErrorCode());
            System.out.println("错误描述" + ds.getErrorMessage());
        }       
        else {
            System.out.println("打不带签名的数字信封成功,信封结果为：" + signReturn);
        }

        /*普通验信封，返回0表示信封验证成功*/
        String strEnvelopedFileName = "c:/dsrc.txt";
        long longsignReturn = ds.decryptEnvelop( strEnvelopedFileName );
        // On zero, the recovered data, certificate fields and digest algorithm id are read from
        // the same instance after decryptEnvelop, and getFile is handed a target directory.
        if (longsignReturn == 0) {
            System.out.println("***********************************************************");                        
            System.out.println("获取的原文为:"+ds.getData());
            System.out.println("版本号:" + ds.getCertInfo("VS", 3, ""));
            System.out.println("证书sn:" + ds.getCertInfo("VS", 2,""));
            System.out.println("证书subjectdn:" + ds.getCertInfo("VS", 0,""));
            System.out.println("证书issure："+ ds.getCertInfo("VS", 1, ""));
            System.out.println("错误号：" + ds.getErrorCode());
            System.out.println("错误描述："+ds.getErrorMessage());
            System.out.println("返回的摘要算法表识："+ds.getRndigestAlgID());
            //getFile取文件
            ds.getFile("e:/aaa/");
        } else {
            // Here the returned value itself is printed as the error code.
            System.out.println("验信封时出错，错误号为: " + longsignReturn);
            System.out.println("错误描述:" + ds.getErrorMessage());
        }

    }

}
