/*
 * Wraps a stateful compressor and decompressor so byte chunks can be compressed and decompressed
 * one at a time while both streams keep their state across calls. The compressor is created on the
 * first compress call and writes into a reused byte buffer that is emptied after each call, so
 * each result holds only that call's output. The decompressor is created on the first setInput
 * call over an appendable input, and later inputs are appended to the same stream. Because state
 * carries over, chunks must be decompressed in the order they were compressed, by one instance.
 */
package ZalroRio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class CompressionCodec
{
    private ByteArrayOutputStream compressedOutput;
    private AppendableInputStream decompressInput;
    private CompressingOutputStream compressor;
    private DecompressingInputStream decompressor;
    private int bufferSize;

    public CompressionCodec()
    {
        this.compressedOutput = null;
        this.decompressInput = null;
        this.compressor = null;
        this.decompressor = null;
        // Buffer size handed to the compressor; it is read only when the compressor is created, so
        // setBufferSize affects nothing after the first compress call.
        this.bufferSize = 4;
    }

    public byte[] compress(byte[] input) throws CompressionException
    {
        return this.compress(input, 0, input.length);
    }

    public byte[] compress(byte[] input, int offset, int length) throws CompressionException
    {
        try
        {
            if (this.compressedOutput == null)
            {
                this.compressedOutput = new ByteArrayOutputStream();
                this.compressor = new CompressingOutputStream(this.compressedOutput);
                this.compressor.setSyncFlush(true);
                this.compressor.setRawMode(true);
                this.compressor.setBufferSize(this.bufferSize);
            }

            this.compressor.write(input, offset, length);
            // With sync flush set, flushing pushes all input written so far into the output
            // buffer, so this chunk's data is complete in the returned bytes.
            this.compressor.flush();
            
            byte[] result = this.compressedOutput.toByteArray();
            // Reset so the next call returns only its own output.
            this.compressedOutput.reset();
            return result;
        }
        catch (IOException exception)
        {
            throw new CompressionException(exception);
        }
    }

    public byte[] decompress(byte[] input, int offset, int length) throws CompressionException
    {
        this.setInput(input, offset, length);

        byte[] buffer = new byte[2000];
        ByteArrayOutputStream decompressedBytes = new ByteArrayOutputStream();
        int count = 0;
        
        // Reads in 2000-byte pieces and stops on the first read returning zero or less.
        while ((count = this.readDecompressed(buffer, 0, buffer.length)) > 0)
        {
            decompressedBytes.write(buffer, 0, count);
        }
        return decompressedBytes.toByteArray();
    }

	public void setInput(byte[] input, int offset, int length)
    {
        try
        {
            if (this.decompressInput == null)
            {
                this.decompressInput = new AppendableInputStream(ByteArrays.copyRange(input, offset, length));
                this.decompressor = new DecompressingInputStream(this.decompressInput);
                this.decompressor.setRawMode(true);
                this.decompressor.setStreaming(true);
            }
            else
                this.decompressInput.append(input, offset, length);
        }
        catch (IOException exception)
        {
            throw new CompressionException(exception);
        }
    }

    /**
     * setInput must have been called first, since the decompressor is created there.
     */
    public int readDecompressed(byte[] buffer, int offset, int length)
    {
        try
        {
            return this.decompressor.read(buffer, offset, length);
        }
        catch (IOException exception)
        {
            throw new CompressionException(exception);
        }
    }

    public void close()
    {
        try
        {
            if (this.compressor != null)
                this.compressor.close();
            if (this.decompressor != null)
                this.decompressor.close();
        }
        catch (IOException exception)
        {
            throw new CompressionException(exception);
        }
    }

    public void setBufferSize(int bufferSize)
    {
        this.bufferSize = bufferSize;
    }
}
