package ZalroRio;

class SimpleCodec extends CodecBase
{
}
