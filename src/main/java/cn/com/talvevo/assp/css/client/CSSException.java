package cn.com.talvevo.assp.css.client;

/**
 * A failure of the SDK or of its link to the signing server. The code is a number as text, which
 * DSign turns into its error code with UtilTool.convertStr2Long.
 */
public class CSSException extends Exception
{
  private final String code;
  private final String description;

  public CSSException(String code, String description)
  {
    super(code + " " + description);
    this.code = code;
    this.description = description;
  }

  public String getCode()
  {
    return this.code;
  }

  public String getDescription()
  {
    return this.description;
  }
}
