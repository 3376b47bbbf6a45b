/*
 * Builds a fixed 68-byte query header followed by a list of name/value parameters, and emits it
 * either as one byte array or straight to a stream. Callers set the row window, call
 * setParameterCount to size the parameter array, then fill each slot with addParameter. Each
 * pair's length is added to segmentLength, so it equals header plus parameter bytes. Serialising
 * recomputes the parameter offset, writes the header fields in a fixed order and appends the pairs
 * in index order. The no-argument send and the receive are not supported.
 */
package Xnet;

import java.io.OutputStream;

public class XnetQuerySegment extends XnetCommon {

	/**
	 * Starts at the header size and grows in addParameter, and getSegmentBytes sizes its buffer
	 * from it; calling addParameter twice for one index adds both lengths.
	 */
	private int segmentLength = QUERY_SEGMENT_STANDARD_LENGTH;
	private char[] eye = new char[8];
	private char version = 0x00;
	private char[] slack = new char[3];
	private int offsetToSessionName = 0;
	private int offsetToSessionVersion = 0;
	private int offsetToSessionToken = 0;
	private int startRow = 0;
	private int totalRows = 0;
	private int columnOffset = 0;
	private int columnCount = 0;
	private int parameterOffset= 0;
	private int	parameterCount = 0;
	private int filterOffset= 0;
	private int filterCount = 0;
	private int sortColsOffset= 0;
	private int sortColsCount = 0;

	private XnetNameValuePair[] parameterNVP;	


	public static int QUERY_SEGMENT_STANDARD_LENGTH = 68;

	/**
	 * Zeroes the offset and count fields and fills the eight-character eyecatcher that opens every
	 * serialised header.
	 */
	public XnetQuerySegment() throws Exception{
		parameterOffset = 0;
		filterCount = 0;
		filterOffset = 0;
		sortColsOffset = 0;
		sortColsCount = 0;		
		eye[0] = '{';
		eye[1] = (char) 0xd8;
		eye[2] = (char) 0xe4;
		eye[3] = (char) 0xc5;
		eye[4] = (char) 0xd9;
		eye[5] = (char) 0xe8;
		eye[6] = (char) 0x40;
		eye[7] = (char) 0x40;

	}

	/**
	 * Each copyBytes call returns the position where the next field starts, so the order of these
	 * lines is the wire layout. Fourteen int fields plus eight eyecatcher bytes, one version byte
	 * and three slack bytes come to 68 when each int takes four bytes.
	 */
	private byte[] getBytes() {
		int counter = 0;
		byte[] segment = new byte[QUERY_SEGMENT_STANDARD_LENGTH];

		// Must run before the copies so that parameterOffset reflects whether a parameter array
		// exists.
		this.setOffsets();

		counter = copyBytes(getBytes(segmentLength), 0, segment, counter, false);
		counter = copyBytes(eye, 0, segment, counter, false);
		segment[counter++] = (byte) version;
		counter = copyBytes(slack, 0, segment, counter, false);
		counter = copyBytes(getBytes(offsetToSessionName), 0, segment, counter, false);
		counter = copyBytes(getBytes(offsetToSessionVersion), 0, segment, counter, false);
		counter = copyBytes(getBytes(offsetToSessionToken), 0, segment, counter, false);		
		counter = copyBytes(getBytes(startRow), 0, segment, counter, false);
		counter = copyBytes(getBytes(totalRows), 0, segment, counter, false);
		counter = copyBytes(getBytes(columnOffset), 0, segment, counter, false);		
		counter = copyBytes(getBytes(columnCount), 0, segment, counter, false);		
		counter = copyBytes(getBytes(this.parameterOffset), 0, segment, counter, false);
		counter = copyBytes(getBytes(this.parameterCount), 0, segment, counter, false);
		counter = copyBytes(getBytes(this.filterOffset), 0, segment, counter, false);
		counter = copyBytes(getBytes(this.filterCount), 0, segment, counter, false);
		counter = copyBytes(getBytes(this.sortColsOffset), 0, segment, counter, false);
		counter = copyBytes(getBytes(this.sortColsCount), 0, segment, counter, false);		

		reset();
		return segment;
	}

	/**
	 * Parameters follow the header directly, so their offset is the header length, 68; with no
	 * array set the offset stays 0.
	 */
	private void setOffsets() {
		// Set the offset for the parameters
		if (parameterNVP != null) {
			this.parameterOffset = QUERY_SEGMENT_STANDARD_LENGTH;
		}

	}
	
	/**
	 * Needs setParameterCount first because that allocates the array; an index outside 0..count-1
	 * throws. Example: a pair of length 20 raises segmentLength from 68 to 88.
	 */
	public void addParameter(int index, String name, String value) {
		parameterNVP[index] = new XnetNameValuePair(name, value);
		segmentLength += parameterNVP[index].getLength();
	}

	public void dumpData() {
		System.out.println("SegmentLength:" + segmentLength);
		System.out.println("eye:" + getString(eye));
		System.out.println("startRow:" + startRow  );
		System.out.println("totalRow:" + totalRows  );
		System.out.println("parameterCount:" + parameterCount  );
		System.out.println("parameterOffset:" + parameterOffset  );
		
		for (int i=0; parameterNVP != null && i < parameterNVP.length; i++) {
			parameterNVP[i].dumpData();
		}
		
	}



	public int getLength() { return segmentLength; }

	/**
	 * Every parameter slot must be filled before this runs, since each element's getBytes is
	 * called; the header goes first, then the pairs in index order, into a buffer of getLength()
	 * bytes.
	 */
	public byte[] getSegmentBytes() {
		byte[] segment = new byte[this.getLength()];
		
		int counter = 0;
		counter = copyBytes(getBytes(), 0, segment, counter, false); // Get the base segment bytes
		
		if (parameterNVP != null) {
			for (int i=0; i < parameterNVP.length; i++) {
				counter = copyBytes(parameterNVP[i].getBytes(), 0, segment, counter, false);
			}
		}
		
		return segment;
	}

	public void receiveData() throws Exception { 
		throw new java.lang.UnsupportedOperationException(); 
	}

	public void sendData() throws Exception {
		throw new java.lang.UnsupportedOperationException(); 
	}


	/**
	 * Replaces any earlier array and drops pairs already added, while segmentLength keeps their
	 * lengths.
	 */
	public void setParameterCount(int count) {
		parameterCount = count;
		parameterNVP = new XnetNameValuePair[count];
	}


	public void setStartRow(int row) { startRow = row; }
	public void setTotalRows(int rows) { totalRows = rows; }

	/**
	 * Unlike getSegmentBytes, parameters are written here with writeStreamAscii rather than their
	 * getBytes form.
	 */
	public void writeStream(OutputStream out) throws Exception {
		out.write(getBytes());			
		if (parameterNVP != null) {
			for (int i=0; i < parameterNVP.length; i++) {
				parameterNVP[i].writeStreamAscii(out);
			}			
		}		
	}
}
