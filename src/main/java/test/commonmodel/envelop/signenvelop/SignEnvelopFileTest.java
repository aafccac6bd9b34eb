/*
 * Builds a signed digital envelope from a file for alias "normal" and writes it to an output file.
 * It then verifies that file, prints the recovered data and signer certificate fields, and saves
 * the content under a directory. Results of verifySignedEnvelop stay on the DSign instance for
 * getData, getCertInfo and getFile.
 */
package test.commonmodel.envelop.signenvelop;

import cn.com.talvevo.assp.dsign.DSign;

import java.net.MalformedURLException;

public class SignEnvelopFileTest {

	public SignEnvelopFileTest() {
		super();
	}

	public static void main(String[] args) throws MalformedURLException {

		DSign ds = new DSign();
		String signReturn = "";
		DSign.init("c:\\cssconfig.properties");
		String strFileNameIn = "c:/src.txt";// 原文路径
		String strFileNameOut = "c:/dsrc.txt";// 信封输出路径
		//签名证书CertID
		String strDNSignCert = "";
		String strDNEncCert = "251933";
		String[] alias = { "normal" };
		
		// 打带签名数字信封
		signReturn = ds.createSignedEnvelop(strDNSignCert, alias,
				strFileNameIn, strFileNameOut);
		// An empty return means the envelope was written to strFileNameOut, null means failure,
		// and any other string is the envelope content.
		if ("".equals(signReturn)) {
			System.out.println("打带签名的数字信封成功,信封结果存储在：" + strFileNameOut);
		} else {
			if (signReturn == null) {
				System.out.println("打带签名信封时出现错误，错误号为:"
						+ ds.getErrorCode());
				System.out.println("错误描述:" + ds.getErrorMessage());
			} else {
			System.out.println("打带签名的数字信封成功,信封结果为：" + signReturn);
		}
		}
		
		// 验带签名信封
		String strSignedEnvelopedFileName = "c:/dsrc.txt";
		long longSignReturn = ds.verifySignedEnvelop(strSignedEnvelopedFileName);
		// A return of 0 means verification succeeded; any other value is the error number.
		if (longSignReturn == 0) {
			System.out.println("获取的原文为:" + ds.getData());
			System.out.println("版本号:" + ds.getCertInfo("VS", 3, ""));
			System.out.println("证书sn:" + ds.getCertInfo("VS", 2, ""));
			System.out.println("证书subjectdn:" + ds.getCertInfo("VS", 0, ""));
			System.out.println("证书issure：" + ds.getCertInfo("VS", 1, ""));

			// 获取原文保存到指定路径
			ds.getFile("e:/aaa/");
		} else {
			System.out.println("验带签名的数字信封时出错，其错误号为: " + longSignReturn);
			System.out.println("错误描述：" + ds.getErrorMessage());
		}
	}
}
