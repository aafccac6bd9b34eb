/*
 * Signs a file's contents as a stream with a detached signature and verifies it by reading the
 * same file again through a fresh stream, on one DSign instance set up in main. A second method,
 * not called from main, reads a whole file into memory, builds a byte array with
 * generateSignDataXmlSB from a file name and those bytes, wraps it as a stream, and verifies a
 * signature file against it, printing the elapsed seconds. Both report certificate fields on a
 * zero result and the error code and message otherwise.
 */
package test.commonmodel.sign.detach;

import cn.com.talvevo.assp.dsign.DSign;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

/**
 *  本样例演示：分离签名和分离验证的Stream接口用法。
 */

public class DetachSignStreamTest {
    
    public static void main(String[] args) throws MalformedURLException {

        DSign ds = new DSign();

        //初始化SDK配置，传入文件名参数
        DSign.init("c:\\cssconfig.properties");
        
        testDetachSignStream(ds);

    }
    /**
     * 对源文件流进行分离签名，并用源文件流验证该签名。
     * @param ds DSign实例
     */
    public static void testDetachSignStream(DSign ds){
        
        InputStream inSrc = null;
        InputStream inSrc2 = null;
        String signReturn = "";
        byte[] srccode = null;
        
        try {
        
            inSrc = new FileInputStream("c:/src.txt");
            signReturn = ds.detachSign("", inSrc);
            inSrc.close();
            // Failure is detected as an empty result string; verification below runs whatever the
            // outcome.
            if ( !signReturn.equals("") ) {
        		
        		System.out.println("*************Detach签名成功！*******************");
        		
        	} else {
                    
        		System.out.println("错误号为："+ds.getErrorCode());
        		System.out.println("错误描述为: "+ds.getErrorMessage());	
        	}
            
            
            //验证生成的分离签名
            inSrc2 = new FileInputStream("c:/src.txt");
            long verifyResult = ds.verifyDetachedSign(signReturn.getBytes(), inSrc2);
            inSrc2.close();
            if(verifyResult == 0){
            	
            	System.out.println("*********************Detach验证成功,返回证书信息********************");
            	System.out.println("版本号:" +ds.getCertInfo("VS", 3, ""));
                System.out.println("颁发者:" +ds.getCertInfo("VS", 1, ""));
                System.out.println("证书主题:" +ds.getCertInfo("VS", 0, ""));
                System.out.println("验签返回的摘要算法为："+ ds.getRndigestAlgID());
                
            } else {
            	
                System.out.println("错误号为:" + ds.getErrorCode());
                System.out.println("错误描述:"+ds.getErrorMessage());
                
            }
            
        
        } catch (FileNotFoundException e) {
            // Open and read failures are only printed, and the method returns normally.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
    }
    
    public static void testVerifyDetachSignStream(DSign ds){
        try{
            // Timing starts before the file reads, so the printed total covers reading, building
            // the sign data and verifying.
            java.util.Date bd = new java.util.Date();
            InputStream inSrc = new FileInputStream("D:\\Cinas-s\\Test\\41.2M Test.rar");
             byte[] srcdata = new byte[inSrc.available()];
             inSrc.read(srcdata);
             inSrc.close();
             //将原文生成的签名数据转为输入流
             inSrc = new ByteArrayInputStream( ds.generateSignDataXmlSB("41.2M Test.rar", srcdata) );

             // The signature file is read fully into memory and passed as bytes, while the source
             // side goes in as a stream.
             InputStream inSigned = new FileInputStream("D:\\Cinas-s\\Test\\dsrc.txt");
             byte[] signedbyte = new byte[inSigned.available()];
             inSigned.read(signedbyte);
             inSigned.close();
             //验证生成的分离签名
             long verifyResult = ds.verifyDetachedSign(signedbyte, inSrc);
             if(verifyResult == 0){
             	
             	System.out.println("*********************Detach验证成功,返回证书信息********************");
             	System.out.println("版本号:" +ds.getCertInfo("VS", 3, ""));
                 System.out.println("颁发者:" +ds.getCertInfo("VS", 1, ""));
                 System.out.println("证书主题:" +ds.getCertInfo("VS", 0, ""));
                 System.out.println("验签返回的摘要算法为："+ ds.getRndigestAlgID());
                 
             } else {
             	
                 System.out.println("错误号为:" + ds.getErrorCode());
                 System.out.println("错误描述:"+ds.getErrorMessage());
                 
             }
             java.util.Date ed = new java.util.Date();
             // Milliseconds are divided by 1000 with integer division, so 2500 ms prints as 2
             // Second.
             System.out.println("Total time: " + ((ed.getTime() - bd.getTime()) / 1000) + " Second");
            }catch (FileNotFoundException e) {
            e.printStackTrace();
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        
    }
}
