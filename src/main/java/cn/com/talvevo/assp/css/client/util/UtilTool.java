package cn.com.talvevo.assp.css.client.util;

public class UtilTool
{
  /** Base64 text on one line: every line break and blank is taken out. */
  public static String processBase64Code(String base64)
  {
    return base64.replaceAll("\\s", "");
  }

  /** The number in str, or defaultValue when str holds none. */
  public static long convertStr2Long(String str, long defaultValue)
  {
    try {
      return Long.parseLong(str.trim());
    } catch (RuntimeException e) {
      return defaultValue;
    }
  }

  /**
   * Signature text as read from a file or taken from String.getBytes(), made clean Base64 on one
   * line. Null gives "".
   */
  public static String convertBase64(byte[] data)
  {
    if (data == null)
      return "";
    return processBase64Code(new String(data));
  }

  /** The E= or EMAILADDRESS= value of a DN, or "" when it has none. */
  public static String getMailFormDN(String dn)
  {
    if (dn == null)
      return "";
    for (String rdn : dn.split("[,;]")) {
      int eq = rdn.indexOf('=');
      String key = rdn.substring(0, Math.max(eq, 0)).trim();
      if ((eq > 0) && (key.equalsIgnoreCase("E") || key.equalsIgnoreCase("EMAILADDRESS")))
        return rdn.substring(eq + 1).trim();
    }
    return "";
  }
}
