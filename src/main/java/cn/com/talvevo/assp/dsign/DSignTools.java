package cn.com.talvevo.assp.dsign;

import cn.com.talvevo.assp.css.client.CSSException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

/** File helpers of DSign. Each failure is a CSSException with a code and a description. */
public class DSignTools
{
  public static byte[] readFile(String path) throws CSSException
  {
    try {
      return Files.readAllBytes(new File(path).toPath());
    } catch (IOException | RuntimeException e) {
      throw new CSSException("-10702001", "读取文件失败：" + path + "，" + e);
    }
  }

  public static void writeByteToFile(String path, byte[] data) throws CSSException
  {
    try (OutputStream out = new FileOutputStream(path)) {
      out.write(data);
    } catch (IOException | RuntimeException e) {
      throw new CSSException("-10702002", "写入文件失败：" + path + "，" + e);
    }
  }

  /**
   * The file XML of DSign.generateSignDataXmlSB for the file at the list's first path, under its
   * bare name. DSign passes one path and the type "F" (file).
   */
  public static StringBuffer generateSignDataXmlSB(ArrayList paths, String type) throws CSSException
  {
    String path = (String)paths.get(0);
    byte[] xml = new DSign().generateSignDataXmlSB(new File(path).getName(), readFile(path));
    if (xml == null)
      throw new CSSException("-10702003", "原文文件为空：" + path);
    return new StringBuffer(new String(xml));
  }

  public static String constructXmlPlainFileInfo(String path) throws CSSException
  {
    ArrayList paths = new ArrayList();
    paths.add(path);
    return generateSignDataXmlSB(paths, "F").toString();
  }
}
