/*
 * Builds an outgoing query packet: an 18-byte header followed by each XnetQuerySegment's header
 * and parameters. sendData writes it to the output stream taken from Xnet_2, and getPacketBytes
 * assembles it into one array. setSegmentCount must run first, because it creates the segment
 * array that setParameterCount, addParameter, setStartRow and setTotalRows index into. Within a
 * segment, setParameterCount must come before addParameter. The packet length in the header is
 * recomputed from the segments whenever the header is serialised, so it includes parameters added
 * later.
 */
package Xnet;

public class XnetQuery extends XnetCommon {

	private int packetLength;
	private short segmentCount;
	private short CCSID;
	private int queryID;
	private char metaData;
	private char[] available = new char[3];
	private short offsetHeader;
	private XnetQuerySegment[] querySegment;

	public static int XNET_QUERY_STANDARD_LENGTH = 18;
	public static short CCSID_UTF8 = 1208;


	public XnetQuery(Xnet_2 xnet) throws Exception {
		packetLength = XNET_QUERY_STANDARD_LENGTH;
		offsetHeader = (short) XNET_QUERY_STANDARD_LENGTH;
		this.out = xnet.getOutputStream();
		this.in = xnet.getInputStream();
	}

	/**
	 * Header fields go out in a fixed order: packet length, segment count, CCSID, query ID, one
	 * metadata byte, three reserved chars, then the header offset. getPacketLength runs first so
	 * that packetLength matches the current segments.
	 */
	private byte[] getBytes() {
		int counter = 0;
		byte[] query = new byte[XNET_QUERY_STANDARD_LENGTH];

		this.getPacketLength();
		counter = copyBytes(getBytes(packetLength), 0, query, counter, false);	
		counter = copyBytes(getBytes(segmentCount), 0, query, counter, false);
		counter = copyBytes(getBytes(CCSID), 0, query, counter, false);
		counter = copyBytes(getBytes(queryID), 0, query, counter, false);
		query[counter++] = (byte) metaData;
		counter = copyBytes(available, 0, query, counter, false);
		counter = copyBytes(getBytes(offsetHeader), 0, query, counter, false);
		reset();

		return query;
	}


	public void addParameter(int segmentIndex, int parameterIndex, String name, String value) {
		querySegment[segmentIndex].addParameter(parameterIndex, name, value);
	}


	public void dumpData() {
		System.out.println("Packet Length:" + packetLength);
		System.out.println("segmentCount:" + segmentCount);
		System.out.println("CCSID" + CCSID);
		System.out.println("metaData:" + metaData);
		System.out.println("offsetHeader:" + offsetHeader);		
	}

	/**
	 * The array is sized by getPacketLength. One segment holding one 13-byte parameter gives 18 +
	 * (68 + 13) = 99 bytes: the header first, then each segment's header followed by its
	 * parameters.
	 */
	public byte[] getPacketBytes() {
		byte[] packet = new byte[getPacketLength()];
		int counter = 0;
		byte[] tempByte = getBytes();

		for (int i=0; i < tempByte.length; i++) {
			packet[counter] = tempByte[i];
			counter++;
		}

		// Now append each segment
		for (int j=0; j < querySegment.length; j++) {
			tempByte = querySegment[j].getSegmentBytes();
			for (int byteIndex=0; byteIndex < tempByte.length; byteIndex++) {
				packet[counter] = tempByte[byteIndex];
				counter++;
			}
		}
		tempByte = null;		
		reset();
		return packet;
	}

	/**
	 * Restarts from the header size before summing, so repeated calls never accumulate. With no
	 * segment array the result is just 18.
	 */
	public int getPacketLength() {
		this.packetLength = XNET_QUERY_STANDARD_LENGTH;

		if (this.querySegment != null) {
			for (int i=0; i < querySegment.length; i++) {
				this.packetLength += querySegment[i].getLength();
			}
		}
		return this.packetLength;
	}


	public XnetQuerySegment getSegment(int index) { return querySegment[index]; }	

	public void receiveData() throws Exception { 
		throw new java.lang.UnsupportedOperationException(); 
	}

	public void sendData() throws Exception {
		// Send the main query header
		out.write(getBytes());
		// Now process each segment
		for (int i=0; i < querySegment.length; i++) {
			querySegment[i].writeStream(out);
		}
	}

	public void setCCSID(short ccsid) { 
		CCSID = ccsid; 
	}

	public void setParameterCount(int segmentIndex, int count) {
		querySegment[segmentIndex].setParameterCount(count);
	}

	public void setSegmentCount(short count) throws Exception {
		this.segmentCount = count;
		querySegment = new XnetQuerySegment[count];

		for (int i=0; i < count; i++) {
			querySegment[i] = new XnetQuerySegment();
		}
	}

	public void setStartRow(int segmentIndex, int startRow) {
		querySegment[segmentIndex].setStartRow(startRow);
	}

	public void setTotalRows(int segmentIndex, int totalRows) {
		querySegment[segmentIndex].setTotalRows(totalRows);
	}

	public void setQueryID(int queryid) { queryID = queryid; }

}
