/*
 * Creates a detached signature of a file with the default certificate (empty dn) and writes it to
 * an output file. It then verifies it by passing the original file, an empty byte array and the
 * signature file. On success it prints signer certificate fields, the digest algorithm id, the
 * data, and the name returned by getFile for a target directory. Sign and verify run on one DSign
 * instance after init.
 */
package test.filemodel.sign.detach;

import cn.com.talvevo.assp.dsign.DSign;

//分离签名，结果存放文件以及内存中
public class DetachSignFileTest {
    /**
     * Nothing is initialised here, because main builds its own DSign.
     */
    public DetachSignFileTest() {
    }

    public static void main(String[] args) {
        /*实例化DSign对象*/
        DSign ds = new DSign();
        /*初始化配置文件*/
        ds.init("c:\\cssconfig.properties");
        /*分离签名的文件名，完整文件名。如果想签某人的证书请在DN中指出*/
        String strFileNameIn = "c:/src.txt";
        /*生成的分离签名文件名*/
        String strFileNameOut = "c:/dsrc.txt";
        /*分离签名结果*/
        String signReturn = null;
        /*如果签名使用的证书有别名，需要在DN中指明*/
        signReturn = ds.detachSign("", strFileNameIn, strFileNameOut);
        // Only null marks a failed sign, and the error code and message come from the same DSign
        // instance.
        if (signReturn == null) {
            System.out.println("错误号为:" + ds.getErrorCode());
            System.out.println("错误描述:" + ds.getErrorMessage());
        } else {
            System.out.println("文件签名成功！");
        }

        /*用verifyDetachedSign函数进行验证*/
        long longReturn = 0;
        /*参与验证的文件名*/
        String strFileNameDttached = "c:/dsrc.txt";
        String strSrc = "MIIC5gYJKoZIhvcNAQcCoIIC1zCCAtMCAQMxCTAHBgUrDgMCGjALBgkqhkiG9w0BBwGgggHZMIIB1TCCAT6gAwIBAgIIQ5djWP9ZEA0wDQYJKoZIhvcNAQEFBQAwKzELMAkGA1UEBhMCQ04xDDAKBgNVBAoTA0pJVDEOMAwGA1UEAxMFdGVzdDEwHhcNMDgwODE0MDYwNTEyWhcNMDkwODE0MDYwNTEyWjAvMQswCQYDVQQGEwJDTjEMMAoGA1UEChMDSklUMRIwEAYDVQQDEwlzcHkwODE0MDIwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAL+D9KR0iuUBwSaZsacTqdvfjDVj/ZeOryyPEGf80MgvEB76rjbNBBAQr3nOJpAjPPy3SOj+QWtmZLLERL1DKmLBJEsaw/VPQdj3bqfc4/lelkcXdpOgoi81cKAKle3vj9v1pxMuyXlFmway8XdZHEvR4nfM9j7rhl5k6qC5fubtAgMBAAEwDQYJKoZIhvcNAQEFBQADgYEACjkl+4BCWO+dh7gDDSdxTuvyHruuXB4QVkXOIH3qNb5T3gl1VGXZHe90hhKvQlK4QTYVn4G1yqh/hHt7CHcS1N1j4oXUnH369PEj+l10AMMVUJOnX8CyfiiPdrxOZ8clNjK2wKHLP+oyiPUMprviuiBKASVyFZK/Lwzcj2E/M0sxgdgwgdUCAQMwNzArMQswCQYDVQQGEwJDTjEMMAoGA1UEChMDSklUMQ4wDAYDVQQDEwV0ZXN0MQIIQ5djWP9ZEA0wBwYFKw4DAhowCwYJKoZIhvcNAQEBBIGACgUu7Cva7Rv+sfZwdEFiREHvB26/gRaeS6mNldSVhKCN2XtWszpj1dUN1iQrZLJbPgIZ/uBTyGd3YASAlbQapO5lLyMsKWGZPCgFKDv1rOqEmUDio8cQ9vUfjGhD09CJfx09N7rwGDQBaF/LXZ2YDjvHkRjvwyvmuJc7ADi0FBc=";
        // The original file is supplied alongside the signature file, since a detached signature
        // does not contain the signed content.
        longReturn = ds.verifyDetachedSign(strFileNameIn, "".getBytes(), strFileNameDttached);
        if (longReturn == 0) {
            System.out.println("版本号:" + ds.getCertInfo("VS", 3, ""));
            System.out.println("颁发者:" + ds.getCertInfo("VS", 1, ""));
            System.out.println("证书主题:" + ds.getCertInfo("VS", 0, ""));
            System.out.println("返回签名时的摘要算法："+ds.getRndigestAlgID());
            System.out.println("返回签名原文: "+ds.getData());
            //getFile取文件
            System.out.println("返回原文文件名："+ds.getFile("e:/aaa/"));

        } else {
            System.out.println("错误号为:" + ds.getErrorCode());
            System.out.println("错误描述:" + ds.getErrorMessage());
        }


    }
}
