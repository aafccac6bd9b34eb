/*
 * Wraps the JDK's standard Base64 coder so that malformed text on decode becomes a CSSException
 * with code -10701006 rather than an unchecked exception.
 */
package cn.com.talvevo.assp.css.client.util;

import cn.com.talvevo.assp.css.client.CSSException;

public class Base64
{
  public static byte[] encode(byte[] data)
  {
    return java.util.Base64.getEncoder().encode(data);
  }

  public static byte[] decode(String text) throws CSSException
  {
    try {
      return java.util.Base64.getDecoder().decode(text);
    } catch (IllegalArgumentException e) {
      throw new CSSException("-10701006", "Base64数据格式错误：" + e.getMessage());
    }
  }
}
