/*
 * Holds one name/value parameter as a single concatenated string plus the two lengths needed to
 * split it again. It serialises as the name length, then the value length, then the text, and
 * getLength gives the size that enclosing segments add to their own length.
 */
package Xnet;

import java.io.OutputStream;

public class XnetNameValuePair extends XnetCommon {

	private int nameLength;
	private int valueLength;
	private String data;
	
	public static int STANDARD_LENGTH = 8;
	
	/**
	 * The lengths are stored as given, and getName and getValue split data at nLength, so nLength
	 * must equal the name's length for the split to round-trip.
	 */
	public XnetNameValuePair(int nLength, int vLength, String name, String value) {
		this.nameLength = nLength;
		this.valueLength = vLength;
		this.data = name + value;
	}
	
	public XnetNameValuePair(String name, String value) {
		this.nameLength = name.length();
		this.valueLength = value.length();
		this.data = name + value;
	}
	
	public void dumpData() {
		System.out.println("parameter NVP");
		System.out.println(nameLength + "." + valueLength + "." + data);		
	}
	
	
	public byte[] getBytes() {
		int counter = 0;
		byte[] nvp = new byte[getLength()];
		
		counter = copyBytes(getBytes(nameLength), 0, nvp, counter, false);
		counter = copyBytes(getBytes(valueLength), 0, nvp, counter, false);
		
		char[] cData = new char[this.data.length()];
		writeStringToChar(cData, this.data);
		counter = copyBytes(cData, 0, nvp, counter, false);
		
		cData = null;
		reset();
		return nvp;
	}

	/**
	 * Eight bytes cover the two length fields ahead of the text; name "ab" with value "xyz" gives
	 * 2 + 3 + 8 = 13.
	 */
	public int getLength() { return getNameLength() + getValueLength() + STANDARD_LENGTH; }
	public String getName() { return data.substring(0,nameLength); }
	public int getNameLength() { return nameLength; }
	public String getValue() { return data.substring(nameLength); }
	public int getValueLength() { return valueLength; }
	
	public void receiveData() throws Exception { throw new java.lang.UnsupportedOperationException(); }
	public void sendData() throws Exception { throw new java.lang.UnsupportedOperationException(); }
	
	public void writeStreamAscii(OutputStream out) throws Exception {
		out.write(getBytes());
	}

}
