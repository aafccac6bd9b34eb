/*
 * A stand-in for the signing server, which can't be had here; for the tests and the examples only.
 * It answers DSignClient's requests (an XML properties document per POST, the same form back) with
 * real CMS from BouncyCastle (signatures and envelopes, plain or signed), under the certificates of
 * Certificates. Start it with
 * `mvn -q test-compile exec:java` (port 8000) or `-Dexec.args=PORT`; it listens on 127.0.0.1 only.
 */
package signserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

public class SignServer implements HttpHandler
{
  public static final String PATH = "/signxmlhandler";

  static final String BAD_REQUEST = "10801001";
  static final String UNKNOWN_CERTIFICATE = "10801002";
  static final String UNKNOWN_ALGORITHM = "10801003";
  static final String BROKEN_DATA = "10801004";
  static final String NOT_VERIFIED = "10801005";
  static final String NO_SIGNER_CERTIFICATE = "10801006";

  /** The certificate items an open answers. */
  static final String CERT_ITEMS = "version;sn;subjectdn;issuerdn;notbefore;notafter";

  /** A request the server refuses: the answer's error code and description. */
  static class Failure extends Exception
  {
    final String code;

    Failure(String code, String description)
    {
      super(description);
      this.code = code;
    }
  }

  final Certificates certs;

  SignServer(Certificates certs)
  {
    this.certs = certs;
  }

  /** Starts the server on 127.0.0.1 at port (0: a free one) with the certificates of the settings. */
  public static HttpServer start(int port, String settingsPath) throws Exception
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext(PATH, new SignServer(new Certificates(settingsPath)));
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception
  {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000, "stubs/certs.properties");
    System.out.println("Stand-in signing server at http://127.0.0.1:" + server.getAddress().getPort() + PATH);
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException
  {
    Properties answer;
    try (InputStream in = exchange.getRequestBody()) {
      Properties request = new Properties();
      request.loadFromXML(in);
      answer = answer(request);
      answer.setProperty("errcode", "0");
      answer.setProperty("errdisc", "");
    } catch (Failure e) {
      answer = failure(e.code, e.getMessage());
    } catch (Exception e) {
      answer = failure(BAD_REQUEST, "请求无法处理：" + e);
    }
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    answer.storeToXML(body, null, "UTF-8");
    exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
    exchange.sendResponseHeaders(200, body.size());
    try (OutputStream out = exchange.getResponseBody()) {
      body.writeTo(out);
    }
  }

  Properties answer(Properties request) throws Exception
  {
    String action = field(request, "action");
    switch (action) {
    case "digest":
      return digest(request);
    case "sign":
      return sign(request);
    case "verify":
      return verify(request);
    case "makeenvelop":
      return one("envelopdata", envelope(request, bytes(request, "content")));
    case "unenvelop":
      Properties answer = new Properties();
      answer.setProperty("plaindata", Base64.getEncoder().encodeToString(open(request, answer)));
      return answer;
    case "makesignedenvelop":
      request.setProperty("attach", "true");
      request.setProperty("withcert", "true");
      byte[] signature = Base64.getDecoder().decode(sign(request).getProperty("signature"));
      return one("signedenvelopdata", envelope(request, signature));
    case "unsignedenvelop":
      Properties signed = new Properties();
      signed.setProperty("signature", Base64.getEncoder().encodeToString(open(request, new Properties())));
      signed.setProperty("baseinfo", "digestalg;plaindata");
      signed.setProperty("certbaseinfo", CERT_ITEMS);
      return verify(signed);
    }
    throw new Failure(BAD_REQUEST, "不支持的请求：" + action);
  }

  private static Properties digest(Properties request) throws Exception
  {
    DigestCalculator digest = new JcaDigestCalculatorProviderBuilder().build()
      .get(digestAlgorithm(field(request, "digestalg")));
    try (OutputStream out = digest.getOutputStream()) {
      out.write(required(request, "plaintext").getBytes(StandardCharsets.UTF_8));
    }
    return one("plaindata", Base64.getEncoder().encodeToString(digest.getDigest()));
  }

  /** CMS SignedData over the content, or over a digest the client made (always detached). */
  private Properties sign(Properties request) throws Exception
  {
    Certificates.Entry signer = certificate(field(request, "certid"));
    AlgorithmIdentifier digestAlg = digestAlgorithm(field(request, "digestalg"));
    DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
    boolean byDigest = field(request, "digest").length() > 0;
    CMSTypedData content = new CMSAbsentContent();
    if (byDigest)
      digests = given(digests, digestAlg, bytes(request, "digest"));
    else
      content = new CMSProcessableByteArray(bytes(request, "content"));
    ContentSigner contentSigner;
    try {
      contentSigner = new JcaContentSignerBuilder(name(digestAlg) + "WITHRSA").build(signer.key);
    } catch (OperatorCreationException | IllegalArgumentException e) {
      throw new Failure(UNKNOWN_ALGORITHM, "不支持的签名算法：" + name(digestAlg) + "WITHRSA");
    }
    CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
    generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(digests).build(contentSigner, signer.cert));
    if (Boolean.parseBoolean(field(request, "withcert")))
      generator.addCertificate(signer.cert);
    boolean attach = !byDigest && Boolean.parseBoolean(field(request, "attach"));
    return one("signature",
      Base64.getEncoder().encodeToString(generator.generate(content, attach).getEncoded(ASN1Encoding.DER)));
  }

  /** Digest calculators that give the client's digest, of the length its algorithm makes. */
  private static DigestCalculatorProvider given(DigestCalculatorProvider real, AlgorithmIdentifier alg,
    byte[] digest) throws Exception
  {
    if (real.get(alg).getDigest().length != digest.length)
      throw new Failure(BROKEN_DATA, "摘要长度与摘要算法" + name(alg) + "不符");
    return id -> new DigestCalculator() {
      public AlgorithmIdentifier getAlgorithmIdentifier()
      {
        return id;
      }

      public OutputStream getOutputStream()
      {
        return new ByteArrayOutputStream();
      }

      public byte[] getDigest()
      {
        return digest.clone();
      }
    };
  }

  /**
   * Verifies the signature over the content given, the content inside it, or the client's digest,
   * and answers the items the request asks for.
   */
  private Properties verify(Properties request) throws Exception
  {
    byte[] signature = bytes(request, "signature");
    byte[] content = field(request, "content").length() > 0 ? bytes(request, "content") : null;
    AlgorithmIdentifier digestAlg = null;
    CMSSignedData signed;
    try {
      if (field(request, "digest").length() > 0) {
        digestAlg = digestAlgorithm(field(request, "digestalg"));
        signed = new CMSSignedData(
          Collections.singletonMap(digestAlg.getAlgorithm(), bytes(request, "digest")), signature);
      } else if (content != null) {
        signed = new CMSSignedData(new CMSProcessableByteArray(content), signature);
      } else {
        signed = new CMSSignedData(signature);
        if (signed.getSignedContent() == null)
          throw new Failure(BAD_REQUEST, "签名中不含原文，须给出验签原文");
        content = (byte[])signed.getSignedContent().getContent();
      }
      if (signed.getSignerInfos().size() == 0)
        throw new Failure(BROKEN_DATA, "签名中没有签名者");
    } catch (CMSException | RuntimeException e) {
      throw new Failure(BROKEN_DATA, "签名数据无法解析：" + e.getMessage());
    }
    SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
    if (digestAlg != null && !digestAlg.getAlgorithm().equals(signer.getDigestAlgorithmID().getAlgorithm()))
      throw new Failure(NOT_VERIFIED, "摘要算法" + name(digestAlg) + "与签名的摘要算法不符");
    X509CertificateHolder cert = signerCertificate(signed, signer);
    boolean verified;
    try {
      verified = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
    } catch (CMSException e) {
      verified = false;
    }
    if (!verified)
      throw new Failure(NOT_VERIFIED, "签名验证失败：签名无效或与原文不符");
    Properties answer = new Properties();
    for (String item : field(request, "baseinfo").split(";")) {
      if (item.trim().equals("digestalg"))
        answer.setProperty("digestalg", name(signer.getDigestAlgorithmID()));
      else if (item.trim().equals("plaindata") && content != null)
        answer.setProperty("plaindata", Base64.getEncoder().encodeToString(content));
    }
    certificateItems(answer, cert, request);
    return answer;
  }

  /** CMS EnvelopedData (AES-128-CBC) of content for each certificate named in recipients, as Base64. */
  private String envelope(Properties request, byte[] content) throws Exception
  {
    if (field(request, "encalg").trim().length() > 0)
      throw new Failure(UNKNOWN_ALGORITHM, "不支持的加密算法：" + field(request, "encalg"));
    String recipients = field(request, "recipients");
    if (recipients.trim().length() == 0)
      throw new Failure(BAD_REQUEST, "请求缺少接收者证书");
    CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
    for (String id : recipients.split("\n"))
      generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(
        new JcaX509CertificateConverter().getCertificate(certificate(id).cert)));
    CMSEnvelopedData envelope = generator.generate(new CMSProcessableByteArray(content),
      new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build());
    return Base64.getEncoder().encodeToString(envelope.getEncoded());
  }

  /**
   * The content of the request's envelope, opened with the key of a recipient the server holds;
   * that recipient certificate's items go into answer.
   */
  private byte[] open(Properties request, Properties answer) throws Exception
  {
    CMSEnvelopedData envelope;
    try {
      envelope = new CMSEnvelopedData(bytes(request, "envelope"));
    } catch (CMSException | RuntimeException e) {
      throw new Failure(BROKEN_DATA, "数字信封无法解析：" + e.getMessage());
    }
    for (RecipientInformation recipient : envelope.getRecipientInfos().getRecipients()) {
      Certificates.Entry own = this.certs.find(recipient.getRID());
      if (own == null)
        continue;
      byte[] content;
      try {
        content = recipient.getContent(new JceKeyTransEnvelopedRecipient(own.key));
      } catch (CMSException e) {
        throw new Failure(BROKEN_DATA, "数字信封解密失败：" + e.getMessage());
      }
      Properties items = new Properties();
      items.setProperty("certbaseinfo", CERT_ITEMS);
      certificateItems(answer, own.cert, items);
      return content;
    }
    throw new Failure(UNKNOWN_CERTIFICATE, "找不到可打开数字信封的证书");
  }

  /** The signer's certificate from the signature, else from the server's own. */
  private X509CertificateHolder signerCertificate(CMSSignedData signed, SignerInformation signer)
    throws Failure
  {
    Collection<X509CertificateHolder> carried = signed.getCertificates().getMatches(signer.getSID());
    if (!carried.isEmpty())
      return carried.iterator().next();
    Certificates.Entry own = this.certs.find(signer.getSID());
    if (own == null)
      throw new Failure(NO_SIGNER_CERTIFICATE, "找不到签名者的证书");
    return own.cert;
  }

  /** The certbaseinfo and certextendinfo items of cert that it has. */
  static void certificateItems(Properties answer, X509CertificateHolder cert, Properties request)
  {
    String items = field(request, "certbaseinfo") + ";" + field(request, "certextendinfo");
    for (String item : items.split(";")) {
      String value = item.trim().length() == 0 ? null : Certificates.item(cert, item.trim());
      if (value != null)
        answer.setProperty(item.trim(), value);
    }
  }

  Certificates.Entry certificate(String id) throws Failure
  {
    Certificates.Entry entry = this.certs.find(id);
    if (entry == null)
      throw new Failure(UNKNOWN_CERTIFICATE, "找不到证书：" + id);
    return entry;
  }

  /** The digest algorithm of a name (MD5, SHA-1, SHA-256, ...); a blank name takes SHA-1. */
  static AlgorithmIdentifier digestAlgorithm(String name) throws Failure
  {
    String alg = name.trim().length() == 0 ? "SHA-1" : name.trim().toUpperCase();
    AlgorithmIdentifier id;
    try {
      id = new DefaultDigestAlgorithmIdentifierFinder().find(alg);
    } catch (RuntimeException e) {
      id = null;
    }
    if (id == null)
      throw new Failure(UNKNOWN_ALGORITHM, "不支持的摘要算法：" + name);
    return id;
  }

  static String name(AlgorithmIdentifier digestAlg)
  {
    return new DefaultAlgorithmNameFinder().getAlgorithmName(digestAlg);
  }

  static String field(Properties request, String name)
  {
    return request.getProperty(name, "");
  }

  static String required(Properties request, String name) throws Failure
  {
    String value = field(request, name);
    if (value.length() == 0)
      throw new Failure(BAD_REQUEST, "请求缺少" + name);
    return value;
  }

  static byte[] bytes(Properties request, String name) throws Failure
  {
    try {
      return Base64.getMimeDecoder().decode(required(request, name));
    } catch (IllegalArgumentException e) {
      throw new Failure(BROKEN_DATA, name + "不是合法的Base64：" + e.getMessage());
    }
  }

  static Properties one(String name, String value)
  {
    Properties answer = new Properties();
    answer.setProperty(name, value);
    return answer;
  }

  static Properties failure(String code, String description)
  {
    Properties answer = one("errcode", code);
    answer.setProperty("errdisc", description);
    return answer;
  }
}
