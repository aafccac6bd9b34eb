package cn.com.talvevo.assp.css.client;

import cn.com.talvevo.assp.css.client.util.Base64;
import cn.com.talvevo.assp.css.client.util.CommUtil;
import cn.com.talvevo.assp.css.client.util.UtilTool;
import cn.com.talvevo.assp.css.util.EnvelopResponseSet;
import cn.com.talvevo.assp.css.util.parser.EnvelopSimpResponseParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

/**
 * The SDK's link to the signing server at Config's server URL. Each call POSTs one request, an XML
 * properties document with the action, the AppID and the call's fields (binary ones in Base64),
 * and reads one answer of the same form: errcode (0 is success), errdisc and the result fields.
 */
public class DSignClient
{
  private final EnvelopSimpResponseParser parser = new EnvelopSimpResponseParser();

  /** Returns the server's answer XML; its plaindata is the digest text. */
  public String digest(String plainText, String digestAlg) throws CSSException
  {
    if (CommUtil.isNull(plainText))
      throw new CSSException("-10701004", "参数不合法，摘要原文不能为空！");
    Properties request = new Properties();
    request.setProperty("plaintext", plainText);
    request.setProperty("digestalg", text(digestAlg));
    return post("digest", request);
  }

  /**
   * The server hashes data and signs it. attach puts the data inside the signature; withCert
   * carries the signer's certificate in it. Returns the signature's DER bytes.
   */
  public byte[] doSign(byte[] data, boolean attach, boolean withCert, String digestAlg, String certId)
    throws CSSException
  {
    Properties request = signRequest(withCert, digestAlg, certId);
    request.setProperty("content", encode(data, "签名原文"));
    request.setProperty("attach", String.valueOf(attach));
    return signature(request);
  }

  /** The client hashes data with digestAlg and the server signs the digest. */
  public byte[] doQuickSign(byte[] data, boolean withCert, String digestAlg, String certId)
    throws CSSException
  {
    Properties request = signRequest(withCert, digestAlg, certId);
    request.setProperty("digest", hash(data, digestAlg, "签名原文"));
    return signature(request);
  }

  /** The client hashes the stream with digestAlg and the server signs the digest. */
  public byte[] doSign(InputStream in, boolean withCert, String digestAlg, String certId)
    throws CSSException
  {
    return doQuickSign(read(in), withCert, digestAlg, certId);
  }

  /** The server verifies signature over content, or over the content inside it when content is null. */
  public ResultSet verifySign(byte[] content, byte[] signature, String baseInfo, String certBaseInfo,
    String certExtendInfo) throws CSSException
  {
    Properties request = verifyRequest(signature, baseInfo, certBaseInfo, certExtendInfo);
    if (content != null)
      request.setProperty("content", encode(content, "验签原文"));
    return result(post("verify", request));
  }

  /** The client hashes content with Config's digest algorithm and the server verifies the digest. */
  public ResultSet verifyQuickSign(byte[] content, byte[] signature, String baseInfo,
    String certBaseInfo, String certExtendInfo) throws CSSException
  {
    Properties request = verifyRequest(signature, baseInfo, certBaseInfo, certExtendInfo);
    String digestAlg = Config.getInstance().getDigestAlg();
    request.setProperty("digest", hash(content, digestAlg, "验签原文"));
    request.setProperty("digestalg", text(digestAlg));
    return result(post("verify", request));
  }

  public ResultSet verifySign(InputStream in, byte[] signature, String baseInfo, String certBaseInfo,
    String certExtendInfo) throws CSSException
  {
    return verifyQuickSign(read(in), signature, baseInfo, certBaseInfo, certExtendInfo);
  }

  /**
   * Envelopes data for each named certificate. encAlg names the symmetric algorithm; "" takes the
   * server's default. Returns the server's answer XML.
   */
  public String makeEnvelop(String[] encCertIds, byte[] data, String encAlg) throws CSSException
  {
    return post("makeenvelop", envelopRequest(encCertIds, data, encAlg));
  }

  /** envelope is the envelope as Base64 text. */
  public ResultSet unEnvelop(byte[] envelope) throws CSSException
  {
    return result(post("unenvelop", openRequest(envelope)));
  }

  /**
   * Signs data with signCertId (blank: the default certificate) and envelopes the signature for
   * each of encCertIds. digestAlg and encAlg name the algorithms; "" takes the server's defaults.
   * Returns the server's answer XML.
   */
  public String makeSignedEnvelop(String signCertId, String[] encCertIds, byte[] data,
    String digestAlg, String encAlg) throws CSSException
  {
    Properties request = envelopRequest(encCertIds, data, encAlg);
    request.setProperty("certid", text(signCertId));
    request.setProperty("digestalg", text(digestAlg));
    return post("makesignedenvelop", request);
  }

  /** envelope is the signed envelope as Base64 text. */
  public ResultSet unSignedEnvelop(byte[] envelope) throws CSSException
  {
    return result(post("unsignedenvelop", openRequest(envelope)));
  }

  private static Properties signRequest(boolean withCert, String digestAlg, String certId)
  {
    Properties request = new Properties();
    request.setProperty("withcert", String.valueOf(withCert));
    request.setProperty("digestalg", text(digestAlg));
    request.setProperty("certid", text(certId));
    return request;
  }

  private static Properties verifyRequest(byte[] signature, String baseInfo, String certBaseInfo,
    String certExtendInfo) throws CSSException
  {
    Properties request = new Properties();
    request.setProperty("signature", encode(signature, "签名结果"));
    request.setProperty("baseinfo", text(baseInfo));
    request.setProperty("certbaseinfo", text(certBaseInfo));
    request.setProperty("certextendinfo", text(certExtendInfo));
    return request;
  }

  /** The recipients go one a line. */
  private static Properties envelopRequest(String[] encCertIds, byte[] data, String encAlg)
    throws CSSException
  {
    Properties request = new Properties();
    request.setProperty("recipients", encCertIds == null ? "" : String.join("\n", encCertIds));
    request.setProperty("content", encode(data, "信封原文"));
    request.setProperty("encalg", text(encAlg));
    return request;
  }

  private static Properties openRequest(byte[] envelope) throws CSSException
  {
    String text = UtilTool.convertBase64(envelope);
    if (text.length() == 0)
      throw new CSSException("-10701004", "参数不合法，数字信封不能为空！");
    Properties request = new Properties();
    request.setProperty("envelope", text);
    return request;
  }

  /** A sign answer that reports a failure becomes a CSSException with the server's code. */
  private byte[] signature(Properties request) throws CSSException
  {
    EnvelopResponseSet answer = this.parser.parserXML(post("sign", request));
    if (!answer.isSucceed())
      throw new CSSException(answer.getErrCode(), answer.getErrDisc());
    return Base64.decode(answer.getValue("signature"));
  }

  private ResultSet result(String answer) throws CSSException
  {
    return new ResultSet(this.parser.parserXML(answer));
  }

  private static byte[] notEmpty(byte[] data, String what) throws CSSException
  {
    if (CommUtil.isNull(data))
      throw new CSSException("-10701004", "参数不合法，" + what + "不能为空！");
    return data;
  }

  private static String encode(byte[] data, String what) throws CSSException
  {
    return new String(Base64.encode(notEmpty(data, what)), StandardCharsets.US_ASCII);
  }

  /** The Base64 digest of data under digestAlg, made on the client. */
  private static String hash(byte[] data, String digestAlg, String what) throws CSSException
  {
    try {
      return encode(MessageDigest.getInstance(text(digestAlg).trim()).digest(notEmpty(data, what)), what);
    } catch (NoSuchAlgorithmException e) {
      throw new CSSException("-10701007", "不支持的摘要算法：" + digestAlg);
    }
  }

  private static byte[] read(InputStream in) throws CSSException
  {
    if (in == null)
      throw new CSSException("-10701004", "参数不合法，原文数据流不能为空！");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    try {
      for (int n; (n = in.read(buf)) != -1; )
        out.write(buf, 0, n);
    } catch (IOException e) {
      throw new CSSException("-10701008", "读取数据流失败：" + e.getMessage());
    }
    return out.toByteArray();
  }

  private static String text(String value)
  {
    return value == null ? "" : value;
  }

  /** POSTs the request for action to Config's server URL and returns the answer's text. */
  private static String post(String action, Properties request) throws CSSException
  {
    Config config = Config.getInstance();
    if (CommUtil.isNull(config.getServerURL()))
      throw new CSSException("-10701002", "未配置签名服务器地址！");
    request.setProperty("action", action);
    request.setProperty("appid", text(config.getAppID()));
    try {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      request.storeToXML(body, null, "UTF-8");
      if (config.isPrintLog())
        System.out.println("请求报文：" + body.toString("UTF-8"));
      HttpURLConnection conn = (HttpURLConnection)new URL(config.getServerURL()).openConnection();
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
      try (OutputStream out = conn.getOutputStream()) {
        body.writeTo(out);
      }
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
        throw new CSSException("-10701003", "签名服务器返回HTTP错误：" + conn.getResponseCode());
      String answer;
      try (InputStream in = conn.getInputStream()) {
        answer = new String(read(in), StandardCharsets.UTF_8);
      }
      if (config.isPrintLog())
        System.out.println("响应报文：" + answer);
      return answer;
    } catch (IOException | IllegalArgumentException e) {
      throw new CSSException("-10701002", "连接签名服务器失败：" + e);
    }
  }
}
