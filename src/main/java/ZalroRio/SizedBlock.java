package ZalroRio;

/**
* Element that wraps an inner element under its own tag.
*/
class SizedBlock extends Asn1Element
{
    Asn1Element inner = null;
    public SizedBlock()
    {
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
    public void encode(Asn1Writer cb) throws Asn1Exception
    {
        Asn1Writer inner = new Asn1Writer();
        this.inner.encode(inner);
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
    public int decode(byte[] frag, int idx) throws Asn1Exception
    {
        if(this.complete)
            return idx;

        idx = super.decode(frag, idx);

        if(this.inner==null)
            this.inner = new Asn1Element();

        idx = this.inner.decode(frag, idx);

        if(this.inner.complete)
            return finishDecode(frag, idx); //finish this block once the inner element is complete

        return idx;
    }

    public int decodeWith(byte[] frag, int idx, Asn1Element inner) throws Asn1Exception
    {
        idx = super.decode(frag, idx);

        if(this.inner==null)
            this.inner = inner;

        idx = this.inner.decode(frag, idx);

        if(this.inner.complete)
            return finishDecode(frag, idx); //finish this block once the inner element is complete

        return idx;
    }
}
