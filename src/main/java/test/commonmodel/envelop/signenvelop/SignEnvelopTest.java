/*
 * Creates a signed envelope around a list holding one byte array, using an empty signing
 * certificate id and the encryption alias "normal". It then verifies the returned envelope text
 * and prints either the recovered data and certificate fields or the error.
 */
package test.commonmodel.envelop.signenvelop;

import cn.com.talvevo.assp.dsign.DSign;

import java.net.MalformedURLException;
import java.util.ArrayList;

public class SignEnvelopTest {

	public SignEnvelopTest() {
		super();

	}

	public static void main(String[] args) throws MalformedURLException {

		DSign ds = new DSign();
		String signReturn = "";
		DSign.init("c:\\cssconfig.properties");

		//需要信封的数据源
		byte[] srccode = "lyc".getBytes();
		// The data goes in as a raw list whose elements are byte arrays; here it holds one
		// element.
		ArrayList list = new ArrayList();
		list.add(srccode);
		
		//加密证书别名
		String[] alias = { "normal" };
		
		// 打带签名数字信封
		signReturn = ds.createSignedEnvelop("", alias, list);
		if (signReturn.equals("")) {
			System.out.println("打信封时出现错误，其错误号为:" + ds.getErrorCode());
		} else {
			System.out.println("打带签名的数字信封成功");
		}
		
		// 验带签名信封
		long longSignReturn = ds.verifySignedEnvelop(signReturn.getBytes());
		// Zero signals success; other values are printed as the error number.
		if (longSignReturn == 0) {
			System.out.println("获取的原文为:" + ds.getData());
			System.out.println("版本号:" + ds.getCertInfo("VS", 3, ""));
			System.out.println("证书sn:" + ds.getCertInfo("VS", 2, ""));
			System.out.println("证书subjectdn:" + ds.getCertInfo("VS", 0, ""));
			System.out.println("证书issure：" + ds.getCertInfo("VS", 1, ""));
		} else {
			System.out.println("验带签名的数字信封时出错，其错误号为: " + longSignReturn);
			System.out.println("错误描述：" + ds.getErrorMessage());
		}

	}

}
