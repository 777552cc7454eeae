package ZalroRio;

/**
 * RC4 keystream generator.
 *
 * initKey sets up the S-box from the key; crypt replaces the bytes of the
 * given buffer with keystream bytes, keeping the state between calls.
 */
public class Rc4Cipher extends CipherBase
{
	private int[] sbox = new int[256];
	private int[] state = new int[2];


	public Rc4Cipher()
	{
		state[0] = state[1] = 0;
	}


	public void initKey(byte[] key)
	{
		state[0] = state[1] = 0;

		// A null or empty key only resets the counters; the S-box keeps its previous contents.
		if (key == null || key.length == 0)
		{
			return;
		}
		for (int i = 0; i < 256; i++)
		{
			sbox[i] = i;
		}
		int i = 0, j = 0;
		for (int kpos = 0; i < 256; i++)
		{
			j = j + sbox[i] + (key[kpos++ % key.length]) & 0xFF;
			int tmp = sbox[i];
			sbox[i] = sbox[j];
			sbox[j] = tmp;
		}
	}


	public int[] getState()
	{
		return sbox;
	}


	public void process(byte[] buf)
	{
		crypt(buf);
	}


	@Override
	public void crypt(byte[] buf)
	{
		if (buf == null || buf.length <= 0){
			return;
		}
		int x = state[0];
		int y = state[1];
		int pos = 0;

		for (int i = 0; i < buf.length; i++)
		{  	
			x=x+1 & 0xFF;
			int tmpA = sbox[x];
			y=y+tmpA & 0xFF;
			sbox[x]=sbox[y];
			sbox[y]=tmpA;
			// Each byte is replaced by the next keystream byte; x and y are saved so the next call
			// continues the same stream.
			buf[i] = (byte)(sbox[sbox[x]+sbox[y] & 0xFF]&0xFF);
		}
		state[0] = x;
		state[1] = y;
	}
}
