/*
 * Wraps the bytes of a short string in a digital envelope for alias "normal", then opens the
 * returned envelope text on the same DSign instance. On success it prints the recovered data and
 * certificate details, otherwise the error code. DSign.init runs first with the properties file.
 */
package test.commonmodel.envelop.commonenvelop;

import cn.com.talvevo.assp.dsign.DSign;

import java.net.MalformedURLException;

public class EnvelopTest {

	public EnvelopTest() {

	}

	public static void main(String[] args) throws MalformedURLException {

		DSign ds = new DSign();
		String signReturn = "";
		DSign.init("c:\\cssconfig.properties");
		String srctext="lyc";//需要信封的数据源
		byte[] srccode =  srctext.getBytes();
		
		String[] alias = { "normal" };//加密证书别名
		
		// 打数字信封
		signReturn = ds.encryptEnvelop(alias,srccode);
		// Unlike the file form, an empty return here is read as failure, because the envelope
		// itself comes back as the string.
		if ("".equals(signReturn)) {
			System.out.println("打信封时出现错误，错误号为:" + ds.getErrorCode());
			System.out.println("错误描述:" + ds.getErrorMessage());
		} else {

			System.out.println("打不带签名的数字信封成功");
		}
		
		// 开信封
		long longsignReturn = ds.decryptEnvelop(signReturn.getBytes());
		if (longsignReturn == 0) {
			System.out
					.println("***********************************************************");
			System.out.println("获取的原文为:" + ds.getData());
			System.out.println("版本号:" + ds.getCertInfo("VS", 3, ""));
			System.out.println("证书sn:" + ds.getCertInfo("VS", 2, ""));
			System.out.println("证书subjectdn:" + ds.getCertInfo("VS", 0, ""));
			System.out.println("证书issure：" + ds.getCertInfo("VS", 1, ""));
			System.out.println("错误号：" + ds.getErrorCode());
			System.out.println("错误描述：" + ds.getErrorMessage());
			System.out.println("返回的摘要算法表识：" + ds.getRndigestAlgID());
		} else {
			System.out.println("验信封时出错，错误号为: " + longsignReturn);
			System.out.println("错误描述" + ds.getErrorMessage());
		}

	}

}
