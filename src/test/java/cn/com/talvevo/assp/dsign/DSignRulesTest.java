/*
 * Checks DSign's behaviour that needs no working signing server: the file XML built by DSignTools
 * against DSign's own, bad arguments and paths reported through error codes, loading the shipped
 * settings file, and the code given when nothing listens at the server URL. Config is one instance
 * for the whole JVM, so the test that changes the URL puts it back.
 */
package cn.com.talvevo.assp.dsign;

import cn.com.talvevo.assp.css.client.Config;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/** DSign's rules that need no signing server. */
public class DSignRulesTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void fileXmlOfDSignToolsIsThatOfDSign() throws Exception
  {
    File src = this.tmp.newFile("src.txt");
    byte[] content = "文件内容 101366".getBytes();
    Files.write(src.toPath(), content);
    ArrayList paths = new ArrayList();
    paths.add(src.getPath());

    byte[] expected = new DSign().generateSignDataXmlSB("src.txt", content);
    // Both DSignTools paths read the file back and must give, byte for byte, the XML DSign builds
    // from the bare name and the content.
    assertArrayEquals(expected, DSignTools.generateSignDataXmlSB(paths, "F").toString().getBytes());
    assertArrayEquals(expected, DSignTools.constructXmlPlainFileInfo(src.getPath()).getBytes());
  }

  @Test
  public void badArgumentsAreReportedByCode() throws Exception
  {
    DSign ds = new DSign();
    // Each refused call returns null or a nonzero code, and getErrorCode keeps the code of the
    // last failure.
    assertNull(ds.detachSign("", "", "out.txt"));
    assertEquals(-10703110L, ds.getErrorCode());
    String missing = new File(this.tmp.getRoot(), "missing.txt").getPath();
    // A nonexistent source file gives -10702001, the code DSignTools.readFile throws; the verify
    // and open methods return it as their result.
    assertNull(ds.detachSign("", missing, ""));
    assertEquals(-10702001L, ds.getErrorCode());
    assertEquals(-10702001L, ds.verifyAttachedSign(missing));
    assertEquals(-10702001L, ds.verifySignedEnvelop(missing));
    assertEquals(-10702001L, ds.decryptEnvelop(missing));

    assertEquals(-10703112L, ds.verifyDetachedSign("src.txt", "".getBytes(), null));
    // Passing signature bytes and a signature file together is refused with a different code from
    // passing neither.
    assertEquals(-10703113L, ds.verifyDetachedSign("src.txt", "c2ln".getBytes(), "dsrc.txt"));

    File folder = this.tmp.newFolder("out");
    // A name with ../ must not be written outside the target folder: getFile returns null and
    // nothing appears in the parent.
    ds.setFileName("../escaped.txt");
    ds.setFilePlainData("x".getBytes());
    assertNull(ds.getFile(folder.getPath()));
    assertEquals(-10703111L, ds.getErrorCode());
    assertFalse(new File(this.tmp.getRoot(), "escaped.txt").exists());
    assertNull(ds.getFile(""));
    assertEquals(-10703111L, ds.getErrorCode());
  }

  @Test
  public void settingsLoadFromTheShippedFileAndAMissingOneFails() throws Exception
  {
    // init reports a missing file as false; the shipped file, found on the test classpath, loads
    // and its values show through Config.
    assertFalse(DSign.init(new File(this.tmp.getRoot(), "missing.properties").getPath()));
    assertTrue(DSign.init(new File(getClass().getResource("/cssconfig.properties").toURI()).getPath()));
    Config config = Config.getInstance();
    assertEquals("http://127.0.0.1:8000/signxmlhandler", config.getServerURL());
    assertEquals(0, config.getHashActionPosition());
    assertEquals("version;sn;subjectdn;issuerdn;notbefore;notafter", config.getCertBaseInfo());
  }

  @Test
  public void anUnreachableServerGivesAnErrorCode() throws Exception
  {
    int port;
    // Binding to port 0 and closing the socket yields a port that was free a moment ago, so
    // nothing should be listening there.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    Config config = Config.getInstance();
    String url = config.getServerURL();
    config.setServerURL("http://127.0.0.1:" + port + "/signxmlhandler");
    // The URL goes back in finally because Config is shared by every test in the JVM.
    try {
      DSign ds = new DSign();
      // The connection failure maps to -10701002 from DSignClient.post; simpleSign reports it as
      // an empty string and digest as null.
      assertEquals("", ds.simpleSign("", "101366".getBytes()));
      assertEquals(-10701002L, ds.getErrorCode());
      assertNull(ds.digest("plainTextTest", "MD5"));
      assertEquals(-10701002L, ds.getErrorCode());
      assertNotNull(ds.getErrorMessage());
    } finally {
      config.setServerURL(url);
    }
  }
}
