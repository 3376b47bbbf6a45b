/*
 * Reads a rowset reply made of a header (packet length, segment count, segment offset),
 * segmentCount minus one data segments, then one status block. The stream path hands each segment
 * and the status to their own receiveData; the deprecated retrieveRowset path parses the same
 * layout from one field's byte array and finds each segment by summing earlier segment lengths.
 * Query helpers then search parsed segments by column name and return one string per row.
 * reinitialize drops parsed state so the object can be reused.
 */
package Xnet;

import java.io.InputStream;

public class XnetRowset extends XnetCommon {
	
	private int packetLength = 0;
	private short segmentCount = 0;
	private short segmentOffset = STANDARD_LENGTH;
	
	private XnetRowsetSegment[] segment;
	private XnetRowsetStatus status;
	
	
	public static short STANDARD_LENGTH = 8;
	
	public XnetRowset() {}
	
	/**
	 * Returns where segment segmentIndex starts inside field data: 8 plus the lengths of all
	 * earlier non-null segments. Example: earlier segments of 100 and 50 bytes put index 2 at 158.
	 * An index past the array length, or no array, yields 8.
	 */
	@Deprecated
	private int getSegmentOffset(int segmentIndex) {
	    int length = STANDARD_LENGTH;
	    
	    if (segment == null || (segmentIndex > segment.length))return length;
	    
	    for (int i=0; i < segmentIndex; i++) {
	        if (segment[i] != null) {
	        	length += segment[i].getSegmentLength();	        	
	        }
	    }

	    return length;
	}
	
	/**
	 * Reads packet length, segment count and segment offset, in that order, from the start of the
	 * field data.
	 */
	@Deprecated
	private void processHeader(XnetField xnf) throws Exception {
		int counter = 0;
		byte[] data = xnf.getData();
		
		counter = copyBytes(data, counter, tempInt, 0, true);
		packetLength = getInt(tempInt);
		
		counter = copyBytes(data, counter, tempShort, 0, true);
		segmentCount = getShort(tempShort);
		
		counter = copyBytes(data, counter, tempShort, 0, true);
		segmentOffset = getShort(tempShort);		
		
		data = null;
		reset();
	}	
	
	/**
	 * The count includes the status block, so one fewer segment is allocated; a segment is parsed
	 * only if its computed start lies before data.length minus 8, otherwise its slot stays null.
	 */
	@Deprecated
	private void processSegment(XnetField xnf) throws Exception {
		segment = new XnetRowsetSegment[segmentCount - 1]; // Allocate the array, the status aside
		byte[] data = xnf.getData();

		for (int i=0; i < segment.length; i++) {
			if (getSegmentOffset(i)  < (data.length - STANDARD_LENGTH)) {
			    segment[i] = new XnetRowsetSegment();
			    segment[i].retrieveSegment(getSegmentOffset(i), data);
			}
		}	
		
		data = null;
		reset();
	}
	
	/**
	 * The status block starts after all segments; its fields are read in sequence: length, 8-byte
	 * eyecatcher, version and revision bytes, header length, CCSID, reserved, error code, reason
	 * code, message length, then that many message bytes. If the computed start is at or past the
	 * data end, status is left as it was.
	 */
	@Deprecated
	private void processStatus(XnetField xnf) throws Exception {
		byte[] data = xnf.getData();
		byte[] tempBytes;
		
		int offset = getSegmentOffset(segment == null ? 0 : segment.length);
		if (offset  < (data.length)) {
			status = new XnetRowsetStatus();
			
			offset = copyBytes(data, offset, tempInt, 0, true);
			status.setStatusLength(getInt(tempInt));
			
			tempBytes = new byte[8];
			offset = copyBytes(data, offset, tempBytes, 0, true);
			status.setEyecatcher(getString(tempBytes));
			
			status.setVersion((char) data[offset++]);
			status.setRevision((char) data[offset++]);
			
			offset = copyBytes(data, offset, tempShort, 0, true);
			status.setHeaderLength(getShort(tempShort));
			
			offset = copyBytes(data, offset, tempShort, 0, true);
			status.setCCSID(getShort(tempShort));
			
			offset = copyBytes(data, offset, tempShort, 0, true);
			status.setReserved(getShort(tempShort));
			
			offset = copyBytes(data, offset, tempInt, 0, true);
			status.setErrorCode(getInt(tempInt));
			
			offset = copyBytes(data, offset, tempInt, 0, true);
			status.setReasonCode(getInt(tempInt));
			
			offset = copyBytes(data, offset, tempShort, 0, true);
			status.setMessageLength(getShort(tempShort));
			
			tempBytes = new byte[status.getMessageLength()];
			offset = copyBytes(data, offset, tempBytes, 0, true);
			status.setMessage(tempBytes);
			
			tempBytes = null;
			data = null;
			reset();			
		}
	}	
	
	public void dumpData() {
		System.out.println("Rowset:");
		System.out.println("PacketLength:" + packetLength);
		System.out.println("segmentCount:" + segmentCount);
		System.out.println("segmentOffset:" + segmentOffset);		
		for (int i=0; segment != null && i < segment.length; i++) {
			segment[i].dumpData();
		}
		
		if (status != null) status.dumpData();
		
	}
	
	public int getPacketLength() { return packetLength; } 
	

	
	public XnetRowsetSegment getSegment(int segmentIndex) { return segment[segmentIndex]; }
	/**
	 * Excludes the status block from the count; a count of 1 or less yields -1. Example:
	 * segmentCount 3 gives 2.
	 */
	public int getSegmentCount() { 
		if (segmentCount > 1) return segmentCount - 1;
		return -1; }
	
	
	public void receiveData() throws Exception {
		throw new java.lang.UnsupportedOperationException(); 
	}
	
	/**
	 * The header must be read first because segmentCount decides how many segments come before the
	 * status block. Example: segmentCount 3 reads two segments, then the status.
	 */
	public void receiveData(InputStream in) throws Exception {
		readChars(in, tempInt);
		packetLength = getInt(tempInt);

		readChars(in, tempShort);
		segmentCount = getShort(tempShort);
		
		readChars(in, tempShort);
		segmentOffset = getShort(tempShort);		
		
		if (segmentCount > 1) {
			segment = new XnetRowsetSegment[segmentCount - 1]; // Allocate the array

			for (int i=0; i < segmentCount - 1; i++) {
				segment[i] = new XnetRowsetSegment();
				segment[i].receiveData(in);						    					
			}
		}
			
		// An existing status object is refilled rather than replaced.
		if (status == null) status = new XnetRowsetStatus();
		status.receiveData(in);

		reset();
		
	}
	
	/**
	 * Segment slots are nulled but the array and segmentCount keep their size, so getSegment
	 * returns null until new data is received.
	 */
	public void reinitialize() {
		status = null;		
		for (int i=0; segment != null && i < segment.length; i++) {
			segment[i].destroy();
			segment[i] = null;
		}
		
		reset();		
	}
	
	/**
	 * Parses only when the field is longer than its standard length; the status parse runs even
	 * when segmentCount is 0.
	 */
	@Deprecated
	public void retrieveRowset(XnetField xnf) throws Exception {
		if (xnf.getLength() > XnetField.XNF_STANDARD_LENGTH) {
			this.processHeader(xnf);
			if (segmentCount > 0) this.processSegment(xnf);
			this.processStatus(xnf);
		}
	}
	
	public void sendData() throws Exception {
		throw new java.lang.UnsupportedOperationException(); }	
	
	
	/**
	 * Uses the first segment whose columns include columnName and returns one slot per row of that
	 * segment; a value already seen leaves its slot null. Example: rows A, B, A give [A, B, null].
	 * Returns null when no segment has the column.
	 */
	public String[] getValuesForColumnAsString(String columnName) throws Exception {
		String[] values = null;
		String currentValue;
		int columnIndex = -1;
		byte[] data;
		int rowCount = -1;
		
		// Find the column in any segment we need to
		for (int i=0; i < segmentCount - 1; i++) {
			columnIndex = segment[i].getColumnIndex(columnName);
			if (columnIndex >= 0) {
				// We have the segment and the columnIndex
				rowCount = segment[i].getTotalRows();				
				values = new String[rowCount];
				
				for (int j=0; j < rowCount; j++) {
					data = segment[i].getRow(j);
					currentValue = segment[i].getColumnDataAsString(columnIndex, data);
					if (! this.listContains(values, currentValue)){ 
						values[j] = currentValue;
					}
				}
				
				return values;
			}
		}		
		
		
		return values;
	}
	
	// Simple method to check to see if a values is already in the list 
	private boolean listContains(String[] list, String value) {
		boolean returnValue = false;

		// Null slots, left by skipped duplicates or rows not yet filled, are passed over.
		for (int i=0; i < list.length;i++) {
			if ((list[i] != null) && list[i].equals(value)) {
				returnValue = true;
				break;
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Searches only the first segment; both columns must be found there, or null is returned. Rows
	 * whose whereColumnName value equals columnData ignoring case get the columnName value, and
	 * the rest stay null. Example: where-values X, y, Y with columnData "y" fill slots 1 and 2.
	 */
	public String[] getAsStringColumnDataWhere(String columnName, String whereColumnName, String columnData) throws Exception {
		String[] returnValues = null;
		int columnIndex = -1;
		int wColumnIndex = -1;
		String wColumnData = null;
		int rowCount = -1;
		byte[] data = null;
				
		// Only the first segment is searched for the columns
		int i = 0;
		if (i < segmentCount - 1) {
			wColumnIndex = segment[i].getColumnIndex(whereColumnName);
			columnIndex = segment[i].getColumnIndex(columnName);
			
			if ((wColumnIndex >= 0) && (columnIndex >= 0)) {
				// We have the segment and the columnIndex
				rowCount = segment[i].getTotalRows();				
				returnValues = new String[rowCount];
				
				for (int j=0; j < rowCount; j++) {
					data = segment[i].getRow(j);	
					wColumnData = segment[i].getColumnDataAsString(wColumnIndex, data);
					if (wColumnData.equalsIgnoreCase(columnData)) {
						returnValues[j] = segment[i].getColumnDataAsString(columnIndex, data);
					}
				}
				return returnValues;
			}
		}		
		return returnValues;
	}

    public XnetRowsetStatus getStatus() {
		return status;
	}
	
} // end of XnetRowset
