package cn.com.talvevo.assp.css.util;

import java.util.Properties;

/**
 * One answer of the signing server: its error code (0 is success), description and result fields.
 * A field the answer lacks reads as "".
 */
public class EnvelopResponseSet
{
  private final Properties fields;

  public EnvelopResponseSet()
  {
    this(new Properties());
  }

  public EnvelopResponseSet(Properties fields)
  {
    this.fields = fields;
  }

  public String getValue(String name)
  {
    return this.fields.getProperty(name, "");
  }

  public boolean isSucceed()
  {
    return getErrCode().equals("0");
  }

  public String getErrCode()
  {
    return getValue("errcode");
  }

  public String getErrDisc()
  {
    return getValue("errdisc");
  }

  /** The digest text of a digest answer. */
  public String getPlainData()
  {
    return getValue("plaindata");
  }

  public String getEnvelopData()
  {
    return getValue("envelopdata");
  }

  public String getSignedEnvelopData()
  {
    return getValue("signedenvelopdata");
  }
}
