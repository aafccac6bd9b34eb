/*
 * Wraps a signing-service client so callers can sign, verify, digest and build or open envelopes,
 * with each call's outcome kept on the instance. The operations call the client, then either parse
 * an XML reply into an EnvelopResponseSet or read a ResultSet, and record failures in longErrCode
 * and strErrMsg for getErrorCode and getErrorMessage. Successful verify and decrypt calls also
 * store the recovered text, or a file name and bytes, which getPlainData, getFilePlainData,
 * getFileName and getFile read afterwards. File-path overloads turn a file into an XML body
 * through DSignTools, delegate to the byte-array methods, and optionally write the Base64 result
 * to an output file. Configuration is static and shared by all instances.
 */
package cn.com.talvevo.assp.dsign;

import cn.com.talvevo.assp.css.client.CSSException;
import cn.com.talvevo.assp.css.client.Config;
import cn.com.talvevo.assp.css.client.DSignClient;
import cn.com.talvevo.assp.css.client.ResultSet;
import cn.com.talvevo.assp.css.client.util.Base64;
import cn.com.talvevo.assp.css.client.util.CommUtil;
import cn.com.talvevo.assp.css.client.util.UtilTool;
import cn.com.talvevo.assp.css.util.EnvelopResponseSet;
import cn.com.talvevo.assp.css.util.parser.EnvelopSimpResponseParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class DSign
{
  /**
   * Shared by every instance; the constructor reassigns it from Config.getInstance, and init loads
   * the file into it.
   */
  private static Config config = null;
  /**
   * Set only after loadConfig succeeds, so a failed init can be retried with another path.
   */
  private static boolean IS_INITED = false;
  /**
   * Reset to 0 at the start of most operations and set to the failure code when one fails; read
   * through getErrorCode.
   */
  private long longErrCode = 0L;
  private String strErrMsg = null;
  /**
   * Result of the last verify or decrypt call; getCertInfo reads certificate items from it.
   */
  private ResultSet rs = null;
  private DSignClient dsclient = null;
  /**
   * Re-read from the configuration on every sign call, so a configuration change takes effect on
   * the next signature.
   */
  private String digestAlgID = null;

  /**
   * Recovered text from the last verify or decrypt whose result had no file name; not cleared
   * between calls.
   */
  private String plainData = "";
  /**
   * Digest algorithm reported by the last successful byte-array verify call.
   */
  private String rndigestAlgID = "";
  /**
   * Recovered bytes from the last verify or decrypt whose result carried a file name; getFile
   * writes them out.
   */
  private byte[] filePlainData = null;

  public void setFilePlainData(byte[] filePlainData) {
    this.filePlainData = filePlainData;
  }

  public byte[] getFilePlainData() {
    return this.filePlainData;
  }

  private String fileName = "";

  public void setFileName(String fileName)
  {
    this.fileName = fileName;
  }

  public String getFileName() {
    return this.fileName;
  }

  public String getPlainData()
  {
    return this.plainData;
  }

  public void setPlainData(String plainData) {
    this.plainData = plainData;
  }

  /**
   * Creates the client and an empty ResultSet but does not call loadConfig; that happens only in
   * init.
   */
  public DSign()

  {
    this.dsclient = new DSignClient();
    config = Config.getInstance();
    this.rs = new ResultSet();
  }

  /**
   * After one successful load, later calls return true without reloading, and filePath is ignored.
   * A CSSException from loadConfig yields false and leaves IS_INITED false.
   */
  public static boolean init(String filePath)
  {
    if (!IS_INITED) {
      try {
        if (config == null)
          config = Config.getInstance();

        config.loadConfig(filePath, false);
      } catch (CSSException e) {
        return false;
      }
      IS_INITED = true;
    }
    return IS_INITED;
  }

  public long getErrorCode()
  {
    return this.longErrCode;
  }

  public String getErrorMessage()
  {
    return this.strErrMsg;
  }

  public long setAlgorithm(String strSignType, String strEncType)
  {
    return 0L;
  }

  public String getData() {
    return this.plainData;
  }

  public String getRndigestAlgID()
  {
    return this.rndigestAlgID;
  }

  /**
   * On server success this returns the digest text. On a server-side failure, an empty response or
   * a thrown exception it returns null, with the error code and message set.
   */
  public String digest(String plainText, String digestALG)
  {
    String strRtnValue = null;
    this.longErrCode = 0L;
    this.strErrMsg = null;

    EnvelopResponseSet eResSet = new EnvelopResponseSet();
    String serverResponseXml = null;
    try {
      serverResponseXml = this.dsclient.digest(plainText, digestALG);

      // A null or empty reply counts as a failure with its own fixed code, separate from errors
      // the server reports.
      if ((serverResponseXml != null) && (serverResponseXml.length() > 0)) {
        EnvelopSimpResponseParser esrp = new EnvelopSimpResponseParser();

        eResSet = esrp.parserXML(serverResponseXml);

        if (eResSet.isSucceed())
          strRtnValue = eResSet.getPlainData();
        else {
          // The server's error code is text; -10700000 is passed to convertStr2Long as the default
          // value.
          this.longErrCode = UtilTool.convertStr2Long(eResSet.getErrCode(), -10700000L);
          this.strErrMsg = eResSet.getErrDisc();
        }
      } else {
        this.longErrCode = -10703108L;
        this.strErrMsg = "服务器返回报文为空";
      }
    } catch (CSSException e) {
      this.longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
      this.strErrMsg = e.getDescription();
    }

    return strRtnValue;
  }

  /**
   * The hash position in the configuration picks the path: 0 sends the data to doSign with both
   * flags false, and any other value uses doQuickSign. The signature is Base64-encoded and then
   * passed through processBase64Code. An empty string is returned on failure. The error fields are
   * set only when a CSSException is thrown, so a null or empty signature returns "" with code 0.
   */
  public String simpleSign(String applyID, byte[] plainData)
  {
    this.longErrCode = 0L;
    this.strErrMsg = null;
    String strRtnValue = "";
    byte[] signedData = null;
    try {
      this.digestAlgID = this.config.getDigestAlg();
      if (this.config.getHashActionPosition() == 0) {
        signedData = this.dsclient.doSign(plainData, false, false, this.digestAlgID, applyID);
      }
      else
      {
        signedData = this.dsclient.doQuickSign(plainData, true, this.digestAlgID, applyID);
      }

      if ((signedData != null) && (signedData.length > 0))
        strRtnValue = UtilTool.processBase64Code(new String(Base64.encode(signedData)));
    }
    catch (CSSException e) {
      this.longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
      this.strErrMsg = e.getDescription();
    }

    return strRtnValue;
  }

  /**
   * Same as simpleSign except that the third doSign flag is true. The quick-sign branch makes the
   * same call as simpleSign.
   */
  public String detachSign(String applyID, byte[] plainData) {
    this.longErrCode = 0L;
    this.strErrMsg = null;

    String strRtnValue = "";
    byte[] signedData = null;
    try
    {
      this.digestAlgID = this.config.getDigestAlg();

      if (this.config.getHashActionPosition() == 0) {
        signedData = this.dsclient.doSign(plainData, false, true, this.digestAlgID, applyID);
      }
      else
      {
        signedData = this.dsclient.doQuickSign(plainData, true, this.digestAlgID, applyID);
      }

      if ((signedData != null) && (signedData.length > 0))
        strRtnValue = UtilTool.processBase64Code(new String(Base64.encode(signedData)));
    }
    catch (CSSException e) {
      this.longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
      this.strErrMsg = e.getDescription();
    }

    return strRtnValue;
  }

  /**
   * If the configured digest is null or blank, "SHA-1" is used. This overload has no quick-sign
   * branch, whatever the hash position is.
   */
  public String detachSign(String applyID, InputStream is)
  {
    this.longErrCode = 0L;
    this.strErrMsg = null;

    String strRtnValue = "";
    byte[] signedData = null;
    try {
      this.digestAlgID = this.config.getDigestAlg();
      if ((this.digestAlgID == null) || (this.digestAlgID.trim().length() == 0)) {
        this.digestAlgID = "SHA-1";
      }
      signedData = this.dsclient.doSign(is, true, this.digestAlgID, applyID);

      if ((signedData != null) && (signedData.length > 0))
        strRtnValue = UtilTool.processBase64Code(new String(Base64.encode(signedData)));
    }
    catch (CSSException e) {
      this.longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
      this.strErrMsg = e.getDescription();
    }

    return strRtnValue;
  }

  /**
   * Returns 0 on success; on failure it returns the error code, which is also stored. signedData
   * is passed through convertBase64 and decoded, so it is expected as Base64 text bytes. The hash
   * position picks verifySign or verifyQuickSign, matching the path used when signing.
   */
  public long verifyDetachedSign(byte[] signedData, byte[] plainData) {
    this.longErrCode = 0L;
    this.strErrMsg = null;
    // Clearing first means that if the client throws, rs stays empty, and getCertInfo returns
    // nothing stale from an earlier call.
    this.rs.clear();
    long lRtnValue = 0L;
    try {
      if (this.config.getHashActionPosition() == 0)
      {
        this.rs = this.dsclient.verifySign(plainData, 
          Base64.decode(UtilTool.convertBase64(signedData)), this.config.getBaseInfo(),
          this.config.getCertBaseInfo(), this.config.getCertExtendInfo());
      }
      else
      {
        this.rs = this.dsclient.verifyQuickSign(plainData, 
          Base64.decode(UtilTool.convertBase64(signedData)), this.config.getBaseInfo(), 
          this.config.getCertBaseInfo(), this.config.getCertExtendInfo());
      }

      if (!this.rs.isSucceed()) {
        lRtnValue = UtilTool.convertStr2Long(this.rs.getErrcode(), 10700000L);
        this.longErrCode = lRtnValue;
        this.strErrMsg = this.rs.getErrDisc();
      } else {
        this.rndigestAlgID = this.rs.getDigestAlgID();
        byte[] plaindata = this.rs.getPlainData();
        // Recovered content goes to one of two places. With no file name in the result, it is
        // stored as text in plainData. Otherwise the Base64 file name is decoded and the bytes go
        // to filePlainData.
        if ((plaindata != null) && (plaindata.length > 0)) {
          this.fileName = this.rs.getFileName();
          if (this.fileName.equals(""))
            setPlainData(new String(plaindata));
          else {
            this.fileName = new String(Base64.decode(this.fileName));
            setFilePlainData(plaindata);
          }
        }
      }
    } catch (CSSException e) {
      lRtnValue = UtilTool.convertStr2Long(e.getCode(), -10700000L);
      this.longErrCode = lRtnValue;
      this.strErrMsg = e.getDescription();
    }
    return lRtnValue;
  }

  /**
   * Stream variant. It always uses verifySign and, on success, records neither the recovered
   * content nor the digest algorithm.
   */
  public long verifyDetachedSign(byte[] signedData, InputStream is) {
    this.longErrCode = 0L;
    this.strErrMsg = null;
    this.rs.clear();
    long lRtnValue = 0L;

    try
    {
      this.rs = this.dsclient.verifySign(is, Base64.decode(UtilTool.convertBase64(signedData)), 
        this.config.getBaseInfo(), this.config.getCertBaseInfo(), 
        this.config.getCertExtendInfo());

      if (!this.rs.isSucceed()) {
        lRtnValue = UtilTool.convertStr2Long(this.rs.getErrcode(), 10700000L);
        this.strErrMsg = this.rs.getErrDisc();
        this.longErrCode = lRtnValue;
      }

    }
	catch (CSSException e) {
      lRtnValue = UtilTool.convertStr2Long(e.getCode(), -10700000L);
      this.strErrMsg = e.getDescription();
      this.longErrCode = lRtnValue;
    }

    return lRtnValue;
  }

  /**
   * Same call as verifyDetachedSign with byte arrays, including the hash-position branch.
   */
  public long simpleVerifySign(byte[] signedData, byte[] plainData)
  {
    return verifyDetachedSign(signedData, plainData);
  }

  /**
   * Only the type "VS", in any case, returns anything. A non-blank OID takes precedence over
   * intInfoType. Otherwise 0 to 6 select subject DN, issuer DN, serial, version, mail taken from
   * the subject DN, not-before and not-after. Any other number gives "". For example, ("vs", 2,
   * null) returns the "sn" item. strCertType must not be null.
   */
  public String getCertInfo(String strCertType, int intInfoType, String strOID)
  {
    if (strCertType.equalsIgnoreCase("VS")) {
      if (this.rs == null)
        return "";
      if ((strOID != null) && (strOID.trim().length() != 0))
        return this.rs.getCertItemValue(strOID);
      switch (intInfoType) {
      case 0:
        return this.rs.getCertItemValue("subjectdn");
      case 1:
        return this.rs.getCertItemValue("issuerdn");
      case 2:
        return this.rs.getCertItemValue("sn");
      case 3:
        return this.rs.getCertItemValue("version");
      case 4:
        return UtilTool.getMailFormDN(this.rs.getCertItemValue("subjectdn"));
      case 5:
        return this.rs.getCertItemValue("notbefore");
      case 6:
        return this.rs.getCertItemValue("notafter");
      }

      return "";
    }

    return "";
  }

  /**
   * Always calls doSign with both flags true and has no quick-sign branch, whatever the hash
   * position.
   */
  public String attachSign(String applyID, byte[] plainData)
  {
    this.longErrCode = 0L;
    this.strErrMsg = null;
    String strRtnValue = "";
    byte[] signedData = null;
    try
    {
      this.digestAlgID = this.config.getDigestAlg();
      signedData = this.dsclient.doSign(plainData, true, true, this.digestAlgID, applyID);
      if ((signedData != null) && (signedData.length > 0))
        strRtnValue = UtilTool.processBase64Code(new String(Base64.encode(signedData)));
    }
    catch (CSSException e) {
      this.longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
      this.strErrMsg = e.getDescription();
    }

    return strRtnValue;
  }

  /**
   * Passes null plain data, so the content comes from inside the signature. On success it is
   * stored the same way as in verifyDetachedSign.
   */
  public long verifyAttachedSign(byte[] signedData)
  {
    this.longErrCode = 0L;
    this.strErrMsg = null;
    this.rs.clear();
    long lRtnValue = 0L;
    byte[] plainData = null;

    try
    {
      this.rs = this.dsclient.verifySign(plainData, 
        Base64.decode(UtilTool.convertBase64(signedData)), this.config.getBaseInfo(), 
        this.config.getCertBaseInfo(), this.config.getCertExtendInfo());

      if (!this.rs.isSucceed()) {
        lRtnValue = UtilTool.convertStr2Long(this.rs.getErrcode(), 10700000L);
        this.longErrCode = lRtnValue;
        this.strErrMsg = this.rs.getErrDisc();
      } else {
        this.rndigestAlgID = this.rs.getDigestAlgID();
        byte[] plaindata = this.rs.getPlainData();
        if ((plaindata != null) && (plaindata.length > 0)) {
          this.fileName = this.rs.getFileName();
          if (this.fileName.equals(""))
            setPlainData(new String(plaindata));
          else {
            this.fileName = new String(Base64.decode(this.fileName));
            setFilePlainData(plaindata);
          }
        }
      }
    } catch (CSSException e) {
      lRtnValue = UtilTool.convertStr2Long(e.getCode(), -10700000L);
      this.longErrCode = lRtnValue;
      this.strErrMsg = e.getDescription();
    }
    return lRtnValue;
  }

  /**
   * makeEnvelop gets an empty third argument. The envelope text is taken from the parsed XML
   * reply. Every failure path returns "" after setting the error fields.
   */
  public String encryptEnvelop(String[] strCertAlias, byte[] bOrgData)
  {
    this.longErrCode = 0L;
    this.strErrMsg = null;

    EnvelopResponseSet eResSet = new EnvelopResponseSet();
    String envelopData = "";
    String serverResponseXml = null;
    try {
      serverResponseXml = this.dsclient.makeEnvelop(strCertAlias, bOrgData, "");

      if ((serverResponseXml != null) && (serverResponseXml.length() > 0)) {
        EnvelopSimpResponseParser esrp = new EnvelopSimpResponseParser();

        eResSet = esrp.parserXML(serverResponseXml);

        if (eResSet.isSucceed()) {
          envelopData = eResSet.getEnvelopData();
        } else {
          this.longErrCode = UtilTool.convertStr2Long(eResSet.getErrCode(), -10700000L);
          this.strErrMsg = eResSet.getErrDisc();
          return "";
        }
      } else {
        this.longErrCode = -10703108L;
        this.strErrMsg = "服务器返回报文为空";
        return "";
      }
    } catch (CSSException e) {
      this.longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
      this.strErrMsg = e.getDescription();
      return "";
    }

    return envelopData;
  }

  /**
   * Returns 0 on success or the stored error code. Unlike the verify methods, a successful
   * result's content is stored without checking whether the bytes are empty.
   */
  public long decryptEnvelop(byte[] bEnvelop) {
    this.longErrCode = 0L;
    this.strErrMsg = null;
    long lRtnValue = 0L;

    this.rs.clear();
    try
    {
      this.rs = this.dsclient.unEnvelop(bEnvelop);

      if (!this.rs.isSucceed()) {
        lRtnValue = UtilTool.convertStr2Long(this.rs.getErrcode(), 10700000L);
        this.longErrCode = lRtnValue;
        this.strErrMsg = this.rs.getErrDisc();
      } else {
        byte[] plaindata = this.rs.getPlainData();

        this.fileName = this.rs.getFileName();

        if (this.fileName.equals(""))
          setPlainData(new String(plaindata));
        else {
          this.fileName = new String(Base64.decode(this.fileName));
          setFilePlainData(plaindata);
        }
      }
    } catch (CSSException e) {
      lRtnValue = UtilTool.convertStr2Long(e.getCode(), 10700000L);
      this.longErrCode = lRtnValue;
      this.strErrMsg = e.getDescription();
    }
    return lRtnValue;
  }

  /**
   * Exactly one element is accepted, and it must be a byte[] because of the cast. An empty list,
   * or one with two or more elements, sets -10703105 and returns "" without calling the server.
   */
  public String createSignedEnvelop(String strSignCertAlias, String[] strEncCertAlias, ArrayList alOrgData)
  {
    if (alOrgData.size() == 1) {
      this.longErrCode = 0L;
      this.strErrMsg = null;

      EnvelopResponseSet eResSet = new EnvelopResponseSet();
      String signedEnvelopData = "";
      String serverResponseXml = null;

      try {
        serverResponseXml = this.dsclient.makeSignedEnvelop(strSignCertAlias, strEncCertAlias, (byte[])alOrgData.get(0), "", "");
        if ((serverResponseXml != null) && (serverResponseXml.length() > 0)) {
          EnvelopSimpResponseParser esrp = new EnvelopSimpResponseParser();

          eResSet = esrp.parserXML(serverResponseXml);

          if (eResSet.isSucceed()) {
            signedEnvelopData = eResSet.getSignedEnvelopData();
          } else {
            this.longErrCode = UtilTool.convertStr2Long(eResSet.getErrCode(), -10700000L);
            this.strErrMsg = eResSet.getErrDisc();
            return "";
          }
        } else {
          this.longErrCode = -10703108L;
          this.strErrMsg = "服务器返回报文为空";
          return "";
        }
      } catch (CSSException e) {
        this.longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
        this.strErrMsg = e.getDescription();
        return "";
      }

      return signedEnvelopData;
    }
    this.longErrCode = -10703105L;
    this.strErrMsg = "用于应用扩展，目前未支持，请不要在ArrayList中添加一个以上的原文！";

    return "";
  }

  /**
   * On success the recovered bytes become plainData first. Then, if the result carries a file
   * name, the bytes are stored as file data as well.
   */
  public long verifySignedEnvelop(byte[] bEnvelop)
  {
    this.longErrCode = 0L;
    this.strErrMsg = null;
    long lRtnValue = 0L;

    this.rs.clear();
    try {
      this.rs = this.dsclient.unSignedEnvelop(bEnvelop);

      if (!this.rs.isSucceed()) {
        lRtnValue = UtilTool.convertStr2Long(this.rs.getErrcode(), 10700000L);
        this.longErrCode = lRtnValue;
        this.strErrMsg = this.rs.getErrDisc();
      } else {
        this.plainData = new String(this.rs.getPlainData());
        byte[] plaindata = this.rs.getPlainData();

        this.fileName = this.rs.getFileName();

        if (this.fileName.equals(""))
          setPlainData(new String(plaindata));
        else {
          this.fileName = new String(Base64.decode(this.fileName));
          setFilePlainData(plaindata);
        }
      }
    } catch (CSSException e) {
      lRtnValue = UtilTool.convertStr2Long(e.getCode(), 10700000L);
      this.longErrCode = lRtnValue;
      this.strErrMsg = e.getDescription();
    }
    return lRtnValue;
  }

  /**
   * The file path is wrapped by generateSignDataXmlSB with type "F", and the XML bytes are signed
   * by attachSign(String, byte[]). Returns null on failure, the signature when no output file is
   * given, and "" after writing it to strFileNameOut. getBytes uses the platform default charset.
   */
  public String attachSign(String strDN, String strFileNameIn, String strFileNameOut)
  {
    String strSignedResult = null;

    String strXmlPlainFileInfo = "";

    if (CommUtil.isNull(strFileNameIn))
    {
      this.longErrCode = -10703110L;
      this.strErrMsg = "参数不合法，原文文件的全路径不能为空！";

      return null;
    }

    try
    {
      ArrayList alData = new ArrayList();
      alData.add(strFileNameIn);

      strXmlPlainFileInfo = DSignTools.generateSignDataXmlSB(alData, "F").toString();
      strSignedResult = attachSign(strDN, strXmlPlainFileInfo.getBytes());
      if ((strSignedResult == null) || (strSignedResult.length() == 0)) {
        return null;
      }
      if ((strFileNameOut == null) || (strFileNameOut.length() == 0)) {
        return strSignedResult;
      }
      DSignTools.writeByteToFile(strFileNameOut, strSignedResult.getBytes());
    }
    catch (CSSException e)
    {
      this.longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
      this.strErrMsg = e.getDescription();
      return null;
    }

    return "";
  }

  /**
   * Reads the whole file and verifies its bytes as an attached signature. A read error returns its
   * code without calling verify.
   */
  public long verifyAttachedSign(String strFileNameAttached)
  {
    byte[] byteSignedFileInfoData = null;
    long longReturn = 0L;

    try {
      byteSignedFileInfoData = DSignTools.readFile(strFileNameAttached);
    } catch (CSSException e) {
      longReturn = UtilTool.convertStr2Long(e.getCode(), -10700000L);
      this.longErrCode = longReturn;
      this.strErrMsg = e.getDescription();
      return longReturn;
    }

    return verifyAttachedSign(byteSignedFileInfoData);
  }

  /**
   * Builds the plain body with constructXmlPlainFileInfo instead of generateSignDataXmlSB, then
   * parses the server reply like createSignedEnvelop. Returns null on any failure, the envelope
   * when no output name is given, or "" after writing it.
   */
  public String createSignedEnvelop(String strDNSignCert, String[] strDNEncCert, String strFileNameIn, String strFileNameOut)
  {
    String strSignedEnvelopedResult = null;
    String strXmlPlainFileInfo = "";

    this.longErrCode = 0L;
    this.strErrMsg = null;

    EnvelopResponseSet eResSet = new EnvelopResponseSet();

    if (CommUtil.isNull(strFileNameIn))
    {
      this.longErrCode = -10703110L;
      this.strErrMsg = "参数不合法，原文文件的全路径不能为空！";

      return null;
    }

    try
    {
      strXmlPlainFileInfo = DSignTools.constructXmlPlainFileInfo(strFileNameIn);
      String serverResponseXml = this.dsclient.makeSignedEnvelop(strDNSignCert, strDNEncCert, strXmlPlainFileInfo.getBytes(), "", "");
      if ((serverResponseXml != null) && (serverResponseXml.length() > 0)) {
        EnvelopSimpResponseParser esrp = new EnvelopSimpResponseParser();

        eResSet = esrp.parserXML(serverResponseXml);

        if (eResSet.isSucceed()) {
          strSignedEnvelopedResult = eResSet.getSignedEnvelopData();
        } else {
          this.longErrCode = UtilTool.convertStr2Long(eResSet.getErrCode(), -10700000L);
          this.strErrMsg = eResSet.getErrDisc();
          return null;
        }
      } else {
        this.longErrCode = -10703108L;
        this.strErrMsg = "服务器返回报文为空";
        return null;
      }
    }
    catch (CSSException e)
    {
      this.longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
      this.strErrMsg = e.getDescription();
      return null;
    }

    if ((strFileNameOut == null) || (strFileNameOut.length() == 0)) {
      return strSignedEnvelopedResult;
    }
    try
    {
      DSignTools.writeByteToFile(strFileNameOut, strSignedEnvelopedResult.getBytes());
    }
    catch (CSSException e) {
      this.longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
      this.strErrMsg = e.getDescription();
      return null;
    }

    return "";
  }

  /**
   * Reads the envelope file and delegates. A read failure returns its code before any server call.
   */
  public long verifySignedEnvelop(String strFileNameIn) {
    byte[] byteSignedEnvelopedFileInfoData = null;
    long longReturn = 0L;

    try {
      byteSignedEnvelopedFileInfoData = DSignTools.readFile(strFileNameIn);
    } catch (CSSException e) {
      longReturn = UtilTool.convertStr2Long(e.getCode(), -10700000L);
      this.longErrCode = longReturn;
      this.strErrMsg = e.getDescription();
      return longReturn;
    }

    return verifySignedEnvelop(byteSignedEnvelopedFileInfoData);
  }

  /**
   * Same return pattern as the other file overloads: null on failure, the envelope when
   * strFileNameOut is empty, "" after writing. Only the input path is checked here; strDN is
   * passed through as given.
   */
  public String encryptEnvelop(String[] strDN, String strFileNameIn, String strFileNameOut)
  {
    String strEnvelopedResult = null;
    String strXmlPlainFileInfo = "";

    if (CommUtil.isNull(strFileNameIn))
    {
      this.longErrCode = -10703109L;
      this.strErrMsg = "参数不合法，接收方签名证书的ID或DN，原文文件的全路径不能为空！";

      return null;
    }

    try
    {
      strXmlPlainFileInfo = DSignTools.constructXmlPlainFileInfo(strFileNameIn);
      strEnvelopedResult = encryptEnvelop(strDN, strXmlPlainFileInfo.getBytes());
      if ((strEnvelopedResult == null) || (strEnvelopedResult.length() == 0)) {
        return null;
      }
      if ((strFileNameOut == null) || (strFileNameOut.length() == 0)) {
        return strEnvelopedResult;
      }
      DSignTools.writeByteToFile(strFileNameOut, strEnvelopedResult.getBytes());
    }
    catch (CSSException e)
    {
      this.longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
      this.strErrMsg = e.getDescription();
      return null;
    }

    return "";
  }

  /**
   * Reads the envelope file and delegates to decryptEnvelop(byte[]), which fills the file name and
   * bytes used by getFile.
   */
  public long decryptEnvelop(String strFileNameIn)
  {
    byte[] byteEnvelopedFileInfoData = null;
    long longReturn = 0L;

    try {
      byteEnvelopedFileInfoData = DSignTools.readFile(strFileNameIn);
    }
    catch (CSSException e) {
      longReturn = UtilTool.convertStr2Long(e.getCode(), -10700000L);
      this.longErrCode = longReturn;
      this.strErrMsg = e.getDescription();
      return longReturn;
    }

    return decryptEnvelop(byteEnvelopedFileInfoData);
  }

  /**
   * Writes filePlainData under the stored file name inside strSaveFilePath. Returns "" when no
   * file name is stored, meaning the last result was text. Returns null on a bad path or a write
   * error. Otherwise it returns the file name. Call it only after a successful verify or decrypt.
   */
  public String getFile(String strSaveFilePath)
  {
    String strSaveFileName = null;
    byte[] byteSaveFileContent = null;
    String strSaveFileTotalPath = null;

    if (CommUtil.isNull(strSaveFilePath))
    {
      this.longErrCode = -10703111L;
      this.strErrMsg = "参数不合法，还原文件的存储路径不能为空！";

      return null;
    }

    strSaveFileName = getFileName();
    byteSaveFileContent = getFilePlainData();

    if ((strSaveFileName == null) || (strSaveFileName.trim().length() == 0)) {
      return "";
    }
    // A separator is added only when the folder path does not already end with one. For example,
    // "out" plus "a.txt" gives "out" + separator + "a.txt".
    if (strSaveFilePath.substring(strSaveFilePath.length() - 1).equals(File.separator))
    {
      strSaveFileTotalPath = strSaveFilePath + strSaveFileName;
    }
    else {
      strSaveFileTotalPath = strSaveFilePath + File.separator + strSaveFileName;
    }

    // The stored name comes from the signed or enveloped data, so a name such as "../x" that
    // resolves outside the folder is rejected.
    if (!isInsideFolder(strSaveFilePath, strSaveFileTotalPath))
    {
      this.longErrCode = -10703111L;
      this.strErrMsg = "参数不合法，还原文件名超出了存储路径！";

      return null;
    }

    try
    {
      DSignTools.writeByteToFile(strSaveFileTotalPath, byteSaveFileContent);
    }
    catch (CSSException e) {
      this.longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
      this.strErrMsg = e.getDescription();
      strSaveFileName = null;
    }

    return strSaveFileName;
  }

  /**
   * Compares canonical paths. The trailing separator on the base keeps "/data/out" from matching
   * "/data/out2/x". Any IOException counts as outside.
   */
  private static boolean isInsideFolder(String folder, String path)
  {
    try {
      String base = new File(folder).getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      if (!base.endsWith(File.separator))
        base = base + File.separator;
      return target.startsWith(base);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Detached counterpart of the attachSign file overload. The same "F" XML body is built from the
   * input path and signed with detachSign(String, byte[]).
   */
  public String detachSign(String strDN, String strFileNameIn, String strFileNameOut)
  {
    String strSignedResult = null;
    String strXmlPlainFileInfo = "";
    if (CommUtil.isNull(strFileNameIn))
    {
      this.longErrCode = -10703110L;
      this.strErrMsg = "参数不合法，原文文件的全路径不能为空！";

      return null;
    }
    try
    {
      ArrayList alData = new ArrayList();
      alData.add(strFileNameIn);

      strXmlPlainFileInfo = DSignTools.generateSignDataXmlSB(alData, "F").toString();
      strSignedResult = detachSign(strDN, strXmlPlainFileInfo.getBytes());
      if ((strSignedResult == null) || (strSignedResult.length() == 0)) {
        return null;
      }
      if ((strFileNameOut == null) || (strFileNameOut.length() == 0)) {
        return strSignedResult;
      }
      DSignTools.writeByteToFile(strFileNameOut, strSignedResult.getBytes());
    }
    catch (CSSException e)
    {
      this.longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
      this.strErrMsg = e.getDescription();
      return null;
    }

    return "";
  }

  /**
   * Exactly one signature source is allowed: the bytes or a file holding them. If both are empty,
   * -10703112 is returned. If both are given, -10703113 is returned. The signed side is rebuilt
   * from strFileNameIn with the same "F" XML that detachSign(String,String,String) signs, so
   * verification passes only if that rebuild produces the same bytes that were signed.
   */
  public long verifyDetachedSign(String strFileNameIn, byte[] bDetachedData, String strFileNameDetached)
  {
    if ((CommUtil.isNull(bDetachedData)) && 
      (CommUtil.isNull(strFileNameDetached)))
    {
      this.longErrCode = -10703112L;
      this.strErrMsg = "参数不合法，byte型签名结果和存放detached签名结果的文件名（全路径）不能同时为空！";

      return this.longErrCode;
    }

    if ((CommUtil.isNotNull(bDetachedData)) && 
      (CommUtil.isNotNull(strFileNameDetached)))
    {
      this.longErrCode = -10703113L;
      this.strErrMsg = "参数不合法，byte型签名结果和存放detached签名结果的文件名（全路径）只能输入一项，另外一个置“”或null";

      return this.longErrCode;
    }

    if (CommUtil.isNotNull(bDetachedData))
    {
      String strXmlPlainFileInfo = "";
      try
      {
        ArrayList alData = new ArrayList();
        alData.add(strFileNameIn);

        strXmlPlainFileInfo = DSignTools.generateSignDataXmlSB(alData, "F").toString();
      }
      catch (CSSException e) {
        this.longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
        this.strErrMsg = e.getDescription();

        return this.longErrCode;
      }

      return verifyDetachedSign(bDetachedData, strXmlPlainFileInfo.getBytes()); }

    // File branch: reads the stored detached signature, then rebuilds the plain XML the same way
    // as the byte branch.
    byte[] byteSignedData = null;
    String strXmlPlainFileInfo = "";
    try {
      byteSignedData = DSignTools.readFile(strFileNameDetached);

      ArrayList alData = new ArrayList();
      alData.add(strFileNameIn);

      strXmlPlainFileInfo = DSignTools.generateSignDataXmlSB(alData, "F").toString();
    }
    catch (CSSException e) {
      this.longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
      this.strErrMsg = e.getDescription();

      return this.longErrCode;
    }

    return verifyDetachedSign(byteSignedData, strXmlPlainFileInfo.getBytes());
  }

  /**
   * Builds a DSign XML document with one File element whose name and content are both Base64 text.
   * Returns null when the name is null or empty, or when the content is null or empty. The result
   * bytes come from String.getBytes with the platform default charset.
   */
  public byte[] generateSignDataXmlSB(String fileName, byte[] fileContent)
  {
    StringBuffer bufSignData = new StringBuffer();
    if ((fileName == null) || (fileName.equals("")) || 
      (fileContent == null) || (fileContent.length <= 0)) {
      return null;
    }

    bufSignData.append("<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"no\"?>\r\n");
    bufSignData.append("<DSign>");

    bufSignData.append("\r\n").append("\t").append("<File>");

    byte[] fileNameBase64 = Base64.encode(fileName.getBytes());
    fileName = UtilTool.processBase64Code(new String(fileNameBase64));

    bufSignData.append("\r\n").append("\t\t").append("<name>");
    bufSignData.append(fileName);
    bufSignData.append("</name>");

    byte[] b = Base64.encode(fileContent);

    bufSignData.append("\r\n").append("\t\t").append("<content>");
    bufSignData.append(UtilTool.processBase64Code(new String(b)));
    bufSignData.append("</content>");

    bufSignData.append("\r\n").append("\t").append("</File>");
    bufSignData.append("\r\n").append("</DSign>");

    return bufSignData.toString().getBytes();
  }
}
