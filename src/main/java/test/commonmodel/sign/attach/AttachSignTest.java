/*
 * Sets up DSign from a properties file, then changes settings on the instance from
 * Config.getInstance() before signing an in-memory byte array with an attached signature and
 * verifying the returned string's bytes. A zero verify result leads to printing certificate
 * fields, the digest algorithm and the embedded data; any other value prints the error code and
 * message.
 */
package test.commonmodel.sign.attach;

import cn.com.talvevo.assp.css.client.Config;
import cn.com.talvevo.assp.dsign.DSign;

import java.net.MalformedURLException;

public class AttachSignTest {
	public static void main(String[] args) throws MalformedURLException {		
		//新建DSign实例 
		DSign ds = new DSign();

		//初始化SDK配置，传入文件名参数 
		DSign.init("c:\\cssconfig.properties");
		
		//获取Config实例并进行相关方法的使用
		Config config = Config.getInstance();
		
		//设置配置文件相关参数
		config.setServerURL("http://192.168.9.244:8000/signxmlhandler");
		// These setters run after DSign.init and before any signing call.
		config.setAppID("aaa");
		config.setCertBaseInfo("version;issuerdn;subjectdn");
		config.setSendMsgFormat(0);
		config.setBaseInfo("digestalg;plaindata");
		config.setPrintLog(true);
		
		config.setCompatible(true);

		//测试生成签名
		String signReturn = "";
		byte[] srccode = "dksfksdfkjkjafkjdsff12232132323".getBytes();
		signReturn = ds.attachSign("", srccode);

		//验证生成的附加签名
		long a = ds.verifyAttachedSign(signReturn.getBytes());
		if(a == 0){
			System.out.println("版本号:" +ds.getCertInfo("VS", 3, ""));
			System.out.println("颁发者:" +ds.getCertInfo("VS", 1, ""));
			System.out.println("证书主题:" +ds.getCertInfo("VS", 0, ""));
			System.out.println("返回签名时的摘要算法："+ds.getRndigestAlgID());
			System.out.println("返回签名原文: " + ds.getData());
		}else{
			System.out.println("错误号为:" +ds.getErrorCode());
			System.out.println("错误描述:"+ds.getErrorMessage());	
		}
	}	
}
