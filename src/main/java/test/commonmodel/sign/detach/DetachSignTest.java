/*
 * Signs a short byte array with a detached signature through DSign and then verifies the returned
 * signature's bytes against the same array, printing certificate fields and the digest algorithm
 * on a zero result or the error code and message otherwise.
 */
package test.commonmodel.sign.detach;

import cn.com.talvevo.assp.css.client.Config;
import cn.com.talvevo.assp.dsign.DSign;

import java.net.MalformedURLException;

/**
 *  本样例演示：分离签名和分离验证的字节数组接口用法。
 */
public class DetachSignTest {
    
    public static void main(String[] args) throws MalformedURLException {

        DSign ds = new DSign();

        //初始化SDK配置，传入文件名参数
        DSign.init("c:\\cssconfig.properties");
        
        // Only fetches the Config instance after init; no settings are changed.
        Config.getInstance();
        
        byte[] srccode = "101366".getBytes();
        String signReturn = "";
    	signReturn = ds.detachSign("", srccode);
    	
    	if ( !signReturn.equals("") ) {
    		
    		System.out.println("*************Detach签名成功！*******************");

    	} else {
                
    		System.out.println("错误号为："+ds.getErrorCode());
    		System.out.println("错误描述为: "+ds.getErrorMessage());	
    	}
        
        
        //验证生成的分离签名
    	long verifyResult = ds.verifyDetachedSign(signReturn.getBytes(), srccode);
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
    }
    
}
