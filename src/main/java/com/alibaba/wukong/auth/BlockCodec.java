package com.alibaba.wukong.auth;

public abstract class BlockCodec {
    /**
     * Buffer used to store intermediate results.
     */
    protected byte[] buffer;

    /**
     * Position where the next output byte is written into the buffer.
     */
    protected int pos;

    /**
     * Position where to read data from the buffer. See {@link #pos}.
     */
    private int readPos;

    /**
     * At EOF ? Once at the end of the decoder data, then we don't query the caller any further since he has nothing more
     * to give. In other words, EOF of the stream is reached.
     */
    protected boolean eof;

    protected int totalRead;

    protected int totalWritten;

    /**
     * Line length for chunked output, rounded down to a multiple of the encoded block size; 0 disables chunking.
     */
    protected final int lineLength;

    /**
     * Used to calculate the number of bytes produced by encoding.
     */
    private final int unencodedBlockSize;

    /**
     * Used to calculate the number of bytes produced by encoding.
     */
    private final int encodedBlockSize;

    /**
     * Byte used to pad output.
     */
    protected final byte pad = '=';

    /**
     * Length of the separator inserted between chunks.
     */
    private final int chunkSeparatorLength;

    protected BlockCodec(int unencodedBlockSize, int encodedBlockSize, int lineLength, int chunkSeparatorLength) {
        this.unencodedBlockSize = unencodedBlockSize;
        this.encodedBlockSize = encodedBlockSize;
        this.lineLength = lineLength > 0 && chunkSeparatorLength > 0 ? (lineLength / encodedBlockSize * encodedBlockSize)
                : 0;
        this.chunkSeparatorLength = chunkSeparatorLength;
    }

    /**
     * Returns how many bytes are immediately available in the current buffer.
     * 
     * @return pos - readPos
     */
    int available() {
        return buffer != null ? pos - readPos : 0;
    }

    /**
     * Returns the initial buffer size.
     * 
     * @return 8192
     */
    protected int getDefaultBufferSize() {
        return 8192;
    }

    /**
     * Creates the buffer, or doubles its size if it already exists.
     */
    private void growBuffer() {
        if (buffer == null) {
            buffer = new byte[getDefaultBufferSize()];
            pos = 0;
            readPos = 0;
        } else {
            byte b[] = new byte[buffer.length * 2];
            System.arraycopy(buffer, 0, b, 0, buffer.length);
            buffer = b;
        }
    }

    protected void ensureBufferSize(int size) {
        if ((buffer == null) || (buffer.length < pos + size)) {
            growBuffer();
        }
    }

    /**
     * <p>
     * This methods copies all data that is available in the current buffer, starting from the readPos and up to the
     * write position (pos). If b has a size that is smaller than pos-readPos, then only that many bytes are copied.
     * After this copy-operation, the readPos is incremented accordingly.
     * <p>
     * If this attempt is made with an empty buffer, then either 0 or EOF is returned, depending on the eof-flag.
     * <p>
     * Note: The buffer is only created when growBuffer() is invoked via a call to ensureBufferSize(). Before that, the
     * buffer is null and this method copies NO data at all!
     * 
     * @param b
     *            byte[] array to extract the buffered data into.
     * @param bPos
     *            position in byte[] array to start extraction at.
     * @param bAvail
     *            amount of bytes we're allowed to extract. We may extract fewer (if fewer are available).
     * @return The number of bytes successfully extracted into the provided byte[] array.
     */
    int readResults(byte[] b, int bPos, int bAvail) {
        if (buffer != null) {
            int len = Math.min(available(), bAvail);
            System.arraycopy(buffer, readPos, b, bPos, len);
            readPos += len;
            if (readPos >= pos) {
                buffer = null; // so the next call returns 0 or -1
            }
            return len;
        }
        return eof ? -1 : 0;
    }

    /**
     * <p>
     * Resets the codec state to start fresh.
     * <p>
     */
    private void reset() {
        buffer = null;
        pos = 0;
        readPos = 0;
        totalRead = 0;
        totalWritten = 0;
        eof = false;
    }

    /**
     * Decodes the given byte array. Returns the input itself when it is null or empty.
     * 
     * @param pArray
     *            bytes to decode
     * @return the decoded bytes
     */

    public byte[] decode(byte[] pArray) {
        reset();
        if (pArray == null || pArray.length == 0) {
            return pArray;
        }
        decodeBytes(pArray, 0, pArray.length);
        decodeBytes(pArray, 0, -1); // Notify decoder of EOF.
        byte[] result = new byte[pos];
        readResults(result, 0, result.length);
        return result;
    }

    /**
     * Encodes the given byte array. Returns the input itself when it is null or empty.
     * 
     * @param pArray
     *            bytes to encode
     * @return the encoded bytes
     */
    public byte[] encode(byte[] pArray) {
        reset();
        if (pArray == null || pArray.length == 0) {
            return pArray;
        }
        encodeBytes(pArray, 0, pArray.length);
        encodeBytes(pArray, 0, -1); // Notify encoder of EOF.
        byte[] buf = new byte[pos - readPos];
        readResults(buf, 0, buf.length);
        return buf;
    }

    /**
     * Returns true if the array contains a pad byte or a byte from the alphabet.
     * 
     * @param arrayOctet
     *            Array of bytes to be checked.
     * @return true if any byte is the pad or in the alphabet.
     */
    protected boolean containsAlphabetOrPad(byte[] arrayOctet) {
        if (arrayOctet == null) {
            return false;
        }
        for (byte element : arrayOctet) {
            if (pad == element || isInAlphabet(element)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calculates the amount of space needed to encode the supplied array.
     * 
     * @param pArray
     *            byte[] array which will later be encoded
     * @return amount of space needed to encoded the supplied array. Returns a long since a max-len array will require >
     *         Integer.MAX_VALUE
     */
    public long getEncodedLength(byte[] pArray) {
        // Calculate non-chunked size - rounded up to allow for padding
        // cast to long is needed to avoid possibility of overflow
        long len = (long) ((pArray.length + unencodedBlockSize - 1) / unencodedBlockSize) * encodedBlockSize;
        if (lineLength > 0) { // We're using chunking
            // Round up to nearest multiple
            len += ((len + lineLength - 1) / lineLength) * chunkSeparatorLength;
        }
        return len;
    }

    /**
     * Returns whether or not the <code>octet</code> is in the current alphabet.
     * 
     * @param octet
     *            The value to test
     * 
     * @return <code>true</code> if the value is defined in the current alphabet, <code>false</code> otherwise.
     */
    protected abstract boolean isInAlphabet(byte octet);

    abstract void encodeBytes(byte[] input, int inputOffset, int inputLength);

    abstract void decodeBytes(byte[] input, int inputOffset, int inputLength);
}
