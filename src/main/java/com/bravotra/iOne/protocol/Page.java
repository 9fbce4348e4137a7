/*
 * Maps a fixed 32-byte device page with a checksum onto Java fields. The bytes are treated as one
 * little-endian bit stream: bit k is bit k%8 of byte k/8, counted from the least significant end.
 * getBits and setBits move any bit range through transplantBits, and getUnsigned, getLong and
 * putUnsigned turn those ranges into numbers. Subclasses declare fields tagged Unsigned, Float or
 * Text. Construction decodes these fields from the buffer with reflectFromBuffer. getPageData,
 * getFullPageData and writeToStream first encode the fields back with reflectToBuffer and then
 * recompute the checksum in byte 0.
 */
package com.bravotra.iOne.protocol;

import android.util.Log;

import com.bravotra.iOne.sensors.O2;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

public abstract class Page {
	/**
	 * lsbArrayToLong, lsbArrayToInt and intToLsbArray use this order, so the first byte of an
	 * array is the least significant.
	 */
	private static final ByteOrder ENDIANNESS = ByteOrder.LITTLE_ENDIAN;
	public static final int LENGTH = 32;
	/**
	 * END_BITS[k] masks bits 0..k; for example END_BITS[2] = 0x07 keeps the three lowest bits.
	 */
	private static final byte[] END_BITS = { 0x01, 0x03, 0x07, 0x0F, 0x1F, 0x3F, 0x7F, (byte)0xFF }; 
	/**
	 * START_BITS[k] masks bits k..7, the complement of END_BITS[k-1]; START_BITS[0] keeps the
	 * whole byte.
	 */
	private static final byte[] START_BITS = { (byte)0xFF, (byte)~END_BITS[0], (byte)~END_BITS[1], (byte)~END_BITS[2], (byte)~END_BITS[3], (byte)~END_BITS[4], (byte)~END_BITS[5], (byte)~END_BITS[6] };
	/**
	 * END_BITS_REMAIN[k] masks the bits strictly below k, so index 0 keeps nothing.
	 */
	private static final byte[] END_BITS_REMAIN = { 0x00, 0x01, 0x03, 0x07, 0x0F, 0x1F, 0x3F, 0x7F, };
	/**
	 * START_BITS_REMAIN[k] masks the bits strictly above k, so index 7 keeps nothing.
	 */
	private static final byte[] START_BITS_REMAIN = { (byte)~END_BITS_REMAIN[1], (byte)~END_BITS_REMAIN[2], (byte)~END_BITS_REMAIN[3], (byte)~END_BITS_REMAIN[4], (byte)~END_BITS_REMAIN[5], (byte)~END_BITS_REMAIN[6], (byte)~END_BITS_REMAIN[7], 0x00 };

	// Raw page bytes; byte 0 holds the checksum.
	protected ByteBuffer buffer;

	public Page() {
		super();
		this.buffer = ByteBuffer.wrap(new byte[LENGTH]);
		this.buffer.order(ENDIANNESS);
	}

	/**
	 * Copies LENGTH bytes and decodes the annotated fields. Null or shorter input throws
	 * IncompletePageException, and a longer array does not fit the 32-byte buffer, so put throws
	 * BufferOverflowException.
	 */
	public Page(byte[] array) throws IncompletePageException {
		super();
		
		if (array == null || array.length < LENGTH)
			throw new IncompletePageException();
		this.buffer = ByteBuffer.wrap(new byte[LENGTH]);
		this.buffer.order(ENDIANNESS);
		this.buffer.put(array);

		// This runs inside the superclass constructor, before subclass field initializers, so an
		// annotated field with an initializer would have its decoded value overwritten once
		// super() returns.
		reflectFromBuffer();
	}

	public Page(byte[] array, boolean checkChecksum) throws IncompletePageException, WrongChecksumException {
		this(array);

		// The fields are already decoded when this check runs, but a bad page is still rejected
		// with WrongChecksumException.
		if (checkChecksum) {
			int checksum = 0;
			for (int i = 1; i < LENGTH; ++i)
				checksum += this.buffer.get(i);
			// The page is valid when byte 0 plus bytes 1..31 is a multiple of 256; summing signed
			// bytes gives the same low eight bits as summing unsigned ones.
			if (((checksum + this.buffer.get(0)) & 0xFF) != 0)
				throw new WrongChecksumException();
		}
	}
	
	public Page(CommandWithPage infoPage) throws IncompletePageException, WrongChecksumException {
		this(infoPage, true);
	}
		
	public Page(CommandWithPage infoPage, boolean checkChecksum) throws IncompletePageException, WrongChecksumException {
		this(infoPage.getPageData(), checkChecksum);
	}

	public Page(Page other) throws IncompletePageException {
		// The new page puts these bytes into its own array, so the two pages share no storage, and
		// its own class decodes the fields, so a subclass can reread a generic page.
		this(reflectedArray(other));
	}

	// The other page's fields are written to its buffer first, so the copy holds their current values.
	private static byte[] reflectedArray(Page page) {
		page.reflectToBuffer();
		return page.buffer.array();
	}

	public void embedChecksum() {
		int checksum = 0;
		for (int i = 1; i < LENGTH; ++i)
			checksum += this.buffer.get(i);
		// Stores the two's complement of the low byte of the sum of bytes 1..31. A sum ending in
		// 0x10 gives 0xF0, so the total is 0x100 and passes the constructor check; a sum ending in
		// 0x00 gives 0.
		this.buffer.put(0, (byte)((256 - (checksum & 0xFF)) & 0xFF));
	}
	
	/**
	 * Returns to with bits writeStart..writeStart+nbBits-1 replaced by bits
	 * readStart..readStart+nbBits-1 of from, keeping all other bits; both ranges must fit inside
	 * one byte. Example: to=0x00, from=0xB4, readStart=2, writeStart=0, nbBits=3 selects 0xB4 &
	 * 0x1C = 0x14, shifts it to 0x05 and returns 0x05.
	 */
	private static byte transplantBits(byte to, int writeStart, byte from, int readStart, int nbBits) {
		// Without this guard, nbBits 0 would index END_BITS at readStart-1, which is -1 when
		// readStart is 0.
		if (nbBits == 0)
			return to;
		byte lowBits = (byte) (byteToUnsigned(to) & byteToUnsigned(END_BITS_REMAIN[writeStart]));
		byte movedBits = (byte) (byteToUnsigned(from) & byteToUnsigned(START_BITS[readStart]) & byteToUnsigned(END_BITS[readStart + nbBits - 1]));
		movedBits = (byte) (byteToUnsigned(movedBits) >> readStart << writeStart);
		byte highBits = (byte) (byteToUnsigned(to) & byteToUnsigned(START_BITS_REMAIN[(writeStart + nbBits - 1)]));
		// + binds tighter than |, but the moved bits and the kept high bits never overlap, so the
		// sum equals an OR.
		return (byte) (byteToUnsigned(lowBits) | byteToUnsigned(movedBits) + byteToUnsigned(highBits));
	}

	private static int byteToUnsigned(byte b) {
		return b & 0xFF;
	}

	/**
	 * Returns length bits starting at bit offset, packed from bit 0 of the first result byte, with
	 * the unused high bits of the last byte zero. Each loop pass builds one result byte from the
	 * top 8-alignment bits of byte n and the low alignment bits of byte n+1, and the final step
	 * trims or fills the last byte.
	 */
	private byte[] getBits(int offset, int length) {
		byte[] extractedBits = new byte[(length - 1) / 8 + 1];
		int extractedStart = offset / 8;
		int extractedEnd = (offset + length - 1) / 8;
		int alignment = offset % 8;
		int step1 = 8 - alignment;
		int step2 = alignment;
		
		for (int n = extractedStart; n < extractedEnd; ++n) {
			extractedBits[n - extractedStart] = transplantBits((byte) 0, 0, this.buffer.get(n), alignment, step1);
			extractedBits[n - extractedStart] = transplantBits(extractedBits[n - extractedStart], step1, this.buffer.get(n + 1), 0, step2);
		}
		// If the field ends below its start alignment, the loop has already put too many bits in
		// the last result byte, and this clears the extras. Example: offset 22, length 15 gives
		// alignment 6 and end bit 4, so bit 7 of result byte 1 is cleared, leaving 15 bits.
		if (alignment > ( ( offset + length - 1 ) % 8))
			extractedBits[extractedBits.length - 1] = transplantBits(extractedBits[extractedBits.length - 1], step1 + ((offset + length - 1) % 8) + 1, (byte) 0, 0, alignment - ((offset + length - 1) % 8) - 1);
		else
			extractedBits[extractedBits.length - 1] = transplantBits((byte) 0, 0, this.buffer.get(extractedEnd), alignment, ((offset + length - 1) % 8) - alignment + 1);

		return extractedBits;
	}

	private static long lsbArrayToLong(byte array[]) {
		byte[] byteArrayLong = new byte[8];
		for (int i = 0; i < 8; ++i)
			byteArrayLong[i] = i < array.length ? array[i] : 0;
		ByteBuffer byteBuffer = ByteBuffer.wrap(byteArrayLong);
		byteBuffer.order(ENDIANNESS);
		return byteBuffer.getLong();
	}

	private static int lsbArrayToInt(byte array[]) {
		byte[] byteArrayInt = new byte[4];
		for (int i = 0; i < 4; ++i)
			byteArrayInt[i] = i < array.length ? array[i] : 0;
		ByteBuffer byteBuffer = ByteBuffer.wrap(byteArrayInt);
		byteBuffer.order(ENDIANNESS);
		return byteBuffer.getInt();
	}
	
	/**
	 * At most 63 bits are allowed, so the top bit of the long stays clear and the result is never
	 * negative.
	 */
	public long getLong(int offset, int length) {
		if (length > 8 * (Long.SIZE / 8) - 1)
			throw new RuntimeException("Can't fetch more than " + (8 * (Long.SIZE / 8) - 1) + " bits of long data.");
		else
			return lsbArrayToLong(getBits(offset, length));
	}

	/**
	 * At most 31 bits are allowed, so the result is never negative; a caller that needs a signed
	 * 16-bit value casts it to short.
	 */
	public int getUnsigned(int offset, int length) {
		if (length > 8 * (Integer.SIZE / 8) - 1)
			throw new RuntimeException("Can't fetch more than " + (8 * (Integer.SIZE / 8) - 1) + " bits of unsigned data.");
		else
			return lsbArrayToInt(getBits(offset, length));
	}

	/**
	 * Writes the low length bits of the little-endian bytes in to into the buffer from bit offset
	 * and leaves neighbouring bits as they were. Higher value bits are dropped, so 5000 written
	 * into 12 bits stores 904.
	 */
	private void setBits(byte[] to, int offset, int length) {
		int writeStart = offset / 8;
		int writeEnd = (offset + length - 1) / 8;
		// Saved before the loop because the loop's second half overwrites the low alignment bits
		// of the end byte, and some of those bits may lie past the field.
		byte writeEndData = this.buffer.get(writeEnd);
		int alignment = offset % 8;
		int step1 = 8 - alignment;
		int step2 = alignment;
		
		for (int n = writeStart; n < writeEnd; ++n) {
			byte firstHalf = transplantBits(this.buffer.get(n), alignment, to[n - writeStart], 0, step1);
			this.buffer.put(n, firstHalf);
			byte secondHalf = transplantBits(this.buffer.get(n + 1), 0, to[n - writeStart], step1, step2);
			this.buffer.put(n + 1, secondHalf);
		}
		// Restores the bits above the field end from the saved byte. Example: offset 4, length 6
		// ends at bit 1 of byte 1 while the loop wrote bits 0..3 there, so bits 2..4 are copied
		// back.
		if (alignment > ( ( offset + length - 1 ) % 8))
			this.buffer.put(writeEnd, transplantBits(this.buffer.get(writeEnd), ((offset + length - 1) % 8) + 1, writeEndData, ((offset + length - 1) % 8) + 1, alignment - ((offset + length - 1) % 8)));
		else
			this.buffer.put(writeEnd, transplantBits(this.buffer.get(writeEnd), alignment, to[writeEnd - writeStart], 0, ((offset + length - 1) % 8) - alignment + 1)) ;
	}

	private static byte[] intToLsbArray(int i) {
		ByteBuffer dbuf = ByteBuffer.allocate(4);
		dbuf.order(ENDIANNESS);
		dbuf.putInt(i);
		dbuf.position(0);
		byte[] bytes = new byte[4];
		dbuf.get(bytes);
		return bytes;
	}

	/**
	 * A negative value is written as the low length bits of its two's complement.
	 */
	public void putUnsigned(int value, int offset, int length) {
		if (length > 8 * (Integer.SIZE / 8) - 1)
			throw new RuntimeException("Can't set more than " + (8 * (Integer.SIZE / 8) - 1) + " bits of unsigned data.");
		else
			setBits(intToLsbArray(value), offset, length);
	}

	/**
	 * These are inner, non-static classes, so each exception holds a reference to the page that
	 * created it.
	 */
	public class PageException extends Exception {}
	public class IncompletePageException extends PageException {}
	public class WrongChecksumException extends PageException {}

	/**
	 * Copies the buffer as it is, without encoding the fields or refreshing the checksum.
	 */
	public byte[] getPageDataToSaveOnFile(){
		byte[] temp = new byte[LENGTH];
		// Rewinding is required because the array constructor's put leaves the position at the
		// end, where a relative get would underflow.
		buffer.position(0);
		buffer.get(temp);
		return temp;
	}
	public byte[] getPageData() {
		reflectToBuffer();
		embedChecksum();
		byte[] temp = new byte[LENGTH];
		buffer.position(0);
		buffer.get(temp);
		return temp;
	}

	public byte[] getFullPageData() {
		reflectToBuffer();
		embedChecksum();
		// The page number is placed in front, giving LENGTH + 1 bytes.
		byte[] temp = new byte[LENGTH + 1];
		temp[0] = getPageNumber();
		buffer.position(0);
		buffer.get(temp, 1, LENGTH);
		return temp;
	}
	
	protected abstract byte getPageNumber();

	/**
	 * Only fields declared by the concrete class are visited, not those of its superclasses, and
	 * only the first Unsigned, Float or Text annotation on a field counts. An Unsigned field gets
	 * min plus raw*step truncated to int. Text reads stringLength 7-bit characters, so Page2's 16
	 * characters cover bits 8..119, and zero codes are kept as '\0'. Access errors are ignored.
	 */
	private void reflectFromBuffer() {
		for (Field field : this.getClass().getDeclaredFields()) {
			for (Annotation annotation : field.getAnnotations()) {
				if (annotation instanceof Page.Unsigned) {
					field.setAccessible(true);
					Page.Unsigned instance = (Unsigned) annotation;
					try {
						field.setInt(this, instance.min() + (int)((float)this.getUnsigned(instance.offset(), instance.length()) * instance.step()));
					} catch (IllegalAccessException e) {}
					break;
				} 
				else if (annotation instanceof Page.Float) {
					field.setAccessible(true);
					Page.Float instance = (Float) annotation;
					try {
						field.setFloat(this, instance.min() + (float)this.getUnsigned(instance.offset(), instance.length()) * instance.step());
					} catch (IllegalAccessException e) {}
					break;
				} 
				else if (annotation instanceof Page.Text) {
					field.setAccessible(true);
					Page.Text instance = (Text) annotation;
					String text = "";
					for (int n = 0; n < instance.stringLength(); ++n)
						text += (char)this.getUnsigned(instance.offset() + n * 7, 7);
					try {
						field.set(this, text);
					} catch (IllegalAccessException e) {}
					break;
				}
			}
		}
	}

	/**
	 * Inverse of reflectFromBuffer: each number is stored as round((value - min) / step), so a
	 * Float with min -50 and step 0.1 holding 21.5 stores 715. Text writes the low seven bits of
	 * each character, pads with zero codes up to stringLength and drops any extra characters; a
	 * null text field throws NullPointerException.
	 */
	private void reflectToBuffer() {
		Class cls = getClass();
		if(this instanceof O2.Page13){
			Log.d("TAG", "Page13");
		}
		for (Field field : cls.getDeclaredFields()) {
			Annotation[] annotations = field.getAnnotations();
			for (Annotation annotation : annotations) {
				if (annotation instanceof Page.Unsigned) {
					field.setAccessible(true);
					Page.Unsigned instance = (Unsigned) annotation;
					try {
						putUnsigned(Math.round((field.getInt(this) - instance.min()) / instance.step()), instance.offset(), instance.length());
					} catch (IllegalAccessException e) {}
					break;
				} 
				else if (annotation instanceof Page.Float) {
					field.setAccessible(true);
					Page.Float instance = (Float) annotation;
					try {
						putUnsigned(Math.round((field.getFloat(this) - instance.min()) / instance.step()), instance.offset(), instance.length());
					} catch (IllegalAccessException e) {}
					break;
				} 
				else if (annotation instanceof Page.Text) {
					field.setAccessible(true);
					Page.Text instance = (Text) annotation;
					try {
						String textToSave = (String) field.get(this);
						
						for (int n = 0; n < instance.stringLength(); ++n ) {
								putUnsigned(n < textToSave.length() ? (int) textToSave.charAt(n) : 0, instance.offset() + n * 7, 7);
						}
					} catch (IllegalAccessException e) {
						e.printStackTrace();
						
					}
					break;
				} 
			}
		}
	}
	/**
	 * Encodes the fields and the checksum, rewinds the buffer and writes it from position 0. The
	 * channel is not closed, so outputStream stays open.
	 */
	public void writeToStream(OutputStream outputStream) throws IOException {
		this.reflectToBuffer();
		this.embedChecksum();

		WritableByteChannel channel = null;

        channel = Channels.newChannel(outputStream);


		this.buffer.position(0);

		channel.write(this.buffer);

	}

	@Target(ElementType.FIELD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Unsigned {
		int offset();
		int length();
		float step() default 1;
		int min() default 0;
	}
	
	@Target(ElementType.FIELD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Float {
		int offset();
		int length();
		float step() default 1;
		float min() default 0;
	}

	@Target(ElementType.FIELD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Text {
		int offset();
		int stringLength();
	}
}
