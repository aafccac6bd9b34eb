/*
 * Encrypts a local file into a digital envelope for the certificate alias "normal", then opens
 * that same envelope file and prints the recovered data, certificate fields and digest algorithm
 * identifier. Each phase is timed in whole seconds. DSign.init must load the properties file
 * before either call. decryptEnvelop leaves its results on the same DSign instance, where getData,
 * getCertInfo and getFile then read them.
 */
package test.commonmodel.envelop.commonenvelop;

import cn.com.talvevo.assp.dsign.DSign;

import java.net.MalformedURLException;
import java.util.Date;

public class EnvelopFileTest {

	public EnvelopFileTest() {

	}

	public static void main(String[] args) throws MalformedURLException {
		Date onetime = new Date();
		DSign ds = new DSign();
		String signReturn = "";
		DSign.init("c:\\cssconfig.properties");
		// 打数字信封
		String strFileNameIn = "c:/src.txt";
		String strFileNameOut = "c:/dsrc.txt";

		String[] alias = { "normal" };
		signReturn = ds.encryptEnvelop(alias, strFileNameIn, strFileNameOut);
		// Taken after encryption, so the first timing covers setup plus encryption and the second
		// covers decryption.
		Date twotime = new Date();
		// Three outcomes are handled: an empty string means the envelope was written to
		// strFileNameOut, null means failure with details on ds, and any other string is the
		// envelope itself.
		if ("".equals(signReturn)) {

			System.out.println("打不带签名的数字信封成功,信封结果存储在：" + strFileNameOut);
		} else {
			if (signReturn == null) {
				System.out.println("打信封时出现错误，错误号为:"
						+ ds.getErrorCode());
				System.out.println("错误描述:" + ds.getErrorMessage());
			} else {

				System.out.println("打不带签名的数字信封成功,信封结果为：" + signReturn);
			}
		}
		// Integer division by 1000 truncates, so 1999 ms prints as 1 second.
		System.out.println("打信封耗时:"
				+ (twotime.getTime() - onetime.getTime()) / 1000 + "秒");
		// 开信封

		String strEnvelopedFileName = "c:/dsrc.txt";
		long longsignReturn = ds.decryptEnvelop(strEnvelopedFileName);
		// Zero means the envelope was opened; any other value is printed as the error number.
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
			ds.getFile("e:/aaa/");
		} else {
			System.out.println("验信封时出错，错误号为: " + longsignReturn);
			System.out.println("错误描述" + ds.getErrorMessage());
		}
		
		Date threetime = new Date();
		System.out.println("验信封耗时:"
				+ (threetime.getTime() - twotime.getTime()) / 1000 + "秒");
	}

}
