package ZalroRio;

class InflatingReader extends StreamDecoder
{
	private DecompressReader reader = null;
	private InflateOptions options = null;
	private InflaterSource inflater = null;

	protected final static int STATE_READY = 1;
	protected final static int STATE_DONE = 14;

	public InflatingReader()
	{
	}

	@Override
	protected boolean decodeChunk()
	{
		try
		{
		 //     0 = New state.
		 //     1 = Ready to process.
		 //     7 = Read complete.
		 //    14 = Finishing.

			switch(state)
	 		{
				// Waits for at least one input byte before building the decompressor, which reads
				// the options set earlier. Then it falls through into STATE_READY.
				case 0:
				   // Create decompressor.

	   			if(input.available() < 1) return false;
					inflater = new InflaterSource(input, options);
					reader = new DecompressReader(this.inflater);
					reader.open();

					// And fall through to decoding and copying.
					state = STATE_READY;

				// Returns false when the output fills first, and true once the inflated data ends.
				case STATE_READY:
	 				// Copy inflated data to output buffer.
					while(output.remaining() > 0)
					{
						int bytesRead = reader.read();
						if(bytesRead == -1)
						{
							state = 7;
							return true;
						}

						output.add(bytesRead);
					}

					return false;

				case 7:
					return false;

				// After finish(), reports completion once and then stays in state 7.
				case STATE_DONE:
					state = 7;
					return true;
				default:
   	   			throw new ErrorCodeException(199, "End of case statement!");
			}

		}
		catch (ErrorCodeException e)
		{
			// Code 130 is not treated as a failure.
			if(e.getCode() == 130)
			{
				return false;
			}

			// Otherwise this is an actual error.
			throw e;
		}
		catch(Exception e)
		{
			// Any other failure becomes code 104, and the cause's message is not kept.
			throw new ErrorCodeException(104, "Error decoding compressed data.");
		}
	}

	@Override
	public void finish()
	{
		state = STATE_DONE;
	}

	public void setOptions(InflateOptions newOptions)
	{
		options = newOptions;
	}
}
