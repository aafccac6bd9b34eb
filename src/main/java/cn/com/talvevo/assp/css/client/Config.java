package cn.com.talvevo.assp.css.client;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The SDK's settings, one instance for the whole JVM. loadConfig reads them from a properties
 * file; the setters change them in code afterwards.
 */
public class Config
{
  private static final Config INSTANCE = new Config();

  private String serverURL = "";
  private String appID = "";
  private boolean printLog = false;
  private String digestAlg = "SHA-1";
  private int hashActionPosition = 0;
  private String baseInfo = "";
  private String certBaseInfo = "";
  private String certExtendInfo = "";
  private int sendMsgFormat = 0;
  private boolean compatible = false;

  private Config()
  {
  }

  public static Config getInstance()
  {
    return INSTANCE;
  }

  /**
   * Reads the settings from the properties file at path. A key the file leaves out keeps its
   * value. DSign passes false for the flag, which changes nothing here.
   */
  public void loadConfig(String path, boolean flag) throws CSSException
  {
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(path)) {
      p.load(in);
      this.serverURL = p.getProperty("ServerURL", this.serverURL).trim();
      this.appID = p.getProperty("AppID", this.appID).trim();
      this.printLog = Boolean.parseBoolean(p.getProperty("PrintLog", String.valueOf(this.printLog)).trim());
      this.digestAlg = p.getProperty("DigestAlg", this.digestAlg).trim();
      this.hashActionPosition = Integer.parseInt(p.getProperty("HashActionPosition", String.valueOf(this.hashActionPosition)).trim());
      this.baseInfo = p.getProperty("BaseInfo", this.baseInfo).trim();
      this.certBaseInfo = p.getProperty("CertBaseInfo", this.certBaseInfo).trim();
      this.certExtendInfo = p.getProperty("CertExtendInfo", this.certExtendInfo).trim();
    } catch (IOException | RuntimeException e) {
      throw new CSSException("-10701001", "读取配置文件失败：" + path + "，" + e);
    }
  }

  public String getServerURL()
  {
    return this.serverURL;
  }

  public void setServerURL(String serverURL)
  {
    this.serverURL = serverURL;
  }

  public String getAppID()
  {
    return this.appID;
  }

  public void setAppID(String appID)
  {
    this.appID = appID;
  }

  public boolean isPrintLog()
  {
    return this.printLog;
  }

  public void setPrintLog(boolean printLog)
  {
    this.printLog = printLog;
  }

  public String getDigestAlg()
  {
    return this.digestAlg;
  }

  public void setDigestAlg(String digestAlg)
  {
    this.digestAlg = digestAlg;
  }

  /** 0: the server hashes the data; any other value: the client hashes it and sends the digest. */
  public int getHashActionPosition()
  {
    return this.hashActionPosition;
  }

  /** What a verify asks back besides the certificate, as a semicolon list. */
  public String getBaseInfo()
  {
    return this.baseInfo;
  }

  public void setBaseInfo(String baseInfo)
  {
    this.baseInfo = baseInfo;
  }

  /** The certificate's base items a verify asks back, as a semicolon list. */
  public String getCertBaseInfo()
  {
    return this.certBaseInfo;
  }

  public void setCertBaseInfo(String certBaseInfo)
  {
    this.certBaseInfo = certBaseInfo;
  }

  /** The OIDs of the certificate extensions a verify asks back, as a semicolon list. */
  public String getCertExtendInfo()
  {
    return this.certExtendInfo;
  }

  /** The value is kept; nothing in the SDK reads it. */
  public void setSendMsgFormat(int sendMsgFormat)
  {
    this.sendMsgFormat = sendMsgFormat;
  }

  /** The value is kept; nothing in the SDK reads it. */
  public void setCompatible(boolean compatible)
  {
    this.compatible = compatible;
  }
}
