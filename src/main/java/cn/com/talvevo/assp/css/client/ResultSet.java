package cn.com.talvevo.assp.css.client;

import cn.com.talvevo.assp.css.client.util.Base64;
import cn.com.talvevo.assp.css.util.EnvelopResponseSet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The result of a verify or an open: the server's answer, the signed or enveloped content and the
 * certificate items the request asked for.
 */
public class ResultSet
{
  /** The file XML of DSign.generateSignDataXmlSB: a Base64 name and Base64 content. */
  private static final Pattern FILE_XML = Pattern.compile(
    "<DSign>\\s*<File>\\s*<name>([^<]*)</name>\\s*<content>([^<]*)</content>\\s*</File>\\s*</DSign>\\s*$");

  private EnvelopResponseSet answer;
  private byte[] plainData;
  private String fileName;

  public ResultSet()
  {
    clear();
  }

  /**
   * Content that is the file XML gives the name as the XML has it (Base64) and the decoded file
   * bytes; other content stays as it is, with an empty name.
   */
  ResultSet(EnvelopResponseSet answer) throws CSSException
  {
    this.answer = answer;
    this.plainData = Base64.decode(answer.getValue("plaindata"));
    this.fileName = "";
    Matcher file = FILE_XML.matcher(new String(this.plainData));
    if (file.find()) {
      this.fileName = file.group(1);
      this.plainData = Base64.decode(file.group(2));
    }
  }

  public void clear()
  {
    this.answer = new EnvelopResponseSet();
    this.plainData = null;
    this.fileName = "";
  }

  public boolean isSucceed()
  {
    return this.answer.isSucceed();
  }

  public String getErrcode()
  {
    return this.answer.getErrCode();
  }

  public String getErrDisc()
  {
    return this.answer.getErrDisc();
  }

  public String getDigestAlgID()
  {
    return this.answer.getValue("digestalg");
  }

  public byte[] getPlainData()
  {
    return this.plainData;
  }

  public String getFileName()
  {
    return this.fileName;
  }

  /** The certificate item by its name (subjectdn, sn, ...) or extension OID; "" when absent. */
  public String getCertItemValue(String name)
  {
    return this.answer.getValue(name);
  }
}
