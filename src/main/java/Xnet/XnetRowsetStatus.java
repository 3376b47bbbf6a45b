/*
 * Holds a rowset status record. receiveData reads a fixed header of lengths, codes and CCSID from
 * a stream, followed by a message of messageLength chars. getConvertedString turns the message
 * into text with decodeEbcdic, and dumpData and getEntireMessage show both the raw and the decoded
 * forms. The setters let a record be built by hand; setMessageLength must come before setMessage
 * because it allocates the message buffer.
 */
package Xnet;

import java.io.InputStream;

public class XnetRowsetStatus extends XnetCommon {

	private int statusLength;

	/**
	 * Eyecatcher, stored as the string getString decodes from eight bytes.
	 */
	private String eye;

	private char version;

	private char revision;

	private short headerLength;

	private short CCSID;

	private short reserved;

	private int errorCode;

	private int reasonCode;

	private short messageLength;

	private char[] message;

	public static int STANDARD_LENGTH = 30;

	public XnetRowsetStatus() {
		super();
	}

	public void dumpData() {
		System.out.println("statusLength:" + statusLength);

		System.out.println("eye:" + eye);

		System.out.println("version:" + version);

		System.out.println("revision:" + revision);

		System.out.println("header length:" + headerLength);

		System.out.println("CCSID:" + CCSID);

		System.out.println("reserved:" + reserved);

		System.out.println("Errorcode:" + errorCode);

		System.out.println("reasonCode:" + reasonCode);

		System.out.println("messageLnegth:" + messageLength);

		System.out.print("Message:");

		for (int i = 0; i < message.length; i++) {
			System.out.print(message[i]);
		}

		System.out.println();

		byte[] tempS = new byte[message.length];
		copyBytes(message, 0, tempS, 0, true);

		try {
			System.out.println(decodeEbcdic(tempS));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public int getErrorCode() {
		return errorCode;
	}

	public char[] getMessage() {
		return message;
	}

	public int getMessageLength() {
		return messageLength;
	}

	public int getReasonCode() {
		return reasonCode;
	}

	public int getStatusLength() {
		return this.statusLength;
	}

	@Override
	public void receiveData() throws Exception {
		throw new UnsupportedOperationException();

	}

	public void receiveData(InputStream in) throws Exception {
		readChars(in, tempInt);
		statusLength = getInt(tempInt);

		// This local buffer shadows the field; only its decoded string is kept in the field.
		byte[] eye = new byte[8];
		readChars(in, eye);
		this.eye = getString(eye);
		eye = null;

		this.version = (char) in.read();
		this.revision = (char) in.read();

		readChars(in, tempShort);
		this.headerLength = getShort(tempShort);

		readChars(in, tempShort);
		this.CCSID = getShort(tempShort);

		readChars(in, tempShort);
		this.reserved = getShort(tempShort);

		readChars(in, tempInt);
		this.errorCode = getInt(tempInt);

		readChars(in, tempInt);
		this.reasonCode = getInt(tempInt);

		readChars(in, tempShort);
		this.messageLength = getShort(tempShort);

		reset();

		// Checked before allocation, so a negative length from the stream ends the read instead of
		// reaching the array size.
		if (this.messageLength < 0) {
			throw new Exception("RowsetStatus:receiveData()::Invalid message length:" + this.messageLength);
		}

		message = new char[this.messageLength];

		readChars(in, message);

	}

	@Override
	public void sendData() throws Exception {
		throw new UnsupportedOperationException();

	}

	public void setCCSID(short ccsid) {
		this.CCSID = ccsid;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setEyecatcher(String eye) {
		this.eye = eye;
	}

	public void setHeaderLength(short headerLength) {
		this.headerLength = headerLength;
	}

	/**
	 * Needs setMessageLength first: it copies exactly messageLength entries, so data must be at
	 * least that long, and a length below 1 throws NullPointerException.
	 */
	public void setMessage(byte[] data) {
		if (this.messageLength < 1) {
			throw new NullPointerException();
		}

		for (int i = 0; i < messageLength; i++) {
			message[i] = (char) unsignedToBytes(data[i]);
		}

	}

	public void setMessage(char[] data) {
		if (this.messageLength < 1) {
			throw new NullPointerException();
		}

		for (int i = 0; i < messageLength; i++) {
			message[i] = data[i];
		}

	}

	public void setMessageLength(short messageLength) {
		this.messageLength = messageLength;
		// Reallocates the buffer, discarding any message already set.
		this.message = new char[this.messageLength];
	}

	public void setReasonCode(int reasonCode) {
		this.reasonCode = reasonCode;
	}

	public void setReserved(short reserved) {
		this.reserved = reserved;
	}

	public void setRevision(char rev) {
		this.revision = rev;
	}

	public void setStatusLength(int statusLength) {
		this.statusLength = statusLength;
	}

	public void setVersion(char ver) {
		this.version = ver;
	}

	public String getConvertedString() {
		byte[] tempS = new byte[message.length];
		// Each char is narrowed to a byte before EBCDIC decoding; a decode failure is printed and
		// null is returned.
		copyBytes(message, 0, tempS, 0, true);

		try {
			return decodeEbcdic(tempS);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getEntireMessage() {
		String returnValue = "";

		for (int i = 0; i < message.length; i++) {
			returnValue = returnValue + message[i];
		}

		// Raw chars, a blank line, then the decoded text; if decoding fails, the literal text null
		// is appended.
		returnValue = returnValue + "\r\n\r\n" + this.getConvertedString();

		return returnValue;

	}

}
