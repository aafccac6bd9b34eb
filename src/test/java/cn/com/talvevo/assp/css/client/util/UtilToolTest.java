/*
 * Unit checks of UtilTool's text helpers, none of which need a server or any settings.
 */
package cn.com.talvevo.assp.css.client.util;

import org.junit.Test;

import static org.junit.Assert.*;

public class UtilToolTest
{
  @Test
  public void convertStr2LongFallsBackOnText()
  {
    // Blanks around the number are trimmed before parsing; text that holds no number, and null,
    // both give the default.
    assertEquals(-10703105L, UtilTool.convertStr2Long(" -10703105 ", 1L));
    assertEquals(-10700000L, UtilTool.convertStr2Long("失败", -10700000L));
    assertEquals(10700000L, UtilTool.convertStr2Long(null, 10700000L));
  }

  @Test
  public void convertBase64JoinsTheLinesOfSignatureText()
  {
    // Both CRLF and LF breaks are taken out, so the three eight-character chunks come back joined
    // on one line.
    assertEquals("MIIC5gYJKoZIhvcNAQcCoIIC", UtilTool.convertBase64("MIIC5gYJ\r\nKoZIhvcN\nAQcCoIIC\r\n".getBytes()));
    assertEquals("", UtilTool.convertBase64(null));
  }

  @Test
  public void getMailFormDNReadsTheMailPart()
  {
    assertEquals("signer@mail.example", UtilTool.getMailFormDN("C=cn,O=demo,E=signer@mail.example,CN=signer"));
    assertEquals("a@b.example", UtilTool.getMailFormDN("CN=a, EMAILADDRESS=a@b.example"));
    assertEquals("", UtilTool.getMailFormDN("C=cn,O=demo,CN=signer"));
  }
}
