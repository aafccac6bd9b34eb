/*
 * Signs a disk file with an attached signature through DSign, writing the result to a second file,
 * then verifies that output file on the same instance and prints certificate fields, the digest
 * algorithm and the recovered data. Errors at either step are reported from the instance's error
 * code and message.
 */
package test.commonmodel.sign.attach;

import cn.com.talvevo.assp.dsign.DSign;

/**   
* 本样例演示：
* 附加签名文件的用法、附加签名文件验证的用法。
* 附加验证签名的输入输出文件均为磁盘文件。
*/ 

public class AttachSignFileTest {
	public static void main(String[] args) {		
		DSign ds = new DSign();

		//初始化SDK配置，传入文件名参数
		DSign.init("c:\\cssconfig.properties");
		
		
		//用法：对源文件进行附加签名
		String strFileNameIn="c:/src.txt";
		String strFileNameOut="c:/dsrc.txt";	
		String signReturn = null;
		
		//方法描述：对源文件做附加签名，结果写入输出文件
		signReturn = ds.attachSign("", strFileNameIn, strFileNameOut);

		// A null return marks signing failure, but the verify step below still runs afterward.
		if(signReturn == null){
			System.out.println("错误号为:"+ds.getErrorCode());
			System.out.println("错误描述:"+ds.getErrorMessage());			
	}else{
		System.out.println("文件签名成功！");
	}

		//校验刚才生成的附加签名文件
		long longReturn = 0;
		String strFileNameAttached = "c:/dsrc.txt";
	
		//校验附加签名文件strFileNameAttached
		longReturn = ds.verifyAttachedSign(strFileNameAttached);
		
		if(longReturn == 0){
			System.out.println("版本号:" +ds.getCertInfo("VS", 3, ""));
			System.out.println("颁发者:" +ds.getCertInfo("VS", 1, ""));
			System.out.println("证书主题:" +ds.getCertInfo("VS", 0, ""));
			System.out.println("返回签名时的摘要算法："+ds.getRndigestAlgID());
			System.out.println("返回签名原文: " + ds.getData());
			//将原文文件输出到指定目录
			ds.getFile("e:/aaa/");
			
	}else{
		System.out.println("错误号为:"+ds.getErrorCode());
		System.out.println("错误描述:"+ds.getErrorMessage());
		
	}
	}
}
