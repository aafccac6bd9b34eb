/*
 * Creates a detached signature for a disk file with DSign, writing the signature to a separate
 * output file, then verifies that file against the original source file and prints certificate
 * fields, the digest algorithm and the name returned by getFile. Failures at either step print the
 * instance's error code and message.
 */
package test.commonmodel.sign.detach;

import cn.com.talvevo.assp.dsign.DSign;

/**   
* 本样例演示：
* 分离签名文件的用法、分离签名验证文件的用法。
* 分离验证签名的输入文件均为磁盘文件。
*/ 
public class DetachSignFileTest {
    public static void main(String[] args) {
        
        DSign ds = new DSign();     
        
        //初始化SDK配置，传入文件名参数  
        DSign.init("c:\\cssconfig.properties");  
        
        
        //用法：对源文件进行分离签名
        String strFileNameIn="c:/src.txt"; 
        String strFileNameOut="c:/dsrc.txt";    
        
        String signReturn = null;
        signReturn = ds.detachSign("aaa", strFileNameIn, strFileNameOut);
        
        if(signReturn == null){
            System.out.println("错误号为:"+ds.getErrorCode());
            System.out.println("错误描述:"+ds.getErrorMessage()); 
            
        } else {
            System.out.println("签名结果："+signReturn);
            System.out.println("文件签名成功！");
        }
    
        
        //校验刚才生成的分离签名文件
        long longReturn = 0;
        String strFileNameDttached = "c:/dsrc.txt";
    
        //校验签名文件strFileNameDttached，原始文件strFileNameIn
        longReturn = ds.verifyDetachedSign(strFileNameIn, null, strFileNameDttached);
        
        if(longReturn == 0){
            System.out.println("版本号:" +ds.getCertInfo("VS", 3, ""));
            System.out.println("颁发者:" +ds.getCertInfo("VS", 1, ""));
            System.out.println("证书主题:" +ds.getCertInfo("VS", 0, ""));
            System.out.println("返回签名时的摘要算法："+ds.getRndigestAlgID());
            System.out.println("返回原文文件名："+ ds.getFile("e:/aaa/"));
            
    }else{
        System.out.println("错误号为:"+ds.getErrorCode());
        System.out.println("错误描述:"+ds.getErrorMessage());
        
    }
    }
}
