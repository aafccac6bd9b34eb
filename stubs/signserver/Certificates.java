/*
 * Part of the stand-in for the signing server, which can't be had here; for the tests and the
 * examples only. Its certificates: at start it makes a CA and issues an RSA key and certificate for
 * each entry of stubs/certs.properties (name = subject DN).
 */
package signserver;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.Selector;
import org.bouncycastle.util.encoders.Hex;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

class Certificates
{
  static final String DEFAULT = "default";
  private static final long DAY = 24L * 60 * 60 * 1000;

  /** A certificate and its private key. */
  static class Entry
  {
    final X509CertificateHolder cert;
    final PrivateKey key;

    Entry(X509CertificateHolder cert, PrivateKey key)
    {
      this.cert = cert;
      this.key = key;
    }
  }

  private final Map<String, Entry> byName = new LinkedHashMap<>();

  Certificates(String settingsPath) throws Exception
  {
    Properties settings = new Properties();
    try (InputStream in = new FileInputStream(settingsPath)) {
      settings.load(in);
    }
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair ca = generator.generateKeyPair();
    X500Name caName = new X500Name(BCStyle.INSTANCE, "C=cn,O=demo,CN=demo CA");
    Date now = new Date();
    long serial = now.getTime();
    for (String name : settings.stringPropertyNames()) {
      KeyPair pair = generator.generateKeyPair();
      X500Name subject = new X500Name(BCStyle.INSTANCE, settings.getProperty(name).trim());
      JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caName,
        BigInteger.valueOf(serial++), new Date(now.getTime() - DAY), new Date(now.getTime() + 365 * DAY),
        subject, pair.getPublic());
      builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature
        | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));
      builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
      X509CertificateHolder cert = builder.build(
        new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate()));
      this.byName.put(name, new Entry(cert, pair.getPrivate()));
    }
  }

  /** The certificate of a name or a subject DN; a blank id takes the default. null if none. */
  Entry find(String id)
  {
    String name = id.trim().length() == 0 ? DEFAULT : id.trim();
    Entry entry = this.byName.get(name);
    if (entry != null || name.indexOf('=') < 0)
      return entry;
    X500Name subject;
    try {
      subject = new X500Name(BCStyle.INSTANCE, name);
    } catch (IllegalArgumentException e) {
      return null;
    }
    for (Entry each : this.byName.values())
      if (each.cert.getSubject().equals(subject))
        return each;
    return null;
  }

  /** The first certificate the selector (a signer's or a recipient's ID) matches; null if none. */
  Entry find(Selector<X509CertificateHolder> selector)
  {
    for (Entry each : this.byName.values())
      if (selector.match(each.cert))
        return each;
    return null;
  }

  /**
   * A certificate item by its name (version, sn, subjectdn, issuerdn, notbefore, notafter) or, for
   * an extension OID, the extension's value as hex DER; null for an item the certificate lacks.
   */
  static String item(X509CertificateHolder cert, String name)
  {
    SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    switch (name) {
    case "version":
      return String.valueOf(cert.getVersionNumber());
    case "sn":
      return cert.getSerialNumber().toString(16);
    case "subjectdn":
      return X500Name.getInstance(BCStyle.INSTANCE, cert.getSubject()).toString();
    case "issuerdn":
      return X500Name.getInstance(BCStyle.INSTANCE, cert.getIssuer()).toString();
    case "notbefore":
      return time.format(cert.getNotBefore());
    case "notafter":
      return time.format(cert.getNotAfter());
    }
    try {
      Extension extension = cert.getExtension(new ASN1ObjectIdentifier(name));
      return extension == null ? null : Hex.toHexString(extension.getExtnValue().getOctets());
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
}
