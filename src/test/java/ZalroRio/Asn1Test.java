package ZalroRio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

/**
 * The ASN.1/DER jobs. Fixtures made with openssl 3.0 (EC P-256 key):
 * CERT  `openssl req -x509 -set_serial 0x1234` with subjectAltName otherName UPN user@example.com;
 * CMS   `openssl cms -sign -nodetach -md sha256 -nosmimecap -nocerts` of "hello\r\n" with it;
 * CSR   `openssl req -new` with the same key. Offsets are those `openssl asn1parse` prints.
 */
class Asn1Test {
  static final byte[] CERT = Base64.getDecoder().decode(
      "MIIBWzCCAQKgAwIBAgICEjQwCgYIKoZIzj0EAwIwDzENMAsGA1UEAwwEVGVzdDAeFw0yNjEyMTAyMTAzMjhaFw0zNjEy"
      + "MDcyMTAzMjhaMA8xDTALBgNVBAMMBFRlc3QwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAATW0QwoDOuBwBFfahNZVWpR"
      + "A2WHw6unhweV31f0rOvCSd00hM1jYIl2FFK9XY4909ZFWG4OTDHp8Lb3CCJgFvKro04wTDArBgNVHREEJDAioCAGCisG"
      + "AQQBgjcUAgOgEgwQdXNlckBleGFtcGxlLmNvbTAdBgNVHQ4EFgQUUvv5Fqnci4oeAXX/RedcSepYXcMwCgYIKoZIzj0E"
      + "AwIDRwAwRAIgVjrBxZEEI0eTMZE2cy3YhNpjO4ymZDm+iibRWbRaikQCIApnkHGXgkxx55276sjyBMkei3JTMoZ5elNY"
      + "aAmRv89x");
  static final byte[] CMS = Base64.getDecoder().decode(
      "MIIBKgYJKoZIhvcNAQcCoIIBGzCCARcCAQExDTALBglghkgBZQMEAgEwFgYJKoZIhvcNAQcBoAkEB2hlbGxvDQoxgeow"
      + "gecCAQEwFTAPMQ0wCwYDVQQDDARUZXN0AgISNDALBglghkgBZQMEAgGgaTAYBgkqhkiG9w0BCQMxCwYJKoZIhvcNAQcB"
      + "MBwGCSqGSIb3DQEJBTEPFw0yNjEyMTAyMTAzMzFaMC8GCSqGSIb3DQEJBDEiBCDNLso1NXQfJ6iuQMMbDEHUBXp6e5Er"
      + "M7mu2GSF0chGdjAKBggqhkjOPQQDAgRHMEUCIQClQfeDA0xa4MkkliGMyxr5w0dkkQFE/BrmEjluIQcdQwIgUtv3I3In"
      + "WSQ12lmEgf/sqNeZixrrhldnxqGrbuGr6aE=");
  static final byte[] CSR = Base64.getDecoder().decode(
      "MIHJMHECAQAwDzENMAsGA1UEAwwEVGVzdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABNbRDCgM64HAEV9qE1lValED"
      + "ZYfDq6eHB5XfV/Ss68JJ3TSEzWNgiXYUUr1djj3T1kVYbg5MMenwtvcIImAW8qugADAKBggqhkjOPQQDAgNIADBFAiBh"
      + "FhO+2cQGOz0SynluUhOhsLa3v57gl13TOXxYGMZXrQIhAMq/EjmWxiFbi7WVyA0U/ZBzvt2XNG4mb7eRynGl13is");
  static final String SHA256 = "2.16.840.1.101.3.4.2.1";
  static final HexFormat HEX = HexFormat.of();

  static byte[] part(byte[] b, int offset, int length) {
    return Arrays.copyOfRange(b, offset, offset + length);
  }

  static byte[] encode(BaseCodec element) {
    AsnBuffer out = new AsnBuffer();
    element.writeTo(out);
    return out.toByteArray();
  }

  static void rightAlign(byte[] integer, byte[] target, int end) {
    int n = Math.min(32, integer.length);
    System.arraycopy(integer, integer.length - n, target, end - n, n);
  }

  static X509Certificate cert() throws Exception {
    return (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(CERT));
  }

  @Test
  void signerInfoDecodesAndEncodesBack() throws Exception {
    byte[] signerInfo = part(CMS, 68, 234); // 68:d=4 hl=3 l=231 SEQUENCE
    RecordCodecPipeline si = new RecordCodecPipeline();
    assertEquals(234, si.decode(signerInfo, 0));
    assertTrue(si.complete);
    assertEquals(BigInteger.ONE, new BigInteger(si.m_headerCodec.value));
    assertArrayEquals(part(CMS, 74, 23), encode(si.m_bodyCodec)); // issuerAndSerialNumber
    assertEquals(SHA256, si.m_footerCodec1.algorithm.oid);
    assertTrue(si.m_footerCodec2.isPresent());
    assertEquals("1.2.840.10045.4.3.2", si.m_footerCodec3.algorithm.oid);
    assertFalse(si.m_footerCodec5.isPresent());
    assertArrayEquals(signerInfo, encode(si));

    // The JDK verifies the decoded signature over the decoded signed attributes (as SET OF).
    AsnBuffer attrs = new AsnBuffer();
    attrs.write(si.m_footerCodec2.value);
    attrs.wrap(0x31);
    Signature verifier = Signature.getInstance("SHA256withECDSA");
    verifier.initVerify(cert().getPublicKey());
    verifier.update(attrs.toByteArray());
    assertTrue(verifier.verify(si.m_footerCodec4.value));

    // [1] unsignedAttrs: written when present, found again when decoding.
    si.m_footerCodec5.setPresent(true);
    si.m_footerCodec5.value = part(CMS, 112, 26);
    byte[] withUnsigned = encode(si);
    RecordCodecPipeline again = new RecordCodecPipeline();
    again.decode(withUnsigned, 0);
    assertTrue(again.complete && again.m_footerCodec5.isPresent());
    assertArrayEquals(withUnsigned, encode(again));
  }

  @Test
  void digestAlgorithmSetIsTheOneOpensslWrote() {
    DigestAlgorithmIdentifiers set = new DigestAlgorithmIdentifiers();
    AlgorithmIdentifierElement sha256 = new AlgorithmIdentifierElement();
    sha256.algorithm.oid = SHA256;
    set.items.add(sha256);
    assertArrayEquals(part(CMS, 26, 15), encode(set)); // 26:d=3 hl=2 l=13 SET

    DigestAlgorithmIdentifiers read = new DigestAlgorithmIdentifiers();
    assertEquals(41, read.decode(CMS, 26));
    assertEquals(SHA256, ((AlgorithmIdentifierElement) read.items.get(0)).algorithm.oid);
    assertFalse(((AlgorithmIdentifierElement) read.items.get(0)).parameters.isPresent());

    set.items.add(new HeaderCodec());
    DecodeException e = assertThrows(DecodeException.class, () -> encode(set));
    assertEquals(222, e.getCode());
  }

  @Test
  void tbsCertificateMatchesTheJdk() throws Exception {
    X509Certificate cert = cert();
    byte[] tbs = cert.getTBSCertificate();
    SessionPacket packet = new SessionPacket();
    AsnBuffer in = new AsnBuffer(tbs);
    packet.readFrom(in);
    in.finish();
    assertEquals(BigInteger.TWO, new BigInteger(packet.header.inner.value)); // v3
    assertEquals(cert.getSerialNumber(), new BigInteger(packet.credentials.value));
    assertEquals(cert.getSigAlgOID(), packet.options.algorithm.oid);
    assertArrayEquals(cert.getIssuerX500Principal().getEncoded(), encode(packet.settings));
    assertArrayEquals(cert.getSubjectX500Principal().getEncoded(), encode(packet.payload));
    assertArrayEquals(cert.getPublicKey().getEncoded(), encode(packet.extras));
    assertFalse(packet.tagA.isPresent() || packet.tagB.isPresent());
    assertTrue(packet.tagC.isPresent());
    assertArrayEquals(tbs, encode(packet));

    // A v1 TBSCertificate has neither [0] version nor [3] extensions.
    packet.header.setPresent(false);
    packet.tagC.setPresent(false);
    SessionPacket v1 = new SessionPacket();
    v1.readFrom(new AsnBuffer(encode(packet)));
    assertFalse(v1.header.isPresent() || v1.tagC.isPresent());
    assertEquals(cert.getSerialNumber(), new BigInteger(v1.credentials.value));
  }

  @Test
  void certificationRequestInfoIsTheOneOpensslWrote() throws Exception {
    byte[] info = part(CSR, 3, 115); // 3:d=1 hl=2 l=113 SEQUENCE
    X509Certificate cert = cert();
    CompositeRecordWriter built = new CompositeRecordWriter();
    built.m_recordReaderHeader.value = new byte[] {0};
    built.m_recordReaderBody.decode(cert.getSubjectX500Principal().getEncoded(), 0);
    built.m_recordReaderFooter1.decode(cert.getPublicKey().getEncoded(), 0);
    assertArrayEquals(info, encode(built));

    CompositeRecordWriter read = new CompositeRecordWriter();
    read.readFrom(new AsnBuffer(info));
    assertArrayEquals(cert.getSubjectX500Principal().getEncoded(), encode(read.m_recordReaderBody));
    assertArrayEquals(info, encode(read));

    // The whole request is a SEQUENCE too, but its first element is no INTEGER.
    DecodeException e = assertThrows(DecodeException.class,
        () -> new CompositeRecordWriter().readFrom(new AsnBuffer(CSR)));
    assertEquals(201, e.getCode());
  }

  @Test
  void threeElementSequencesSplitACertificate() throws Exception {
    X509Certificate cert = cert();
    CompositeField field = new CompositeField();
    assertEquals(CERT.length, field.decode(CERT, 0));
    assertArrayEquals(cert.getTBSCertificate(), encode(field.first));
    assertArrayEquals(CERT, encode(field));

    TripleFieldCodec codec = new TripleFieldCodec();
    assertEquals(CERT.length, codec.decode(CERT, 0));
    assertEquals(0x03, codec.thirdField.flags); // BIT STRING, 0 unused bits, then the signature
    assertArrayEquals(cert.getSignature(), part(codec.thirdField.value, 1, codec.thirdField.value.length - 1));
    assertArrayEquals(CERT, encode(codec));

    // Incremental: fed a growing prefix, it resumes where it stopped.
    TripleFieldCodec fed = new TripleFieldCodec();
    int at = 0;
    for (int n = 100; !fed.complete; n += 100) {
      at = fed.decode(Arrays.copyOf(CERT, Math.min(n, CERT.length)), at);
    }
    assertEquals(CERT.length, at);
    assertArrayEquals(CERT, encode(fed));
  }

  @Test
  void twoElementSequencesReadAnEcdsaSignature() throws Exception {
    byte[] der = part(CMS, 231, 71); // 229:d=5 OCTET STRING l=71 holding ECDSA-Sig-Value
    KeyedBlockCodec keyed = new KeyedBlockCodec();
    keyed.readFrom(new AsnBuffer(der));
    PacketFrame frame = new PacketFrame();
    frame.readFrom(new AsnBuffer(der));
    assertArrayEquals(keyed.headerCodec.value, frame.header.value);
    assertArrayEquals(der, encode(keyed));
    assertArrayEquals(der, encode(frame));

    // r and s as read verify with the JDK in their fixed-width (P1363) form.
    byte[] rs = new byte[64];
    rightAlign(keyed.headerCodec.value, rs, 32);
    rightAlign(frame.payload.value, rs, 64);
    AsnBuffer attrs = new AsnBuffer();
    attrs.write(part(CMS, 112, 105));
    attrs.wrap(0x31);
    Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
    verifier.initVerify(cert().getPublicKey());
    verifier.update(attrs.toByteArray());
    assertTrue(verifier.verify(rs));
  }

  @Test
  void explicitTagWrapsTheVersion() throws Exception {
    byte[] version = part(cert().getTBSCertificate(), 4, 5); // a0 03 02 01 02
    HeaderCodec two = new HeaderCodec();
    two.value = new byte[] {2};
    SizedBlock sized = new SizedBlock();
    sized.inner = two;
    DigestWrapper wrapper = new DigestWrapper();
    wrapper.inner = two;
    assertArrayEquals(version, encode(sized));
    assertArrayEquals(version, encode(wrapper));

    SizedBlock sizedRead = new SizedBlock();
    DigestWrapper wrapperRead = new DigestWrapper();
    assertEquals(5, sizedRead.decode(version, 0));
    assertEquals(5, wrapperRead.decode(version, 0));
    assertTrue(sizedRead.complete && wrapperRead.complete);
    assertArrayEquals(new byte[] {2}, sizedRead.inner.value);
    assertArrayEquals(new byte[] {2}, wrapperRead.inner.value);
    assertThrows(DecodeException.class, () -> new DigestWrapper(0xA1).decode(version, 0));
  }

  @Test
  void otherNameCarriesTheUpn() throws Exception {
    byte[] san = cert().getExtensionValue("2.5.29.17"); // OCTET STRING { SEQUENCE { [0] otherName } }
    byte[] generalName = part(san, 4, 34);
    ContentTypeAttribute otherName = new ContentTypeAttribute();
    otherName.tag = 0xA0; // GeneralName otherName is [0] IMPLICIT OtherName
    assertEquals(34, otherName.decode(generalName, 0));
    assertEquals("1.3.6.1.4.1.311.20.2.3", otherName.typeOid.oid);
    assertEquals("user@example.com", new String(otherName.typeValue.inner.value, StandardCharsets.UTF_8));
    assertArrayEquals(generalName, encode(otherName));

    ContentTypeAttribute built = new ContentTypeAttribute();
    built.typeOid.oid = "1.3.6.1.4.1.311.20.2.3";
    built.typeValue.inner = otherName.typeValue.inner;
    byte[] sequence = generalName.clone();
    sequence[0] = 0x30;
    assertArrayEquals(sequence, encode(built));

    built.typeOid.oid = "1.3.6.1.4.1.311.25.1";
    byte[] unknown = encode(built);
    CodecException e = assertThrows(CodecException.class, () -> new ContentTypeAttribute().decode(unknown, 0));
    assertEquals(224, e.getCode());
  }

  @Test
  void macDataOfAJdkKeyStore() throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
    store.setCertificateEntry("c", cert());
    ByteArrayOutputStream pfx = new ByteArrayOutputStream();
    store.store(pfx, "pw".toCharArray());
    TripleFieldCodec pfxFields = new TripleFieldCodec(); // PFX { version, authSafe, macData }
    assertEquals(pfx.size(), pfxFields.decode(pfx.toByteArray(), 0));
    byte[] macData = encode(pfxFields.thirdField);

    FrameEncoder mac = new FrameEncoder();
    assertEquals(macData.length, mac.decode(macData, 0));
    assertTrue(mac.checksumFilter.isPresent());
    assertEquals(10000, new BigInteger(mac.checksumFilter.value).intValue());
    assertEquals(20, mac.payloadFilter.value.length);
    assertArrayEquals(macData, encode(mac));

    // Without iterations (DEFAULT 1) the next element is not an INTEGER: two fields only.
    mac.checksumFilter.setPresent(false);
    byte[] noIterations = encode(mac);
    byte[] followed = Arrays.copyOf(noIterations, noIterations.length + 2);
    followed[noIterations.length] = 5; // a NULL after it
    FrameEncoder read = new FrameEncoder();
    assertEquals(noIterations.length, read.decode(followed, 0));
    assertTrue(read.complete);
    assertFalse(read.checksumFilter.isPresent());
    assertEquals(macData.length - 4, noIterations.length);
  }

  @Test
  void uuidOidArcsPastALong() {
    // `openssl asn1parse -genstr OID:2.25.329800735698586629295641978511506172918`
    byte[] der = HEX.parseHex("06146983f09da7ebcfdee0c7a1a7b2c0948cc8f9d776");
    OidElement oid = new OidElement();
    oid.oid = "2.25.329800735698586629295641978511506172918";
    assertArrayEquals(der, encode(oid));
    OidElement read = new OidElement();
    assertEquals(der.length, read.decode(der, 0));
    assertEquals(oid.oid, read.oid);
  }

  @Test
  void chunkedOctetStringsDecode() {
    byte[] indefinite = HEX.parseHex("2480" + "0402aabb" + "0401cc" + "0000");
    byte[] constructed = HEX.parseHex("2407" + "0402aabb" + "0401cc");
    for (byte[] ber : new byte[][] {indefinite, constructed, HEX.parseHex("0403aabbcc")}) {
      ChunkedBufferDecoder octets = new ChunkedBufferDecoder();
      assertEquals(ber.length, octets.decode(ber, 0));
      assertTrue(octets.complete);
      assertEquals("aabbcc", HEX.formatHex(octets.value));
    }
    // Fed one byte more each time, and streamed to a ChunkOutput.
    ByteArrayOutputStream streamed = new ByteArrayOutputStream();
    ChunkedBufferDecoder fed = new ChunkedBufferDecoder(streamed::write);
    int at = 0;
    for (int n = 1; n <= indefinite.length; n++) {
      at = fed.decode(Arrays.copyOf(indefinite, n), at);
    }
    assertTrue(fed.complete);
    assertEquals(indefinite.length, at);
    assertEquals("aabbcc", HEX.formatHex(streamed.toByteArray()));

    ChunkedBufferDecoder empty = new ChunkedBufferDecoder();
    assertEquals("24800000", HEX.formatHex(encode(empty)));
    ChunkedBufferDecoder back = new ChunkedBufferDecoder();
    assertEquals(4, back.decode(encode(empty), 0));
    assertEquals(0, back.value.length);
    assertTrue(back.complete);
  }

  @Test
  void optionalBytesAreLeftOutWhenEmpty() {
    OptionalBytesField field = new OptionalBytesField();
    ChunkedBufferDecoder octets = new ChunkedBufferDecoder();
    field.value = new byte[0];
    field.encode(octets);
    assertFalse(octets.isPresent());
    field.value = new byte[] {9};
    field.encode(octets);
    assertTrue(octets.isPresent());
    assertEquals("040109", HEX.formatHex(encode(octets)));

    OptionalBytesField read = new OptionalBytesField();
    read.value = new byte[] {1};
    octets.setPresent(false);
    read.decode(octets);
    assertArrayEquals(new byte[] {1}, read.value);
    octets.setPresent(true);
    read.decode(octets);
    assertArrayEquals(new byte[] {9}, read.value);
  }

  @Test
  void longLengthsAndBufferErrors() {
    byte[] content = new byte[300];
    AsnBuffer out = new AsnBuffer();
    out.append(4, content, 0, 300);
    byte[] der = out.toByteArray();
    assertEquals("0482012c", HEX.formatHex(der, 0, 4));
    ChunkedBufferDecoder octets = new ChunkedBufferDecoder();
    assertEquals(0, octets.decode(part(der, 0, 3), 0)); // header not all there yet
    assertFalse(octets.complete);
    assertEquals(304, octets.decode(der, 0));
    assertEquals(300, octets.value.length);

    AsnBuffer twoElements = new AsnBuffer(HEX.parseHex("020101" + "0500"));
    new HeaderCodec().readFrom(twoElements);
    DecodeException e = assertThrows(DecodeException.class, twoElements::finish);
    assertEquals(207, e.getCode());
    assertThrows(DecodeException.class, () -> new HeaderCodec().readFrom(new AsnBuffer(HEX.parseHex("0202"))));
  }
}
