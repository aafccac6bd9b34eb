package cn.com.talvevo.assp.css.client.util;

public class CommUtil
{
  /** A blank text counts as null. */
  public static boolean isNull(String str)
  {
    return (str == null) || (str.trim().length() == 0);
  }

  public static boolean isNotNull(String str)
  {
    return !isNull(str);
  }

  /** An empty array counts as null. */
  public static boolean isNull(byte[] data)
  {
    return (data == null) || (data.length == 0);
  }

  public static boolean isNotNull(byte[] data)
  {
    return !isNull(data);
  }
}
