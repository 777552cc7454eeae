package ZalroRio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.List;

/**
 * Decides whether a server certificate is accepted. The "sslcert" setting names what to trust
 * beyond the JDK's own verdict: "*" accepts any certificate; otherwise it is a certificate file
 * (PEM or DER), PEM text, a key store (PKCS12 or JKS, no password) or the SHA-1/SHA-256
 * fingerprint (hex) of the one certificate to accept.
 */
public class CertificateHandler {
  private CertificateHandler() {
  }

  /**
   * @param certSetting the "sslcert" setting, or null/empty for the JDK's verdict alone
   * @param logFile a log file for the refusal, or null
   * @param der the server certificate as DER bytes
   * @param accepted the JDK's verdict
   * @return whether the certificate is accepted
   */
  public static boolean verifyServerCertificate(String certSetting, String logFile, byte[] der, boolean accepted)
      throws Exception {
    if (accepted || StringUtils.isEmpty(certSetting) || der == null) {
      return accepted;
    }
    String setting = certSetting.trim();
    if (setting.equals("*")) {
      return true;
    }
    X509Certificate server = (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(der));
    String hex = setting.replace(":", "").replace(" ", "").toLowerCase();
    if (hex.matches("[0-9a-f]{40}|[0-9a-f]{64}")) {
      String algorithm = hex.length() == 40 ? "SHA-1" : "SHA-256";
      if (HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(der)).equals(hex)) {
        return true;
      }
    } else {
      for (Certificate trusted : loadCertificates(setting)) {
        if (trusted.equals(server)) {
          return true;
        }
        try {
          server.verify(trusted.getPublicKey());
          return true; // issued by a trusted certificate
        } catch (Exception notIssuer) {
          // try the next one
        }
      }
    }
    if (!StringUtils.isEmpty(logFile)) {
      LogManager.getLogger(logFile).log(1, "The server certificate {0} was not accepted.",
          new String[] {server.getSubjectX500Principal().getName()});
    }
    return false;
  }

  /** The certificates in a PEM/DER file, a key store file, or PEM text. */
  public static List<Certificate> loadCertificates(String source) throws Exception {
    byte[] data;
    if (source.contains("-----BEGIN")) {
      data = source.getBytes(StandardCharsets.US_ASCII);
    } else {
      File file = new File(source);
      if (!file.isFile()) {
        throw new HttpRequestException("The certificate store " + source + " could not be found.");
      }
      data = Files.readAllBytes(file.toPath());
    }
    List<Certificate> result = new ArrayList<Certificate>();
    try {
      Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509")
          .generateCertificates(new ByteArrayInputStream(data));
      result.addAll(certs);
    } catch (Exception notCertificates) {
      // not PEM or DER: try it as a key store
    }
    if (result.isEmpty()) {
      for (String type : new String[] {"PKCS12", "JKS"}) {
        try (InputStream in = new ByteArrayInputStream(data)) {
          KeyStore store = KeyStore.getInstance(type);
          store.load(in, new char[0]);
          for (Enumeration<String> e = store.aliases(); e.hasMoreElements();) {
            Certificate c = store.getCertificate(e.nextElement());
            if (c != null) {
              result.add(c);
            }
          }
          break;
        } catch (Exception notThisType) {
          // try the next type
        }
      }
    }
    if (result.isEmpty()) {
      throw new HttpRequestException("No certificate could be read from " + source + ".");
    }
    return result;
  }
}
