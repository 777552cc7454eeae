/*
 * Encodes a set of algorithm identifiers. writeTo encodes every item into a scratch buffer, fails
 * with code 222 on an item of any other type, wraps the result in the set tag and appends it.
 * newElement supplies the item type.
 */
package ZalroRio;

class DigestAlgorithmIdentifiers extends AsnSet
{
	public DigestAlgorithmIdentifiers()
	{
		// ASN.1 SET tag (constructed)
		tag = 49;
	}

	@Override
	public void writeTo(AsnBuffer block) throws DecodeException
	{
		AsnBuffer columns = new AsnBuffer();

		for (int i = 0; i < items.size(); i++)
		{
			if (!(items.get(i) instanceof AlgorithmIdentifierElement))
			{
				throw new DecodeException(222, "Type validation error in DigestAlgorithmIdentifiers.");
			}
			((AlgorithmIdentifierElement)items.get(i)).writeTo(columns);
		}

		columns.wrap(tag);
		block.write(columns.toByteArray());
	}

	@Override
	protected BaseCodec newElement()
	{
		return new AlgorithmIdentifierElement();
	}
}
