/*
 * Runs DSign's digest, sign, verify and envelope calls end to end over HTTP against a local server
 * started once for the class on a free port. Before each test the shipped settings file is
 * reloaded and the server URL then pointed at that port; after the class the server stops and the
 * URL is cleared. Every call's outcome is read back from the same DSign through its return value,
 * getErrorCode, and, after a verify or open, getData, getCertInfo and getFile. Server refusals
 * come back as positive codes, the SDK's own failures as negative ones.
 */
package cn.com.talvevo.assp.dsign;

import cn.com.talvevo.assp.css.client.Config;
import cn.com.talvevo.assp.css.client.util.Base64;
import com.sun.net.httpserver.HttpServer;
import signserver.SignServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/** Each signing and envelope job through DSign, as the examples join it, against the stand-in in stubs/. */
public class DSignServerTest
{
  /**
   * The DN expected back when the certificate id is blank; the attached-file test also passes this
   * DN itself as the id.
   */
  private static final String SIGNER = "C=cn,O=demo,E=signer@mail.example,CN=signer";
  private static HttpServer server;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * JUnit builds a new instance of the class for each test method, so each test starts with a
   * fresh DSign and no error state left over.
   */
  private final DSign ds = new DSign();
  private final byte[] content = "签名原文 101366".getBytes();

  @BeforeClass
  public static void startServer() throws Exception
  {
    // Port 0 asks the system for any free port; the tests read the one chosen through
    // server.getAddress().
    server = SignServer.start(0, "stubs/certs.properties");
  }

  @AfterClass
  public static void stopServer() throws Exception
  {
    server.stop(0);
    // With the URL cleared, later callers in the same JVM fail at once with -10701002 instead of
    // reaching a stopped server.
    Config.getInstance().setServerURL("");
  }

  /** The shipped settings, pointed at the stand-in. */
  @Before
  public void settings() throws Exception
  {
    // The path resolves against the working directory; loadConfig leaves keys the file omits
    // unchanged, so the URL is set after loading to take effect.
    Config.getInstance().loadConfig("src/main/resources/cssconfig.properties", false);
    Config.getInstance().setServerURL(
      "http://127.0.0.1:" + server.getAddress().getPort() + SignServer.PATH);
  }

  @Test
  public void digest() throws Exception
  {
    // The expected result is the MD5 of the UTF-8 bytes as Base64 text, which DSign.digest must
    // return as a string.
    byte[] md5 = MessageDigest.getInstance("MD5").digest("plainTextTest".getBytes("UTF-8"));
    assertEquals(new String(Base64.encode(md5)), this.ds.digest("plainTextTest", "MD5"));
  }

  @Test
  public void simpleSignAndVerify()
  {
    String signature = this.ds.simpleSign("", this.content);
    assertNotEquals("", signature);
    // The verify takes the signature text as bytes and returns 0 on success; getCertInfo with 0
    // then gives the signer's subject DN.
    assertEquals(0L, this.ds.simpleVerifySign(signature.getBytes(), this.content));
    assertEquals(SIGNER, this.ds.getCertInfo("VS", 0, ""));
  }

  /** Server-side hash under HashActionPosition 0, client-side under 1; changed content fails. */
  @Test
  public void detachedBytesUnderBothHashPositions() throws Exception
  {
    // Each pass writes a settings file holding only HashActionPosition, so every other setting
    // keeps its shipped value.
    for (String position : new String[] { "0", "1" }) {
      File settings = this.tmp.newFile("hash" + position + ".properties");
      Files.write(settings.toPath(), ("HashActionPosition=" + position).getBytes());
      Config.getInstance().loadConfig(settings.getPath(), false);

      String signature = this.ds.detachSign("", this.content);
      // The position string is the assertion message, naming the pass that failed.
      assertEquals(position, 0L, this.ds.verifyDetachedSign(signature.getBytes(), this.content));
      assertEquals(position, "SHA1", this.ds.getRndigestAlgID());
      // Changed content must fail under both positions, so the hash covers the content wherever it
      // is made.
      assertNotEquals(position, 0L, this.ds.verifyDetachedSign(signature.getBytes(), "changed".getBytes()));
    }
  }

  @Test
  public void detachedStreamAndAFileSignatureAgainstTheXmlStream() throws Exception
  {
    String signature = this.ds.detachSign("", new ByteArrayInputStream(this.content));
    assertEquals(0L, this.ds.verifyDetachedSign(signature.getBytes(), new ByteArrayInputStream(this.content)));
    // Stream input must verify against an equal stream and fail against different bytes.
    assertNotEquals(0L, this.ds.verifyDetachedSign(signature.getBytes(), new ByteArrayInputStream("x".getBytes())));

    File src = this.tmp.newFile("Test.rar");
    Files.write(src.toPath(), this.content);
    File out = new File(this.tmp.getRoot(), "dsrc.txt");
    // The file variant returns "" on success and writes the signature to out; it covers the file
    // XML of name and content, so it verifies against that XML given as a stream.
    assertEquals("", this.ds.detachSign("", src.getPath(), out.getPath()));
    InputStream xml = new ByteArrayInputStream(this.ds.generateSignDataXmlSB("Test.rar", this.content));
    assertEquals(0L, this.ds.verifyDetachedSign(Files.readAllBytes(out.toPath()), xml));
  }

  @Test
  public void detachedFileRestoredByGetFile() throws Exception
  {
    File src = this.tmp.newFile("src.txt");
    Files.write(src.toPath(), this.content);
    File out = new File(this.tmp.getRoot(), "dsrc.txt");
    // "aaa" names the signing certificate, whose DN getCertInfo reports after the verify.
    assertEquals("", this.ds.detachSign("aaa", src.getPath(), out.getPath()));
    // Verify by paths: the source file, no signature bytes, then the file holding the signature.
    assertEquals(0L, this.ds.verifyDetachedSign(src.getPath(), null, out.getPath()));
    assertEquals("C=cn,O=demo,E=aaa@mail.example,CN=aaa", this.ds.getCertInfo("VS", 0, ""));

    File restored = this.tmp.newFolder("aaa");
    // getFile writes the file named in the verified file XML into the folder and returns that
    // name.
    assertEquals("src.txt", this.ds.getFile(restored.getPath()));
    assertArrayEquals(this.content, Files.readAllBytes(new File(restored, "src.txt").toPath()));
  }

  @Test
  public void attachedBytesGiveTheContentBack()
  {
    String signature = this.ds.attachSign("", this.content);
    assertEquals(0L, this.ds.verifyAttachedSign(signature.getBytes()));
    // For an attached signature the content comes back from the verify, and getData gives it as
    // text.
    assertEquals(new String(this.content), this.ds.getData());
  }

  @Test
  public void attachedFileRestoredByGetFile() throws Exception
  {
    File src = this.tmp.newFile("src.txt");
    Files.write(src.toPath(), this.content);
    File out = new File(this.tmp.getRoot(), "dsrc.txt");
    assertEquals("", this.ds.attachSign(SIGNER, src.getPath(), out.getPath()));
    assertEquals(0L, this.ds.verifyAttachedSign(out.getPath()));

    File restored = this.tmp.newFolder("bbb");
    // Only the restored bytes are checked here, not the returned name.
    this.ds.getFile(restored.getPath());
    assertArrayEquals(this.content, Files.readAllBytes(new File(restored, "src.txt").toPath()));
  }

  @Test
  public void certificateDetailsOfTheLastVerify() throws Exception
  {
    String signature = this.ds.attachSign("normal", this.content);
    assertEquals(0L, this.ds.verifyAttachedSign(signature.getBytes()));
    // The second argument picks the item: 0 subject DN, 1 issuer DN, 2 serial as lowercase hex, 3
    // version, 4 the subject's e-mail, 5 and 6 the validity bounds as yyyy-MM-dd HH:mm:ss, which
    // must bracket the current time.
    assertEquals("C=cn,O=demo,E=normal@mail.example,CN=normal", this.ds.getCertInfo("VS", 0, ""));
    assertEquals("C=cn,O=demo,CN=demo CA", this.ds.getCertInfo("VS", 1, ""));
    assertTrue(this.ds.getCertInfo("VS", 2, "").matches("[0-9a-f]+"));
    assertEquals("3", this.ds.getCertInfo("VS", 3, ""));
    assertEquals("normal@mail.example", this.ds.getCertInfo("VS", 4, ""));
    SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date now = new Date();
    assertTrue(time.parse(this.ds.getCertInfo("VS", 5, "")).before(now));
    assertTrue(time.parse(this.ds.getCertInfo("VS", 6, "")).after(now));
    // Basic constraints: an empty sequence, not a CA.
    assertEquals("3000", this.ds.getCertInfo("VS", 0, "2.5.29.19"));
  }

  @Test
  public void refusalsCarryTheServersCode() throws Exception
  {
    // An unknown certificate id is refused, and the server's positive code comes through
    // unchanged.
    assertEquals("", this.ds.simpleSign("nobody", this.content));
    assertEquals(10801002L, this.ds.getErrorCode());

    String signature = this.ds.detachSign("", this.content);
    // Flipping one bit in the last DER byte keeps the text valid Base64 but breaks the signature;
    // the verify returns the server's code and getErrorCode agrees.
    byte[] tampered = Base64.decode(signature);
    tampered[tampered.length - 1] ^= 1;
    long code = this.ds.verifyDetachedSign(new String(Base64.encode(tampered)).getBytes(), this.content);
    assertEquals(10801005L, code);
    assertEquals(code, this.ds.getErrorCode());

    // With the shipped HashActionPosition 0 the server does the hashing, so the unknown name comes
    // back as the server's code rather than the client's -10701007.
    Config.getInstance().setDigestAlg("NO-SUCH-DIGEST");
    assertEquals("", this.ds.detachSign("", this.content));
    assertEquals(10801003L, this.ds.getErrorCode());
    assertNull(this.ds.digest("plainTextTest", "NO-SUCH-DIGEST"));
    assertEquals(10801003L, this.ds.getErrorCode());
  }

  @Test
  public void envelopeOfBytes()
  {
    // The envelope comes back as Base64 text for the named recipients, and decryptEnvelop takes
    // that text as bytes.
    String envelope = this.ds.encryptEnvelop(new String[] { "normal" }, this.content);
    assertEquals(0L, this.ds.decryptEnvelop(envelope.getBytes()));
    assertEquals(new String(this.content), this.ds.getData());
    // After opening, getCertInfo reports the recipient's certificate.
    assertEquals("C=cn,O=demo,E=normal@mail.example,CN=normal", this.ds.getCertInfo("VS", 0, ""));
  }

  @Test
  public void envelopeOfAFileRestoredByGetFile() throws Exception
  {
    File src = this.tmp.newFile("cmd.txt");
    Files.write(src.toPath(), this.content);
    File out = new File(this.tmp.getRoot(), "dsrc.txt");
    // Two recipients; the file variant writes the envelope to out and returns "" on success.
    assertEquals("", this.ds.encryptEnvelop(new String[] { "1", "2" }, src.getPath(), out.getPath()));
    assertEquals(0L, this.ds.decryptEnvelop(out.getPath()));

    File restored = this.tmp.newFolder("aaa");
    assertEquals("cmd.txt", this.ds.getFile(restored.getPath()));
    assertArrayEquals(this.content, Files.readAllBytes(new File(restored, "cmd.txt").toPath()));
  }

  /** The open answers the signer's certificate, not the recipient's. */
  @Test
  public void signedEnvelopeOfBytes()
  {
    ArrayList<byte[]> data = new ArrayList<>();
    data.add(this.content);
    // The data is a list; a list of two is refused, as envelopeRefusals shows.
    String envelope = this.ds.createSignedEnvelop("", new String[] { "normal" }, data);
    assertEquals(0L, this.ds.verifySignedEnvelop(envelope.getBytes()));
    assertEquals(new String(this.content), this.ds.getData());
    assertEquals(SIGNER, this.ds.getCertInfo("VS", 0, ""));
  }

  @Test
  public void signedEnvelopeOfAFileRestoredByGetFile() throws Exception
  {
    File src = this.tmp.newFile("src.txt");
    Files.write(src.toPath(), this.content);
    File out = new File(this.tmp.getRoot(), "dsrc.txt");
    assertEquals("", this.ds.createSignedEnvelop("aaa", new String[] { "normal" }, src.getPath(), out.getPath()));
    assertEquals(0L, this.ds.verifySignedEnvelop(out.getPath()));
    assertEquals("C=cn,O=demo,E=aaa@mail.example,CN=aaa", this.ds.getCertInfo("VS", 0, ""));

    File restored = this.tmp.newFolder("aaa");
    assertEquals("src.txt", this.ds.getFile(restored.getPath()));
    assertArrayEquals(this.content, Files.readAllBytes(new File(restored, "src.txt").toPath()));
  }

  @Test
  public void envelopeRefusals() throws Exception
  {
    // One unknown recipient makes the whole envelope fail with the server's code.
    assertEquals("", this.ds.encryptEnvelop(new String[] { "normal", "nobody" }, this.content));
    assertEquals(10801002L, this.ds.getErrorCode());

    String envelope = this.ds.encryptEnvelop(new String[] { "normal" }, this.content);
    byte[] whole = Base64.decode(envelope);
    // Halving the decoded envelope still re-encodes as valid Base64 but leaves a truncated
    // structure, which the server refuses.
    byte[] cut = Arrays.copyOf(whole, whole.length / 2);
    long code = this.ds.decryptEnvelop(new String(Base64.encode(cut)).getBytes());
    assertEquals(10801004L, code);
    assertEquals(code, this.ds.getErrorCode());

    ArrayList<byte[]> two = new ArrayList<>(Arrays.asList(this.content, this.content));
    assertEquals("", this.ds.createSignedEnvelop("", new String[] { "normal" }, two));
    // The negative code means the refusal comes from the SDK's side, not from the server.
    assertEquals(-10703105L, this.ds.getErrorCode());
  }
}
