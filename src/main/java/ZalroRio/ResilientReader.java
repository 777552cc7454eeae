package ZalroRio;

import java.io.IOException;
import java.io.InputStream;

public class ResilientReader extends BufferedStreamReader
{
	public ResilientReader(InputStream p_inputStream, StreamRequestor p_requestor, int p_bufferSize, int p_maxHeaderSize, boolean p_retry)
	{
		super(p_inputStream, p_requestor, p_bufferSize, p_maxHeaderSize, p_retry);
		p_requestor.setReader(this);
	}
	
	public void fillQuietly()
	{
		try
		{
			fill();
		}
		catch (IOException e)
		{
			// swallow it
		}
	}
}
