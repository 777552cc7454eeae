package ZalroRio;

/**
 * An INTEGER element (tag 2): the version at the head of a SignerInfo or a TBSCertificate,
 * a serial number. Its content octets are the two's-complement big-endian value
 * (BigInteger.toByteArray / new BigInteger(value)). Also the callers' RecordHeader, FrameHeader
 * and ChecksumFilter.
 */
class HeaderCodec extends BaseCodec {
  public HeaderCodec() {
    tag = 2;
  }
}
