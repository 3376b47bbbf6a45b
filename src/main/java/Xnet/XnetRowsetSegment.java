/*
 * Decodes one rowset segment read from a stream: a fixed header, then one descriptor per column,
 * then the packed row bytes that receiveData keeps in data. receiveData must run first, since
 * getRowLength, getRow, getColumnData and processData all read the columns array and the data it
 * fills. For the offset helpers, rows are fixed-width, each row's width being the sum of its
 * column lengths. processData instead walks the bytes type by type and turns every row into a list
 * of Java values. A column of a null-indicator type carries a short whose sign says whether the
 * next value column is null. The deprecated byte-array path parses the same header from an
 * in-memory buffer.
 */
package Xnet;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

public class XnetRowsetSegment extends XnetCommon {

	private int segmentLength;

	private char[] eye;

	private char version;

	private char flag;

	private short headerLength;

	private char[] rowsetName;

	private short CCSID;

	private int columnCount;

	private int columnOffset;

	private int firstRowNumber;

	private int totalRows;

	private int firstRowOffset;

	private int queryID;

	private XnetRowsetColumn[] columns;

	/**
	 * Size in bytes of the segment header; receiveData subtracts it, along with the column
	 * descriptors, from segmentLength to size data.
	 */
	public static short STANDARD_LENGTH = 60;

	/**
	 * Raw row bytes that follow the column descriptors; getRow and processData index into it from
	 * zero.
	 */
	private byte[] data;

	/**
	 * Columns other than the null-indicator type, in stream order; it is built only when
	 * columnCount is positive.
	 */
	private List<XnetRowsetColumn> columnList = null;

	/**
	 * Count of entries added to columnList; it is only ever incremented, so a second receiveData
	 * on the same object adds to the earlier count.
	 */
	private int columnCountSansNullIndicator = 0;

	public XnetRowsetSegment() {
		eye = new char[8];
		rowsetName = new char[18];
	}

	@Deprecated
	/**
	 * This method retrieves a column from a segment
	 * @param segmentOffset 
	 * @param columnIndex
	 * @param data
	 * @throws Exception
	 */
	private void processColumn(int segmentOffset, int columnIndex, byte[] data)
			throws Exception {

		// Descriptors start columnOffset bytes past segmentOffset, and each non-null earlier entry
		// in columns moves the cursor on by one descriptor length.
		int counter = segmentOffset + columnOffset;

		for (int i = 0; i < columnIndex; i++) {
			if (columns[i] != null)
				counter = counter + XnetRowsetColumn.STANDARD_LENGTH;
		}

		char[] columnName = new char[XnetRowsetColumn.COLUMN_NAME_LENGTH];

		// copyBytes returns the advanced cursor, so the name, type and length are read
		// back-to-back.
		counter = copyBytes(data, counter, columnName, 0, true);

		columns[columnIndex].setColumnName(getString(columnName));

		counter = copyBytes(data, counter, tempShort, 0, true);
		columns[columnIndex].setDataType(getShort(tempShort));

		counter = copyBytes(data, counter, tempShort, 0, true);
		columns[columnIndex].setLength(getShort(tempShort));

		reset();

	}

	@Deprecated
	/**
	 * This method retrieves data and parses it for segment properties
	 * 
	 * @param offset
	 * @param data
	 * @throws Exception
	 */
	private void processSegment(int offset, byte[] data) throws Exception {
		// Fields are read in the same order as receiveData(InputStream): an int length, the 8-char
		// eye, two single bytes, a short, the 18-char name, a short CCSID, then six ints.
		int counter = offset;

		counter = copyBytes(data, counter, tempInt, 0, true);
		segmentLength = getInt(tempInt);

		counter = copyBytes(data, counter, eye, 0, true);

		version = (char) data[counter++];

		flag = (char) data[counter++];

		counter = copyBytes(data, counter, tempShort, 0, true);
		headerLength = getShort(tempShort);

		counter = copyBytes(data, counter, rowsetName, 0, true);

		counter = copyBytes(data, counter, tempShort, 0, true);
		CCSID = getShort(tempShort);

		counter = copyBytes(data, counter, tempInt, 0, true);
		columnCount = getInt(tempInt);

		counter = copyBytes(data, counter, tempInt, 0, true);
		columnOffset = getInt(tempInt);

		counter = copyBytes(data, counter, tempInt, 0, true);
		firstRowNumber = getInt(tempInt);

		counter = copyBytes(data, counter, tempInt, 0, true);
		totalRows = getInt(tempInt);

		counter = copyBytes(data, counter, tempInt, 0, true);
		firstRowOffset = getInt(tempInt);

		counter = copyBytes(data, counter, tempInt, 0, true);
		queryID = getInt(tempInt);

		reset();

	}

	/**
	 * Drops references to the header arrays, the row bytes and each column; it expects columns to
	 * have been allocated by a read with at least one column.
	 */
	void destroy() {
		eye = null;
		rowsetName = null;
		data = null;

		int i = 0;

		while (i < columns.length) {
			columns[i] = null;
			i++;
		}
	}

	public void dumpData() {

		System.out.println("Segment:");

		System.out.println("SegmentLength:" + segmentLength);

		System.out.println("Eye:" + getString(eye));

		System.out.println("version:" + version);

		System.out.println("flag:" + flag);

		System.out.println("headerLength:" + headerLength);

		System.out.println("rowsetName:" + getString(rowsetName));

		System.out.println("CCSID:" + CCSID);

		System.out.println("columnCount:" + columnCount);

		System.out.println("columnOffset:" + columnOffset);

		System.out.println("firstRowNumber:" + firstRowNumber);

		System.out.println("totalRows:" + totalRows);

		System.out.println("firstRowOffset:" + firstRowOffset);

		System.out.println("queryID" + queryID);

		// Iterates columnCount, so columns must already have been filled by a prior read.
		for (int i = 0; i < columnCount; i++) {
			columns[i].dumpData();
		}
	}

	public short getCCSID() {
		return this.CCSID;
	}

	public XnetRowsetColumn getColumn(int columnIndex) {
		return columns[columnIndex];
	}

	public int getColumnCount() {
		return columnCount;
	}

	public byte[] getColumnData(int index, byte[] rowData) throws Exception {
		byte[] columnData = null;
		int offset = 0;
		// Rejects a row longer than the computed row width; a shorter row is accepted.
		if (rowData.length > getRowLength())
			throw new ArrayIndexOutOfBoundsException(
					"Invalid row data.Row length:" + getRowLength()
							+ "Input row length:" + rowData.length);
		if (index > this.columnCount)
			throw new ArrayIndexOutOfBoundsException("Invalid column index");

		columnData = new byte[this.columns[index].getLength()];

		int i = 0;

		// The offset is the sum of the lengths of all earlier columns; for lengths 4, 10 and 2,
		// column 2 starts at byte 14.
		while (i < index) {
			offset = offset + columns[i].getLength();
			i++;
		}

		copyBytes(rowData, offset, columnData, 0, false);

		return columnData;
	}

	public String getColumnDataAsString(int index, byte[] rowData)
			throws Exception {
		if (rowData.length > getRowLength())
			throw new ArrayIndexOutOfBoundsException(
					"Invalid row data.Row length:" + getRowLength()
							+ "Input row length:" + rowData.length);
		if (index > columnCount)
			throw new ArrayIndexOutOfBoundsException("Invalid column index");

		String returnData = null;

		// Only CHAR columns are converted; any other type returns null.
		if (columns[index].getDataType() == XnetRowsetColumn.CHAR) {
			returnData = getString(getColumnData(index, rowData));
		}
		return returnData;
	}

	public int getColumnOffset() {
		return this.columnOffset;
	}

	public byte[] getData() {
		return this.data;
	}

	public int getFirstRowNumber() {
		return this.firstRowNumber;
	}

	public int getFirstRowOffset() {
		return this.firstRowOffset;
	}

	public int getQueryID() {
		return this.queryID;
	}

	public byte[] getRow(int index) throws Exception {
		byte[] rowData = null;
		int offset = 0;
		// Rows are fixed-width: with a row length of 14, row 2 is copied from data starting at
		// byte 28.
		if (index < this.totalRows) {
			offset = this.getRowLength() * index;
			rowData = new byte[this.getRowLength()];
			copyBytes(data, offset, rowData, 0, false);
			return rowData;
		} else
			throw new ArrayIndexOutOfBoundsException("Invalid row index");

	}

	/**
	 * Sums every column's declared length, null-indicator columns included, with no padding
	 * between them.
	 */
	public int getRowLength() throws Exception {
		int length = 0;
		int i = 0;

		while (i < columnCount) {
			length = length + columns[i].getLength();
			i++;
		}

		return length;
	}

	public String getRowsetName() {
		return getString(rowsetName);
	}

	public int getSegmentLength() {
		return segmentLength;
	}

	public int getTotalRows() {
		return this.totalRows;
	}

	public void receiveData() throws Exception {
		throw new UnsupportedOperationException();

	}

	public void receiveData(InputStream in) throws Exception {

		readChars(in, tempInt);
		segmentLength = getInt(tempInt);

		for (int i = 0; i < eye.length; i++) {
			eye[i] = (char) in.read();
		}

		version = (char) in.read();

		flag = (char) in.read();

		readChars(in, tempShort);
		headerLength = getShort(tempShort);

		for (int i = 0; i < rowsetName.length; i++) {
			rowsetName[i] = (char) in.read();
		}

		readChars(in, tempShort);
		CCSID = getShort(tempShort);

		readChars(in, tempInt);
		columnCount = getInt(tempInt);

		readChars(in, tempInt);
		columnOffset = getInt(tempInt);

		readChars(in, tempInt);
		firstRowNumber = getInt(tempInt);

		readChars(in, tempInt);
		totalRows = getInt(tempInt);

		readChars(in, tempInt);
		firstRowOffset = getInt(tempInt);

		readChars(in, tempInt);
		queryID = getInt(tempInt);

		// Computed as a long so a large column count cannot overflow the product. A negative
		// remainder, or descriptors that would not fit in the segment, stop the read before any
		// array is allocated.
		long available = (long) segmentLength - STANDARD_LENGTH;
		if (available < 0 || columnCount < 0
				|| (long) columnCount * XnetRowsetColumn.STANDARD_LENGTH > available) {
			throw new Exception("Rowset:receiveData()::Invalid segment length:" + segmentLength
					+ ",column count:" + columnCount);
		}

		if (columnCount > 0) {
			columns = new XnetRowsetColumn[columnCount];
			columnList = new ArrayList<XnetRowsetColumn>();
			for (int i = 0; i < columns.length; i++) {
				columns[i] = new XnetRowsetColumn();
				columns[i].receiveData(in);

				// a column directly after a null indicator column is nullable
				if (i > 0) {
					if (XnetRowsetColumn.isNull(columns[i - 1].getDataType())) {
						columns[i].setNullable(true);
					} else {
						columns[i].setNullable(false);
					}
				}

				// Null-indicator columns are left out of columnList and out of the count.
				if (columns[i].getDataType() != XnetRowsetColumn.NULLS) {
					columnCountSansNullIndicator++;
					columnList.add(columns[i]);
				}

			}

		}

		// Everything after the header and the descriptors is row data; with segmentLength 200 and
		// no columns, this is 140 bytes.
		data = new byte[segmentLength - STANDARD_LENGTH
				- (columnCount * XnetRowsetColumn.STANDARD_LENGTH)];

		readChars(in, data);

	}

	@Deprecated
	/**
	 * Parses the segment header and its columns from the given buffer.
	 * 
	 * @param offset
	 * @param data
	 * @throws Exception
	 */
	public void retrieveSegment(int offset, byte[] data) throws Exception {
		// The header is parsed first because processColumn needs columnOffset and columnCount from
		// it.
		processSegment(offset, data);

		if (columnCount > 0) {
			columns = new XnetRowsetColumn[columnCount];
			for (int i = 0; i < columns.length; i++) {
				columns[i] = new XnetRowsetColumn();
				processColumn(offset, i, data);
			}
		}

	}

	public void sendData() throws Exception {
		throw new UnsupportedOperationException();

	}

	public boolean columnExists(String columnName) {
		boolean returnValue = false;

		for (int i = 0; i < columnCount; i++) {

			// Names are trimmed before a case-insensitive match, so a padded stored name such as
			// "ID   " matches "id".
			if (columns[i].getName().trim().equalsIgnoreCase(columnName)) {
				returnValue = true;
				break;
			} else {
				returnValue = false;
			}

		}

		return returnValue;
	}

	/**
	 * Returns the position in the full columns array, null-indicator columns included, or -1 when
	 * no name matches.
	 */
	public int getColumnIndex(String columnName) {
		int columnIndex = -1;

		for (int i = 0; i < columnCount; i++) {
			if (columns[i].getName().trim().equalsIgnoreCase(columnName)) {
				columnIndex = i;
				break;
			}
		}

		return columnIndex;
	}

	/**
	 * Set when processData reads a null-indicator column and cleared after the next value column,
	 * so each indicator applies to exactly one following column; nullValue holds the indicator
	 * short, and a negative value means null.
	 */
	private boolean nullFlag = false;
	private short nullValue = 0;

	private void resetNullFlag() {
		if (nullFlag) {
			nullFlag = false;
			nullValue = 0;
		}
	}

	/**
	 * offset runs through data without resetting per row, so rows are decoded back-to-back and
	 * each branch must advance it by exactly the bytes its value occupies. Result keys are row
	 * numbers from 0 to totalRows - 1.
	 */
	public HashMap<Integer, List<Object>> processData() throws Exception {

		HashMap<Integer, List<Object>> mData = new HashMap<Integer, List<Object>>();

		int offset = 0;
		for (int i = 0; i < totalRows; i++) {
			List<Object> mList = new ArrayList<Object>();
			for (int j = 0; j < columnCount; j++) {
				short dataType = columns[j].getDataType();
				if (XnetRowsetColumn.isNull(dataType)) {
					nullFlag = true;
					// The two-byte indicator is consumed here and remembered for the next column.
					offset = copyBytes(data, offset, tempShort, 0, true);
					nullValue = getShort(tempShort);
				} else if (XnetRowsetColumn.isChar(dataType)) {
					// A value is read unless an indicator was seen with a negative value; this is
					// the same test the other branches write as nullFlag && nullValue < 0.
					if ((nullFlag == true && nullValue >= 0) || nullFlag == false) {
						String tempS = "";
						for (int z = 0; z < columns[j].getLength(); z++) {
							// Each of the column's bytes is appended as one char, so fixed-width
							// padding is kept in the string.
							tempS+=((char)unsignedToBytes(data[offset + z]));
						}
						mList.add(tempS);
					} else {
						mList.add(null);
					}
					resetNullFlag();
					offset += columns[j].getLength();
				} else if (XnetRowsetColumn.isLongInt(dataType)) {
					// Both paths advance by XNET_LONG_INT, so a null still skips the value's
					// bytes.
					if ((nullFlag == true && nullValue < 0)) {
						mList.add(null);
					} else {
						byte[] tempS = new byte[XNET_LONG_INT];
						copyBytes(data, offset, tempS, 0, true);
						mList.add(getLong(tempS));
					}
					resetNullFlag();
					offset += XNET_LONG_INT;
				} else if (XnetRowsetColumn.isInt(dataType)) {
					if (nullFlag && nullValue < 0) {
						mList.add(null);
					} else {
						copyBytes(data, offset, tempInt, 0, false);
						mList.add(getInt(tempInt));
					}
					resetNullFlag();
					offset += XNET_INT;
				}

				// VARCHAR or VARCHAR NULLS
				else if (dataType == XnetRowsetColumn.VC254 || dataType == (XnetRowsetColumn.VC254 + XnetRowsetColumn.NULLS)) {
					// A VARCHAR value carries a two-byte length prefix. The prefix is consumed
					// even for a null, so the value bytes that follow can be skipped.
					offset = copyBytes(data, offset, tempShort, 0, true);
					short length = getShort(tempShort);
					if (nullFlag == true && nullValue < 0) {
						mList.add(null);
						if (length > 0)
							offset += length;
					} else {
						if (length > 0) {
							byte[] tempS = new byte[length];
							offset = copyBytes(data, offset, tempS, 0, true);
							mList.add(getString(tempS));
						} else {
							mList.add("");
						}
					}
					resetNullFlag();
				} else if (XnetRowsetColumn.isTimestamp(dataType)) {
					if (nullFlag == true && nullValue < 0) {
						mList.add(null);
						offset += columns[j].getLength();
					} else {
						byte[] tempS = new byte[columns[j].getLength()];
						offset = copyBytes(data, offset, tempS, 0, true);
						mList.add(getString(tempS));
					}
					resetNullFlag();
				} else if (XnetRowsetColumn.isFloat(dataType)) {
					if (nullFlag == true && nullValue < 0) {
						mList.add(null);
						offset += columns[j].getLength();
					} else {
						byte[] tempS = new byte[columns[j].getLength()];
						// A length of 4 decodes as a float and a length of 8 as a double.
						if (columns[j].getLength() == 4) {
							offset = copyBytes(data, offset, tempS, 0, true);
							mList.add(getFloat(tempS));
						} else if (columns[j].getLength() == 8) {
							offset = copyBytes(data, offset, tempS, 0, true);
							mList.add(getDouble(tempS));
						}
					}
					resetNullFlag();
				} else if (XnetRowsetColumn.isShort(dataType)) {
					if (nullFlag == true && nullValue < 0) {
						mList.add(null);
						offset += columns[j].getLength();
					} else {
						offset = copyBytes(data, offset, tempShort, 0, true);
						mList.add(getShort(tempShort));
					}
					resetNullFlag();
				} else if (XnetRowsetColumn.isDate(dataType)) {
					if (nullFlag == true && nullValue < 0) {
						mList.add(null);
						offset += columns[j].getLength();
					} else {
						byte[] tempS = new byte[columns[j].getLength()];
						offset = copyBytes(data, offset, tempS, 0, true);
						mList.add(getString(tempS));
					}
					resetNullFlag();
				} else if (XnetRowsetColumn.isDecimal(dataType)) {
					char precision = columns[j].getPrecision();
					char scale = columns[j].getScaling();
					// Packed decimal takes precision/2 + 1 bytes: precision 5 gives 3 bytes,
					// holding five digits and one sign nibble.
					int collen = ((byte) precision) / 2 + 1;
					if ((nullFlag == true && nullValue >= 0) || nullFlag == false) {
						byte[] tempS = new byte[collen];
						offset = copyBytes(data, offset, tempS, 0, true);
						String hexValue = "";
						for (int z = 0; z < tempS.length; z++) {
							// Each byte is rendered as two lowercase hex digits, one per packed
							// nibble.
							String tempValue = Integer.toHexString(tempS[z] & 0xff);
							if (tempValue.length() < 2) {
								tempValue = "0" + tempValue;
							}
							hexValue += tempValue;
						}
						// check for negative values. D is - and loose last
						// byte.
						if (hexValue.length() > 1) {
							char[] packedValue = new char[hexValue.length()];
							if ((byte) scale > 0) {
								if ((hexValue.length() - scale) > 0) {
									// The point goes scale places before the sign nibble: for
									// bytes 12 34 5c and scale 2, hexValue is 12345c and '.' is
									// preset at index 3.
									packedValue[hexValue.length() - scale - 1] = '.';
								}
							}
							int z = 0;
							int z1 = 0;
							// Copies every digit except the last (sign) nibble, stepping over the
							// preset '.', so 12345c becomes 123.45.
							while (z < (hexValue.length() - 1)) {
								if (packedValue[z1] == '.') {
									z1++;
								}
								packedValue[z1] = hexValue.charAt(z);
								z++;
								z1++;
							}

							Double.valueOf(Double.parseDouble(getString(packedValue)));
							BigDecimal finalValue = (new BigDecimal(getString(packedValue).trim()));
							// A trailing d nibble marks a negative value; any other sign nibble
							// leaves it positive.
							if (hexValue.charAt(hexValue.length() - 1) == 'D' || hexValue.charAt(hexValue.length() - 1) == 'd') {
								finalValue = finalValue.negate();
							}
							mList.add(finalValue);
						}
					} else {
						mList.add(null);
						// A null still skips the packed bytes so the following columns stay
						// aligned.
						offset += collen;
					}
					resetNullFlag();
				} else if (XnetRowsetColumn.isHexabinary(dataType)) {
					if (nullFlag == true && nullValue < 0) {
						mList.add(null);
						offset += columns[j].getLength();
					} else {
						byte[] array = new byte[columns[j].getLength()];

						offset = copyBytes(data, offset, array, 0, true);

						// Binary values are returned as an uppercase hex string, two digits per
						// byte.
						mList.add(DatatypeConverter.printHexBinary(array));
					}
					resetNullFlag();
				} else if (XnetRowsetColumn.isTime(dataType)) {
					if (nullFlag == true && nullValue < 0) {
						mList.add(null);
						offset += columns[j].getLength();
					} else {
						byte[] tempS = new byte[columns[j].getLength()];
						offset = copyBytes(data, offset, tempS, 0, true);
						mList.add(getString(tempS));
					}
					resetNullFlag();
				} else {
					// Any type without a branch stops the whole decode, since offset could no
					// longer be advanced past the value.
					throw new Exception("Rowset:ProcessData()::Unsupported data type encountered for dataType:" + dataType + ",length:"
							+ columns[j].getLength());
				}
			}

			mData.put(i, mList);
		}

		return mData;

	}

	public int getColumnCountSansNullIndicator() {
		return columnCountSansNullIndicator;
	}

	public XnetRowsetColumn[] getColumnWithNoNull() {
		XnetRowsetColumn[] column = new XnetRowsetColumn[columnList.size()];
		Object[] o = columnList.toArray();

		for (int i = 0; i < o.length; i++) {
			column[i] = (XnetRowsetColumn) o[i];
		}

		return column;
	}

	public XnetRowsetColumn getColumnFromNoNullList(int index) {
		// The index counts only non-indicator columns, so it differs from getColumn's index once
		// an indicator column comes earlier.
		return columnList.get(index);
	}

	/**
	 * Parses a 24-hour dotted time and re-renders it in 12-hour form with an AM/PM marker,
	 * dropping the seconds.
	 */
	private String toUSAtime(String s) throws ParseException {
		SimpleDateFormat iso = new SimpleDateFormat("HH.mm.ss"); // for
																	// instance:
																	// 13.30.06
		Date date = iso.parse(s);
		SimpleDateFormat usa = new SimpleDateFormat("hh:mm a"); // for instance:
																// 01:30 PM
		return (usa.format(date));
	}

	private String toJIStime(String s) throws ParseException {
		// The regex [.] matches a literal dot, so every separator becomes a colon.
		return s.replaceAll("[.]", ":"); // for instance: 13:30:06
	}

	private String toUSAdate(String s) throws ParseException {

		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd"); // for
																	// instance:
																	// 2014-06-30
		Date date = iso.parse(s);
		SimpleDateFormat usa = new SimpleDateFormat("MM/dd/yyyy"); // for
																	// instance:
																	// 06/30/2014
		return (usa.format(date));
	}

	private String toEURdate(String s) throws ParseException {
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd"); // for
																	// instance:
																	// 2014-06-30
		Date date = iso.parse(s);
		SimpleDateFormat eur = new SimpleDateFormat("dd.MM.yyyy"); // for
																	// instance:
																	// 30.06.2014
		return (eur.format(date));
	}
}
