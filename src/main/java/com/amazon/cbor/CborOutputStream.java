/*
 * Encodes values as CBOR bytes and writes them to a caller's stream, optionally through a
 * BufferedOutputStream. Scalar writers, headers and tags all end in writeType, which packs a major
 * type and an argument into the shortest head, or in writeType64, which always uses the 9-byte
 * form. Containers are written as a header followed by caller-written items, and indefinite
 * streams must end with writeStreamBreak. Bytes may sit in the buffer until flush or close.
 */
package com.amazon.cbor;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Collection;

/**
 * Output stream that writes data in CBOR format
 */
public class CborOutputStream extends OutputStream {

	private final static int DEFAULT_BUFFER_SIZE = 8192;

	/**
	 * Target of every write; it is the buffered wrapper when one was added, so flush is needed
	 * before the inner stream holds all bytes.
	 */
	private final OutputStream mOut;

	/**
	 * The caller's own stream, kept unwrapped so that getBytesForTest can read it.
	 */
	private final OutputStream mInnerOut;

	public CborOutputStream() {
		this(new ByteArrayOutputStream(), 0);
	}

	public CborOutputStream(OutputStream output) {
		this(output, DEFAULT_BUFFER_SIZE);
	}

	@Deprecated
	public CborOutputStream(OutputStream output, int buffSize) {
		mInnerOut = output;
		// A size of zero or below, or a stream that is already buffered, is used as given; the
		// no-argument constructor passes 0 and so writes straight into its ByteArrayOutputStream.
		if (buffSize > 0 && !(output instanceof BufferedOutputStream)) {
			output = new BufferedOutputStream(output, buffSize);
		}
		mOut = output;
	}

	@Override
	public void flush() throws IOException {
		mOut.flush();
	}

	@Override
	public void write(int b) throws IOException {
		mOut.write(b);
	}

	@Override
	public void write(byte[] bytes) throws IOException {
		write(bytes, 0, bytes.length);
	}

	@Override
	public void write(byte[] bytes, int offset, int length) throws IOException {
		mOut.write(bytes, offset, length);
	}
	
	public void writeString(String s) throws IOException {
		byte[] bytes = Encoder.encodeUtf8(s);
		// The length in the head is the encoded byte count, not the number of chars.
		writeType(0x60, bytes.length);
		mOut.write(bytes);
	}
	
	public void writeString(byte[] utf8Bytes) throws IOException {
		writeType(0x60, utf8Bytes.length);
		write(utf8Bytes, 0, utf8Bytes.length);
	}
	
	public void writeBinary(ByteBuffer buff) throws IOException {
		writeType(0x40, buff.remaining());
		writeRawBinary(buff);
	}
	
	public void writeBytes(byte[] bytes) throws IOException {
		writeBytes(bytes, 0, bytes.length);
	}
	
	public void writeBytes(byte[] bytes, int offset, int length) throws IOException {
		writeType(0x40, length);
		write(bytes, offset, length);
	}
	
	/**
	 * Both branches leave the buffer's position as it was, so the caller can reuse it; the second
	 * copies the remaining bytes out and restores the position with mark and reset.
	 */
	public void writeRawBinary(ByteBuffer buff) throws IOException {
		if (buff.hasArray()) {
			mOut.write(buff.array(), buff.position() + buff.arrayOffset(), buff.remaining());
		} else {
			buff.mark();
			
			byte[] bytes = new byte[buff.remaining()];
			buff.get(bytes, 0, bytes.length);
			
			buff.reset();
			
			write(bytes, 0, bytes.length);
		}
	}
	
	public void writeBoolean(boolean b) throws IOException {
		mOut.write(b ? 0xf5 : 0xf4);
	}
	
	public void writeNull() throws IOException {
		mOut.write(0xf6);
	}

	public void writeLong(long v) throws IOException {
		// all ones for negative values, zero otherwise
		long signum = v >> 63;
		// Negative values get major type 1 (0x20) and argument -1-v, so -5 gives signum -1,
		// argument 4 and the single byte 0x24.
		writeType(0 | ((int) signum & 0x20), v ^ signum); // exclusive or flips bits for negative numbers
	}
	
	public void writeFloat(float f) throws IOException {
		int value = Float.floatToRawIntBits(f);
		
		mOut.write(0xfa);
		// write(int) keeps only the low 8 bits, so these four calls emit the float bits in
		// big-endian order after the 0xfa head.
		mOut.write(value >> 24);
		mOut.write(value >> 16);
		mOut.write(value >> 8);
		mOut.write(value);
	}
	
	public void writeDouble(double d) throws IOException {
		writeType64(0xfb, Double.doubleToRawLongBits(d));
	}
		
	public void writeInt(int i) throws IOException {
		writeLong(i);
	}

	public void writeBigInteger(BigInteger bi) throws IOException {
		// Maps signum -1 to -1 (all ones) and both 0 and 1 to 0, giving the same mask writeLong
		// builds.
		int signum = bi.signum() >> 1;

		int bits = bi.bitLength();
		
		if (bits < 64) {
			writeLong(bi.longValue());
		} else if (bits == 64) {
			// A bit length of exactly 64 still fits the 8-byte argument; longValue holds the low
			// 64 bits, the XOR turns a negative into -1-bi, and the head becomes 0x1b or 0x3b.
			writeType64(0x1b | (signum & 0x20), bi.longValue() ^ signum);
		} else {
			doWriteBigInteger(bi, signum);
		}
	}
	
	void doWriteBigInteger(BigInteger bi) throws IOException {
		doWriteBigInteger(bi, bi.signum() >> 1);
	}

	/**
	 * Emits tag 2 (0xc2) or tag 3 (0xc3) from the sign mask, then the two's-complement bytes as a
	 * byte string, inverted for negatives so that they hold -1-bi.
	 */
	private void doWriteBigInteger(BigInteger bi, int signum) throws IOException {
		byte[] bytes = bi.toByteArray();

		// TAG
		mOut.write(0xc2 | (signum & 1));
		
		writeType(0x40, bytes.length);
		
		// flip bits for negative values
		if (bi.signum() < 0) {
			Encoder.flipCopy(bytes, 0, bytes, 0, bytes.length);
		}
		
		mOut.write(bytes);
	}
	
	/**
	 * Writes tag 4 with the array [-scale, unscaled]; 1.25 has scale 2 and unscaled value 125,
	 * giving c4 82 21 18 7d.
	 */
	public void writeBigDecimal(BigDecimal bd) throws IOException {
		// TAG_DECIMAL
		mOut.write(0xc4);
		
		writeArrayHeader(2);
		writeInt(-bd.scale());
		writeBigInteger(bd.unscaledValue());
	}
	
	public void writeNumber(String number) throws IOException {
		if (Encoder.isDecimal(number)) {
			writeBigDecimal(new BigDecimal(number));
		} else if (number.length() > 18) {
			writeBigInteger(new BigInteger(number));
		} else {
			writeLong(Long.parseLong(number));
		}
	}
	
	/**
	 * Each element goes through writeObject, so an unsupported element throws after the header and
	 * the earlier elements are already written.
	 */
	public void writeCollection(Collection<?> col) throws IOException {
		writeArrayHeader(col.size());
		for (Object obj : col) {
			writeObject(obj);
		}
	}

	private void writeObject(Object obj) throws IOException {
		if (obj == null) {
			writeNull();
		} else if (obj instanceof byte[]) {
			writeBytes((byte[]) obj);
		} else if (obj instanceof String) {
			writeString((String) obj);
		} else if (obj instanceof Integer) {
			writeInt(((Integer) obj).intValue());
		} else if (obj instanceof Long) {
			writeLong((Long) obj);
		} else if (obj instanceof Double) {
			writeDouble((Double) obj);
		} else if (obj instanceof Float) {
			writeFloat((Float) obj);
		} else if (obj instanceof BigDecimal) {
			writeBigDecimal((BigDecimal) obj);
		} else if (obj instanceof BigInteger) {
			writeBigInteger((BigInteger) obj);
		} else if (obj instanceof Boolean) {
			writeBoolean((Boolean) obj);
		} else if (obj instanceof ByteBuffer) {
			writeBinary((ByteBuffer) obj);
		} else {
			throw new IllegalArgumentException("unsupported object: " + obj);
		}
	}

	public void writeArrayHeader(int numElems) throws IOException {
		writeType(0x80, numElems);
	}

	public void writeMapHeader(int numPairs) throws IOException {
		writeType(0xa0, numPairs);
	}
	
	/**
	 * These four headers open indefinite-length items; the caller writes chunks or items and then
	 * calls writeStreamBreak.
	 */
	public void writeStringStreamHeader() throws IOException {
		write(0x7f);
	}
	
	public void writeBytesStreamHeader() throws IOException {
		write(0x5f);
	}
	
	public void writeArrayStreamHeader() throws IOException {
		write(0x9f);
	}

	public void writeMapStreamHeader() throws IOException {
		write(0xbf);
	}

	public void writeStreamBreak() throws IOException {
		write(0xff);
	}

	public void writeTag(long tagType) throws IOException {
		// A negative long is written as an unsigned 64-bit tag number in the full 0xdb form.
		if (tagType >= 0L) {
			writeType(0xc0, tagType);
		} else {
			writeType64(0xdb, tagType);
		}
	}

	/**
	 * Chooses the shortest head: 500 with major type 0 gives 0x19 0x01 0xf4, while
	 * writeArrayHeader(3) gives the single byte 0x83.
	 */
	protected void writeType(int majorType, long value) throws IOException {
		if (value < 24L) {
			mOut.write((byte) (majorType | value));
		} else if (value < 0x100L) {
			mOut.write(majorType + 24);
			mOut.write((byte) value);
		} else if (Math.abs(value) < 0x10000L) {
			mOut.write(majorType + 25);
			mOut.write((byte) (value >> 8));
			mOut.write((byte) value);
		} else if (Math.abs(value) < 0x100000000L) {
			mOut.write(majorType + 26);
			mOut.write((byte) (value >> 24));
			mOut.write((byte) (value >> 16));
			mOut.write((byte) (value >> 8));
			mOut.write((byte) value);
		} else {
			mOut.write(majorType + 27);

			mOut.write((byte) (value >> 56));
			mOut.write((byte) (value >> 48));
			mOut.write((byte) (value >> 40));
			mOut.write((byte) (value >> 32));

			mOut.write((byte) (value >> 24));
			mOut.write((byte) (value >> 16));
			mOut.write((byte) (value >> 8));
			mOut.write((byte) value);
		}
	}
	
	/**
	 * Always writes the 8-byte argument whatever its size, which writeDouble needs so that it
	 * emits the raw double bits.
	 */
	protected void writeType64(int type, long value) throws IOException {
		mOut.write(type);
		
		mOut.write((byte) (value >> 56));
		mOut.write((byte) (value >> 48));
		mOut.write((byte) (value >> 40));
		mOut.write((byte) (value >> 32));

		mOut.write((byte) (value >> 24));
		mOut.write((byte) (value >> 16));
		mOut.write((byte) (value >> 8));
		mOut.write((byte) value);
	}
	
	protected OutputStream getWrappedOutput() {
		return mInnerOut;
	}

	@Override
	public void close() throws IOException {
		flush();
		// Closing mOut also closes the wrapped caller stream through BufferedOutputStream.
		mOut.close();
	}

	/**
	 * Only works when the wrapped stream is a ByteArrayOutputStream, as with the no-argument
	 * constructor; it flushes first, returns the bytes and clears the stream for the next call.
	 */
	public byte[] getBytesForTest() throws IOException {
		flush();
		ByteArrayOutputStream baout = (ByteArrayOutputStream) getWrappedOutput();
		byte[] bytes = baout.toByteArray();
		baout.reset();
		return bytes;
	}
}
