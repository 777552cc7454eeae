package ZalroRio;

/**
* Element that wraps an inner element under its own tag.
*/
class SizedBlock extends BaseCodec
{
    BaseCodec inner = null;
    public SizedBlock()
    {
        // With no tag given, the block uses tag 160.
        this.tag = 160;
    }
    public SizedBlock(int tag)
    {
        this.tag = tag;
    }

    /**
    * Serialize object.
    */
    @Override
    public void writeTo(AsnBuffer cb) throws DecodeException
    {
        // The inner element is written to its own buffer first, so the whole encoding exists
        // before it is wrapped under this block's tag.
        AsnBuffer inner = new AsnBuffer();
        this.inner.writeTo(inner);
        inner.wrap(this.tag);
        cb.write(inner.toByteArray());
    }

    @Override
    protected int decodeContent(byte[] data, int idx)
    {
        return idx;
    }

    /**
    * Deserialize object.
    */
    @Override
    public int decode(byte[] frag, int idx) throws DecodeException
    {
        // A finished block consumes nothing more and returns the index unchanged.
        if(this.complete)
            return idx;

        idx = super.decode(frag, idx);

        // Decoding may resume over several fragments; the inner element is created only once and
        // then kept.
        if(this.inner==null)
            this.inner = new BaseCodec();

        idx = this.inner.decode(frag, idx);

        if(this.inner.complete)
            return finishDecode(frag, idx); //finish this block once the inner element is complete

        return idx;
    }

    public int decodeWith(byte[] frag, int idx, BaseCodec inner) throws DecodeException
    {
        idx = super.decode(frag, idx);

        // The given inner element is used only if none exists yet; on later calls it is ignored.
        if(this.inner==null)
            this.inner = inner;

        idx = this.inner.decode(frag, idx);

        if(this.inner.complete)
            return finishDecode(frag, idx); //finish this block once the inner element is complete

        return idx;
    }
}
