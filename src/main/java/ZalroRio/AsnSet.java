package ZalroRio;

import java.util.ArrayList;
import java.util.List;

/**
 * A SET OF (or SEQUENCE OF) element: its items, each decoded as the element newElement() makes.
 */
abstract class AsnSet extends BaseCodec {
  List<BaseCodec> items = new ArrayList<>();

  /** A new, empty item to decode into. */
  protected abstract BaseCodec newElement();

  @Override
  protected int decodeContent(byte[] data, int offset) {
    if (chunked) {
      return super.decodeContent(data, offset);
    }
    int end = offset + contentLength;
    if (end > data.length) {
      return offset;
    }
    items.clear();
    while (offset < end) {
      BaseCodec item = newElement();
      offset = item.decode(data, offset);
      if (!item.complete || offset > end) {
        throw new DecodeException(208, "SET OF item runs past the end at " + end);
      }
      items.add(item);
    }
    return finishDecode(data, offset);
  }
}
