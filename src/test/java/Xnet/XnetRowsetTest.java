/*
 * Reads hand-built rowset, segment and status bytes through a stream yielding one byte per read,
 * so each read must loop until filled. It checks type decoding and null skipping in processData,
 * refused input, lookups by name and row, status fields, and a rowset parsed from a field.
 */
package Xnet;

import static Xnet.XnetTestSupport.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Rowset replies fed as hand-built bytes: rows decoded, values looked up, the status read, and a
 * rowset held in a field.
 */
public class XnetRowsetTest
{
	private static XnetRowsetSegment read(byte[] segment) throws Exception
	{
		XnetRowsetSegment read = new XnetRowsetSegment();
		read.receiveData(trickle(segment));
		return read;
	}

	@Test
	public void processDataDecodesEveryType() throws Exception
	{
		// P's length packs precision 5 in the high byte and scale 2 in the low one; Q is precision
		// 3, scale 0.
		byte[] columns = join(column("C", 452, 5), column("V", 456, 10), column("S", 500, 2), column("I", 496, 4),
				column("L", 130, 8), column("F", 480, 4), column("D", 480, 8), column("P", 484, 5 << 8 | 2),
				column("Q", 484, 3 << 8), column("DT", 384, 10), column("TM", 388, 8), column("TS", 392, 26),
				column("B", 4548, 2));
		ByteArrayOutputStream rows = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(rows);
		for (int sign : new int[] { 0x0D, 0x0C })
		{
			out.write(ascii("ab   "));
			out.writeShort(5);
			out.write(ascii("hello"));
			out.writeShort(-2);
			out.writeInt(70000);
			out.writeLong(1L << 40);
			out.writeFloat(1.5f);
			out.writeDouble(2.25);
			// Packed decimals take precision / 2 + 1 bytes: 12 34 5D holds digits 12345 and the
			// sign, 12 3D holds 123.
			out.write(new byte[] { 0x12, 0x34, (byte) (0x50 | sign), 0x12, (byte) (0x30 | sign) });
			out.write(ascii("2024-06-3013.30.062024-06-30-13.30.06.000000"));
			out.write(new byte[] { (byte) 0xAB, 0x01 });
		}
		Map<Integer, List<Object>> data = read(segment(2, columns, rows.toByteArray())).processData();
		// With scale 2, 12345 and sign D give -123.45, sign C in the second row gives the positive
		// values, and the binary bytes return as the hex string "AB01".
		assertEquals(Arrays.asList("ab   ", "hello", (short) -2, 70000, 1L << 40, 1.5f, 2.25, new BigDecimal("-123.45"),
				new BigDecimal("-123"), "2024-06-30", "13.30.06", "2024-06-30-13.30.06.000000", "AB01"), data.get(0));
		assertEquals(Arrays.asList(new BigDecimal("123.45"), new BigDecimal("123")), data.get(1).subList(7, 9));
	}

	@Test
	public void processDataGivesNullsAndPassesOverTheirBytes() throws Exception
	{
		int[][] nullable = { { 453, 5 }, { 457, 10 }, { 501, 2 }, { 497, 4 }, { 131, 8 }, { 481, 8 }, { 485, 5 << 8 | 2 },
				{ 385, 10 }, { 389, 8 }, { 393, 26 }, { 4549, 2 } };
		ByteArrayOutputStream columns = new ByteArrayOutputStream();
		ByteArrayOutputStream rows = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(rows);
		for (int[] type : nullable)
		{
			// A type-1, two-byte null indicator column precedes every nullable column, and -1 in
			// its row bytes marks the value null.
			columns.writeBytes(column("", 1, 2));
			columns.writeBytes(column("N" + type[0], type[0], type[1]));
			out.writeShort(-1);
			// A null VARCHAR keeps its length prefix and three bytes, which the reader has to skip
			// as well.
			if (type[0] == 457)
			{
				out.writeShort(3);
				out.write(ascii("xyz"));
			}
			else
			{
				// A null packed decimal of precision 5 still fills 5 / 2 + 1 = 3 bytes; each other
				// type fills its length with zeros.
				out.write(new byte[type[0] == 485 ? 3 : type[1]]);
			}
		}
		// LAST reads 9 only if every null before it was skipped by its full width.
		columns.writeBytes(column("LAST", 496, 4));
		out.writeInt(9);
		XnetRowsetSegment segment = read(segment(1, columns.toByteArray(), rows.toByteArray()));

		List<Object> expected = Arrays.asList(new Object[12]);
		expected.set(11, 9);
		assertEquals(expected, segment.processData().get(0));
		// The segment has 23 columns, but without the eleven indicators 12 remain, with N453 first
		// and LAST at index 11.
		assertEquals(12, segment.getColumnCountSansNullIndicator());
		assertEquals(12, segment.getColumnWithNoNull().length);
		assertEquals("N453", segment.getColumnWithNoNull()[0].getName().trim());
		assertTrue(segment.getColumnWithNoNull()[0].isNullable());
		assertEquals("LAST", segment.getColumnFromNoNullList(11).getName().trim());
		assertFalse(segment.getColumnFromNoNullList(11).isNullable());
	}

	@Test
	public void badSegmentsAreRefused() throws Exception
	{
		// One 34-byte column and no rows make a 94-byte segment; its length is overwritten with
		// 60, which the reader is expected to refuse.
		byte[] tooShort = segment(0, column("NAME", 452, 10), new byte[0]);
		ByteBuffer.wrap(tooShort).putInt(0, 60);
		Exception refused = assertThrows(Exception.class, () -> read(tooShort));
		assertTrue(refused.getMessage(), refused.getMessage().contains("Invalid segment length:60"));

		// The BLOB segment reads without complaint; only processData refuses it, naming type 404.
		XnetRowsetSegment blob = read(segment(1, column("BLOB", XnetRowsetColumn.BLOB, 4), new byte[4]));
		refused = assertThrows(Exception.class, () -> blob.processData());
		assertTrue(refused.getMessage(), refused.getMessage().contains("Unsupported data type encountered for dataType:404"));
	}

	@Test
	public void lookupsFindColumnsByTheirNames() throws Exception
	{
		byte[] columns = join(column("NAME", 452, 10), column("CITY", 452, 4));
		// Four 14-byte rows, NAME then CITY: A ROME, A OSLO, B ROME, B LIMA.
		byte[] rows = ascii("A         ROMEA         OSLOB         ROMEB         LIMA");
		XnetRowset rowset = readRowset(rowset(2, segment(4, columns, rows), status(0, 0, "4 rows")));
		XnetRowsetSegment segment = rowset.getSegment(0);
		assertEquals(0, segment.getColumnIndex("NAME"));
		assertEquals(1, segment.getColumnIndex("city"));
		assertEquals(-1, segment.getColumnIndex("ZIP"));
		assertTrue(segment.columnExists("CITY"));
		assertFalse(segment.columnExists("ZIP"));

		assertEquals(14, segment.getRowLength());
		// Rows count from 0, so row 2 is the first B row, and index 4 is past the end.
		byte[] row = segment.getRow(2);
		assertEquals("B         ROME", text(row, 0, row.length));
		assertEquals("ROME", text(segment.getColumnData(1, row), 0, 4));
		assertEquals("B         ", segment.getColumnDataAsString(0, row));
		assertEquals("Invalid row index", assertThrows(ArrayIndexOutOfBoundsException.class, () -> segment.getRow(4)).getMessage());
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> segment.getColumnData(0, new byte[15]));

		String[] names = rowset.getValuesForColumnAsString("NAME");
		// Only rows 0 and 2, the first A and the first B, are expected to hold names; the repeats
		// stay null.
		assertEquals(2, names.length - Collections.frequency(Arrays.asList(names), null));
		assertEquals(Arrays.asList("A         ", "B         "), Arrays.asList(names[0], names[2]));
		assertNull(rowset.getValuesForColumnAsString("ZIP"));
		// The NAME match ignores case, and each row that fails it gives null in the CITY result.
		assertArrayEquals(new String[] { null, null, "ROME", "LIMA" },
				rowset.getAsStringColumnDataWhere("CITY", "NAME", "b         "));
	}

	@Test
	public void statusGivesItsCodesAndEbcdicMessage() throws Exception
	{
		byte[] bytes = status(8, 4, "Column ZIP not found");
		XnetRowset rowset = readRowset(rowset(1, bytes));
		assertEquals(-1, rowset.getSegmentCount());
		XnetRowsetStatus read = rowset.getStatus();
		assertEquals(50, read.getStatusLength());
		assertEquals(8, read.getErrorCode());
		assertEquals(4, read.getReasonCode());
		assertEquals(20, read.getMessageLength());
		assertEquals("Column ZIP not found", read.getConvertedString());
		// The raw message is the EBCDIC bytes as read; getConvertedString decodes them, and
		// getEntireMessage joins both with two CRLFs between.
		String raw = text(bytes, 30, 20);
		assertEquals(raw, new String(read.getMessage()));
		assertEquals(raw + "\r\n\r\nColumn ZIP not found", read.getEntireMessage());
		rowset.reinitialize();
		assertNull(rowset.getStatus());

		// Offset 28 holds the two-byte message length; -1 there must be refused.
		ByteBuffer.wrap(bytes).putShort(28, (short) -1);
		Exception refused = assertThrows(Exception.class, () -> new XnetRowsetStatus().receiveData(new ByteArrayInputStream(bytes)));
		assertTrue(refused.getMessage(), refused.getMessage().contains("Invalid message length:-1"));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void retrieveRowsetParsesARowsetHeldInAField() throws Exception
	{
		byte[] columns = join(column("NAME", 452, 10), column("AGE", 496, 4));
		byte[] packet = rowset(2, segment(1, columns, join(ascii("ALICE     "), new byte[] { 0, 0, 0, 30 })),
				status(0, 0, "1 rows"));
		Xnet_2 xnet = memory(rowsetReply(packet), new ByteArrayOutputStream());
		XnetField field = new XnetField(xnet);
		// Read with a field alone, the whole rowset packet stays raw as the field's data until
		// retrieveRowset parses it.
		xnet.readBytes(new XnetHeader(xnet), field);
		assertArrayEquals(packet, field.getData());
		XnetRowset rowset = new XnetRowset();
		rowset.retrieveRowset(field);

		assertEquals(1, rowset.getSegmentCount());
		XnetRowsetSegment segment = rowset.getSegment(0);
		assertEquals(1, segment.getTotalRows());
		assertEquals("NAME", segment.getColumn(0).getName().trim());
		assertEquals(XnetRowsetColumn.CHAR, segment.getColumn(0).getDataType());
		assertEquals(10, segment.getColumn(0).getLength());
		assertEquals(XnetRowsetColumn.INT, segment.getColumn(1).getDataType());
		assertEquals(4, segment.getColumn(1).getLength());
		assertEquals("1 rows", rowset.getStatus().getConvertedString());
	}
}
