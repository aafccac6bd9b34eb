/*
 * Produces an attached signature of a file, with the signing certificate picked by a full dn, and
 * writes it to an output file. It then verifies that file and prints signer certificate fields,
 * the digest algorithm id and the embedded original data. The same DSign instance, initialised
 * once, serves both steps.
 */
package test.filemodel.sign.attach;

import cn.com.talvevo.assp.dsign.DSign;

//测试文件附加签名
public class AttachSignFileTest {
    public static void main(String[] args) {
        /*实例化DSign对象*/
        DSign ds = new DSign();
        /*初始化配置文件*/
        ds.init("C:\\cssconfig.properties");
        /*签名的文件名，完整文件名。如果想签某人的证书请在DN中指出*/
        String strFileNameIn = "c:/src.txt";
        /*签名结果文件名*/
        String strFileNameOut = "c:/dsrc.txt";
        /*签名结果*/
        String signReturn = null;
        /*用attachSign进行附加签名*/
        signReturn = ds.attachSign("C=cn,O=demo,E=signer@mail.example,CN=signer", 
                                         strFileNameIn, strFileNameOut);
        // For attachSign only null signals failure, so any non-null result, including an empty
        // string, counts as success.
        if (signReturn == null) {
            System.out.println("错误号为:" + ds.getErrorCode());
            System.out.println("错误描述:" + ds.getErrorMessage());
        } else {
            System.out.println("文件签名成功！");
        }


        /*用verifyAttachedSign函数进行验证*/
        long longReturn = 0;
        /*参与验证的文件名*/
        String strFileNameAttached = "c:/dsrc.txt";
        longReturn = ds.verifyAttachedSign(strFileNameAttached);
        // Zero means the signature in the file checked out, and the original is recovered from it
        // without being supplied.
        if (longReturn == 0) {
            System.out.println("版本号:" + ds.getCertInfo("VS", 3, ""));
            System.out.println("颁发者:" + ds.getCertInfo("VS", 1, ""));
            System.out.println("证书主题:" + ds.getCertInfo("VS", 0, ""));
            System.out.println("返回签名时的摘要算法："+ds.getRndigestAlgID());
            System.out.println("返回签名原文: "+ds.getData());
            //getFile取文件
            ds.getFile("e:/bbb");
            
        } else {
            System.out.println("错误号为:" + ds.getErrorCode());
            System.out.println("错误描述:" + ds.getErrorMessage());
        }
    }
}
