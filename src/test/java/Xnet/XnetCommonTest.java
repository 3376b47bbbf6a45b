/*
 * Checks XnetCommon's code-to-text lookups and big-endian byte helpers, the lengths XnetField
 * enforces on credentials and data, and the console text each part's dumpData prints. The parts
 * sit on an in-memory connection from XnetTestSupport, so no socket is opened.
 */
package Xnet;

import static Xnet.XnetTestSupport.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * Codes and bytes, the field's own rules, and the console dump of every part.
 */
public class XnetCommonTest
{
	@Test
	public void codesAndBytesAreTranslated() throws Exception
	{
		assertEquals("Agent not found", XnetCommon.getMessage(XnetCommon.Xnet_RS_Agent_not_found));
		assertEquals("TPROT access error", XnetCommon.getMessage(116));
		assertEquals("Bad PXMSSWA pointer", XnetCommon.getMessage(151));
		assertEquals("XMREQ failed", XnetCommon.getMessage(205));
		assertEquals("OK", XnetCommon.getMessage(0));
		assertNull(XnetCommon.getMessage(200));
		assertNull(XnetCommon.getMessage(1000));

		assertEquals("Agent not found", XnetCommon.getErrorMessage(271));
		assertEquals("Agent already connected", XnetCommon.getErrorMessage(261));
		assertEquals("Duplicate user/director ID.", XnetCommon.getErrorMessage(273));
		assertEquals("Authentication failed.", XnetCommon.getErrorMessage(289));
		// Unlike getMessage, getErrorMessage falls back to the code's decimal text when it has no
		// message for it.
		assertEquals("262", XnetCommon.getErrorMessage(262));

		// Bytes are read big-endian: FF FF FF FE is -2 as a signed int, and 01 02 is 1 * 256 + 2 =
		// 258.
		assertEquals(-2, XnetCommon.getInteger(new byte[] { -1, -1, -1, -2 }));
		assertEquals(258, XnetCommon.getShortInteger(new byte[] { 1, 2 }));
		assertEquals(255, XnetCommon.unsignedToBytes((byte) 0xFF));
		// A wrong-sized array is refused with IllegalAccessException: two bytes for getInteger,
		// four for getShortInteger.
		assertThrows(IllegalAccessException.class, () -> XnetCommon.getInteger(new byte[2]));
		assertThrows(IllegalAccessException.class, () -> XnetCommon.getShortInteger(new byte[4]));
	}

	@Test
	public void fieldKeepsItsLengths() throws Exception
	{
		// The input is one ten-byte character-set field: a four-byte length of 10, a zero byte,
		// type byte 3, then "1208".
		Xnet_2 xnet = memory(ByteBuffer.allocate(10).putInt(10).put((byte) 0).put((byte) 3).put(ascii("1208")).array(),
				new ByteArrayOutputStream());
		XnetField field = new XnetField(xnet);
		// A nine-character ID or password is expected to be refused even with a 17-byte length,
		// and 4 bytes are too few for "bob" and "pw".
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> field.setCredentials("longerid9", "pw", 17));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> field.setCredentials("bob", "longerpw9", 17));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> field.setCredentials("bob", "pw", 4));
		field.setCredentials("bob".toCharArray(), "pw", 16);
		// The user ID fills the first eight bytes, blank padded, so five blanks sit between "bob"
		// and the password.
		assertEquals("bob     pw", new String(field.getData()).trim());

		// setData(String) on a new field throws until setDataLength has sized its buffer, and five
		// characters overflow the four bytes set next.
		assertThrows(NullPointerException.class, () -> new XnetField(xnet).setData("1208"));
		field.setDataLength(4);
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> field.setData("12080"));
		field.setData("1208");
		assertEquals("1208", new String(field.getData()));

		// a field read as receive reads it: its header, a buffer of that length, its data
		field.receiveHeader();
		field.setLength(field.getLength());
		field.receiveData();
		// The length counts the six-byte field head too: 6 + 4 = 10.
		assertEquals(10, field.getLength());
		assertEquals(XnetField.XNF_TYPE_CHARACTERSET, field.getType());
		assertEquals("1208", new String(field.getData()));
	}

	@Test
	public void dumpDataPrintsEveryPartButTheCredentials() throws Exception
	{
		Xnet_2 xnet = memory(new byte[0], new ByteArrayOutputStream());
		XnetField credentials = new XnetField(xnet);
		credentials.setCredentials("bob", "secret", 16);
		credentials.setFieldType(XnetField.XNF_TYPE_CREDENTIALS);
		XnetField data = new XnetField(xnet);
		data.setData(4, "1208");
		XnetQuery query = new XnetQuery(xnet);
		query.setSegmentCount((short) 1);
		query.setParameterCount(0, 1);
		query.addParameter(0, 0, "DEPT", "SALES");
		XnetRowset rowset = readRowset(rowset(2, segment(1, column("NAME", 452, 4), ascii("ANNA")), status(0, 0, "1 rows")));

		String printed = printed(() -> {
			new XnetHeader(xnet).dumpData();
			credentials.dumpData();
			data.dumpData();
			query.dumpData();
			query.getSegment(0).dumpData();
			rowset.dumpData();
		});
		assertTrue(printed, printed.contains("Header length:64"));
		// The credentials field prints eight asterisks for its data, and the password must appear
		// nowhere in the output.
		assertTrue(printed, printed.contains("FieldData:********"));
		assertFalse(printed, printed.contains("secret"));
		assertTrue(printed, printed.contains("FieldData:1208"));
		assertTrue(printed, printed.contains("Packet Length:18"));
		// A parameter prints as name length, a dot, value length, a dot, then name and value run
		// together.
		assertTrue(printed, printed.contains("4.5.DEPTSALES"));
		assertTrue(printed, printed.contains("totalRows:1"));
		assertTrue(printed, printed.contains("columnName:NAME"));
		assertTrue(printed, printed.contains("1 rows"));
	}
}
