/*
 * Turns the signing server's answer text into an EnvelopResponseSet by loading it as a Java XML
 * properties document, so every answer field becomes a property read by name.
 */
package cn.com.talvevo.assp.css.util.parser;

import cn.com.talvevo.assp.css.client.CSSException;
import cn.com.talvevo.assp.css.util.EnvelopResponseSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** Reads the server's answer, an XML properties document, into an EnvelopResponseSet. */
public class EnvelopSimpResponseParser
{
  public EnvelopResponseSet parserXML(String xml) throws CSSException
  {
    Properties fields = new Properties();
    try {
      fields.loadFromXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    } catch (IOException e) {
      // loadFromXML reports bad XML as InvalidPropertiesFormatException, which is an IOException,
      // so malformed answers land here as well.
      throw new CSSException("-10701005", "服务器返回报文格式错误：" + e.getMessage());
    }
    return new EnvelopResponseSet(fields);
  }
}
