/*
 * Runs Xnet_2 and its parts against a LoopbackAgent thread that accepts one connection and, for
 * each canned reply, reads and keeps one length-prefixed request before writing that reply, so
 * every test sends something before it reads. Each test then checks what was read back and the
 * kept request bytes at fixed offsets: a 64-byte header, then fields each led by a four-byte
 * length, a byte and a type byte.
 */
package Xnet;

import static Xnet.XnetTestSupport.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Connect, sign on, query, read rowset replies, sign off and dump raw input, each over a real
 * loopback socket with Xnet_2 joined as a caller joins it.
 */
public class XnetConnectionTest
{
	private static XnetHeader request(Xnet_2 xnet, String message) throws Exception
	{
		XnetHeader header = new XnetHeader(xnet);
		header.setMessageID(message);
		header.setAgentID("EMPLOYEE");
		header.setDirectorID("DIRECTOR");
		header.setSequenceNumber(7);
		return header;
	}

	/**
	 * One segment asking for 5 rows from row 2 where DEPT is SALES; the query test below finds
	 * each of these values at its own offset.
	 */
	private static XnetQuery query(Xnet_2 xnet) throws Exception
	{
		XnetQuery query = new XnetQuery(xnet);
		query.setSegmentCount((short) 1);
		query.setCCSID(XnetQuery.CCSID_UTF8);
		query.setQueryID(42);
		query.setStartRow(0, 2);
		query.setTotalRows(0, 5);
		query.setParameterCount(0, 1);
		query.addParameter(0, 0, "DEPT", "SALES");
		return query;
	}

	@Test
	public void connectLogsDatedLinesOnlyWhenLoggingIsOn() throws Exception
	{
		LoopbackAgent agent = new LoopbackAgent();
		String logged = printed(() -> {
			Xnet_2 xnet = new Xnet_2("127.0.0.1", agent.port(), true);
			assertNotNull(xnet.getInputStream());
			assertNotNull(xnet.getOutputStream());
			xnet.closeConnection();
		});
		// The log must be one line: six leading tokens, the second four digits and the fourth
		// shaped dd-dd.dd.dd, then the remote address with the agent's port and the local address.
		assertTrue(logged, logged.matches("\\S+ \\d{4} \\S+ \\d{2}-\\d{2}\\.\\d{2}\\.\\d{2} \\S+ \\S+ Connected to /127\\.0\\.0\\.1:"
				+ agent.port() + ",Local addr:/127\\.0\\.0\\.1:\\d+\\R"));

		// A second agent is needed because each LoopbackAgent serves one connection and then
		// closes its server socket.
		LoopbackAgent quiet = new LoopbackAgent();
		assertEquals("", printed(() -> {
			new Xnet_2("127.0.0.1", quiet.port()).closeConnection();
			Xnet_2.logMessage("not shown");
		}));
	}

	@Test
	public void signOnWritesHeaderAndFieldsAndReadsTheReply() throws Exception
	{
		byte[] characterSetReply = ByteBuffer.allocate(10).putInt(10).put((byte) 0).put((byte) 3).put(ascii("1208")).array();
		// The first reply is a 74-byte R-DIR-START header, 64 plus the ten-byte character-set
		// field behind it, with reason 0; the second is a bare 64-byte header with a user-ID
		// verify error.
		LoopbackAgent agent = new LoopbackAgent(join(header(74, 0, XnetHeader.R_DIR_START), characterSetReply),
				header(64, XnetCommon.Xnet_RS_User_ID_verify_error, XnetHeader.R_DIR_START));
		Xnet_2 xnet = new Xnet_2("127.0.0.1", agent.port());
		XnetHeader header = request(xnet, XnetHeader.DIR_START);
		XnetField credentials = new XnetField(xnet);
		credentials.setCredentials("bob", "pw", 16);
		credentials.setFieldType(XnetField.XNF_TYPE_CREDENTIALS);
		XnetField characterSet = new XnetField(xnet);
		characterSet.setData(4, "1208");
		characterSet.setFieldType(XnetField.XNF_TYPE_CHARACTERSET);
		// The header's length counts the fields after it: 64 + 22 + 10 = 96, the credentials field
		// being 6 head bytes plus 16 and the character-set field 6 plus 4.
		header.addLength(credentials.getLength() + characterSet.getLength());
		xnet.writeMBytes(header, new XnetField[] { credentials, characterSet }, null);
		XnetField reply = new XnetField(xnet);
		xnet.readBytes(header, reply);

		// The agent keeps each request from its length prefix on, so offsets count from the
		// header's first byte.
		byte[] request = agent.requests.get(0);
		ByteBuffer bytes = ByteBuffer.wrap(request);
		assertEquals(64 + 22 + 10, bytes.getInt(0));
		assertEquals("Xn", text(request, 4, 2));
		assertEquals(7, bytes.getInt(8));
		assertEquals("DIR-START       EMPLOYEE        DIRECTOR        ", text(request, 16, 48));
		assertEquals(22, bytes.getInt(64));
		assertEquals(XnetField.XNF_TYPE_CREDENTIALS, request[69]);
		// The user ID is blank padded to eight bytes and the password NUL padded to fill the other
		// eight; the next field starts at 64 + 22 = 86.
		assertEquals("bob     pw\0\0\0\0\0\0", text(request, 70, 16));
		assertEquals(10, bytes.getInt(86));
		assertEquals(XnetField.XNF_TYPE_CHARACTERSET, request[91]);
		assertEquals("1208", text(request, 92, 4));

		assertEquals(0, header.getReason());
		assertEquals(XnetHeader.R_DIR_START, header.getMessageID());
		assertEquals(10, reply.getLength());
		assertEquals("1208", new String(reply.getData()));

		// each part writes itself: the same request again, then a refusal
		header.setMessageID(XnetHeader.DIR_START);
		header.addLength(credentials.getLength() + characterSet.getLength());
		header.sendData();
		credentials.sendData();
		characterSet.sendData();
		xnet.readBytes(header, reply);
		assertArrayEquals(request, agent.requests.get(1));
		assertEquals("Authentication failed.", XnetCommon.getErrorMessage(header.getReason()));
		xnet.closeConnection();
	}

	@Test
	public void queryTravelsInADataFieldBehindTheHeader() throws Exception
	{
		// The reply is a bare header with a not-connected reason and no field, so the rowset below
		// gets no status.
		LoopbackAgent agent = new LoopbackAgent(header(64, XnetCommon.Xnet_RS_Not_connected, XnetHeader.R_DIR_SEND));
		Xnet_2 xnet = new Xnet_2("127.0.0.1", agent.port());
		XnetQuery query = query(xnet);
		XnetHeader header = request(xnet, XnetHeader.DIR_SEND);
		XnetField field = new XnetField(xnet);
		field.setFieldType(XnetField.XNF_TYPE_DATA);
		// The field is sized to the whole query packet, 103 bytes here, and writeBytes sends the
		// query as that field's data.
		field.setDataLength(query.getPacketLength());
		header.addLength(field.getLength());
		xnet.writeBytes(header, field, query);
		XnetRowset rowset = new XnetRowset();
		xnet.readBytes(header, field, rowset);
		assertEquals(XnetCommon.Xnet_RS_Not_connected, header.getReason());
		assertNull(rowset.getStatus());

		byte[] request = agent.requests.get(0);
		ByteBuffer bytes = ByteBuffer.wrap(request);
		assertEquals(64 + 6 + 103, bytes.getInt(0));
		assertEquals(6 + 103, bytes.getInt(64));
		assertEquals(XnetField.XNF_TYPE_DATA, request[69]);
		// the query packet
		assertEquals(103, bytes.getInt(70));
		assertEquals(1, bytes.getShort(74));
		assertEquals(1208, bytes.getShort(76));
		assertEquals(42, bytes.getInt(78));
		// The short at packet offset 16 gives where the first segment starts, 70 + 18 = 88; the
		// segment is 85 bytes, a 68-byte head plus a 17-byte parameter.
		assertEquals(18, bytes.getShort(86));
		// its segment and parameter
		assertEquals(68 + 17, bytes.getInt(88));
		// From the segment's start at 88, offsets 28 and 32 hold start row and total rows, 44
		// where the parameters begin and 48 how many there are.
		assertEquals(2, bytes.getInt(116));
		assertEquals(5, bytes.getInt(120));
		assertEquals(68, bytes.getInt(132));
		assertEquals(1, bytes.getInt(136));
		// The parameter is a name length, a value length, then name and value unpadded: 8 + 4 + 5
		// = 17 bytes.
		assertEquals(4, bytes.getInt(156));
		assertEquals(5, bytes.getInt(160));
		assertEquals("DEPTSALES", text(request, 164, 9));

		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// A query written over an in-memory connection must match the field data sent on the
		// socket, so those bytes come from the query's sendData alone.
		query(memory(new byte[0], written)).sendData();
		assertArrayEquals(Arrays.copyOfRange(request, 70, request.length), written.toByteArray());
		xnet.closeConnection();
	}

	@Test
	public void rowsetReplyIsReadWithItsSegmentsColumnsAndStatus() throws Exception
	{
		ByteArrayOutputStream rows = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(rows);
		out.write(ascii("ALICE     "));
		out.writeShort(0);
		out.writeInt(30);
		out.write(ascii("BOB       "));
		out.writeShort(-1);
		out.writeInt(0);
		// The unnamed column of type 1 and length 2 is the null indicator whose two row bytes
		// precede each nullable AGE value.
		byte[] columns = join(column("NAME", 452, 10), column("", 1, 2), column("AGE", 497, 4));
		byte[] packet = rowset(2, segment(2, columns, rows.toByteArray()), status(0, 0, "2 rows"));
		LoopbackAgent agent = new LoopbackAgent(rowsetReply(packet));
		Xnet_2 xnet = new Xnet_2("127.0.0.1", agent.port());
		XnetHeader header = request(xnet, XnetHeader.DIR_SEND);
		// Sent only so the agent, which reads a request before each reply, will answer.
		header.sendData();
		XnetRowset rowset = new XnetRowset();
		xnet.readBytes(header, new XnetField(xnet), rowset);

		assertEquals(packet.length, rowset.getPacketLength());
		assertEquals(1, rowset.getSegmentCount());
		XnetRowsetSegment segment = rowset.getSegment(0);
		assertEquals(3, segment.getColumnCount());
		assertEquals(2, segment.getTotalRows());
		assertEquals(String.format("%-30s", "NAME"), segment.getColumn(0).getName());
		assertTrue(XnetRowsetColumn.isChar(segment.getColumn(0).getDataType()));
		assertTrue(XnetRowsetColumn.isNull(segment.getColumn(1).getDataType()));
		assertTrue(XnetRowsetColumn.isInt(segment.getColumn(2).getDataType()));
		assertFalse(XnetRowsetColumn.isNull(segment.getColumn(2).getDataType()));
		assertTrue(segment.getColumn(2).isNullable());
		assertEquals(4, segment.getColumn(2).getLength());
		// Keys are row indexes; each list holds one value per data column, none for the indicator,
		// and an indicator of -1 gives null even though BOB's four AGE bytes are present.
		Map<Integer, List<Object>> data = segment.processData();
		assertEquals(List.of("ALICE     ", 30), data.get(0));
		assertEquals(Arrays.asList("BOB       ", null), data.get(1));
		assertEquals("2 rows", rowset.getStatus().getConvertedString());

		rowset.reinitialize();
		assertNull(rowset.getStatus());
		xnet.closeConnection();
	}

	@Test
	public void largeRowsetReplyIsReadWhole() throws Exception
	{
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < 50000; i++)
		{
			rows.append(String.format("%-10d", i));
		}
		// 50000 rows of ten bytes make a reply over 500000 bytes long, which readBytes must gather
		// across many socket reads.
		byte[] packet = rowset(2, segment(50000, column("ID", 452, 10), ascii(rows.toString())), status(0, 0, "50000 rows"));
		LoopbackAgent agent = new LoopbackAgent(rowsetReply(packet));
		Xnet_2 xnet = new Xnet_2("127.0.0.1", agent.port());
		request(xnet, XnetHeader.DIR_SEND).sendData();
		XnetRowset rowset = new XnetRowset();
		xnet.readBytes(new XnetHeader(xnet), new XnetField(xnet), rowset);
		assertEquals(List.of("49999     "), rowset.getSegment(0).processData().get(49999));
		assertEquals("50000 rows", rowset.getStatus().getConvertedString());
		xnet.closeConnection();
	}

	@Test
	public void signOffSendsDirStopAndCloses() throws Exception
	{
		LoopbackAgent agent = new LoopbackAgent(header(64, 0, XnetHeader.R_DIR_STOP));
		Xnet_2 xnet = new Xnet_2("127.0.0.1", agent.port());
		XnetHeader header = request(xnet, XnetHeader.DIR_STOP);
		xnet.writeBytes(header, null, null);
		xnet.readBytes(header, new XnetField(xnet));
		assertEquals(64, agent.requests.get(0).length);
		assertEquals(XnetHeader.DIR_STOP, text(agent.requests.get(0), 16, 16));
		assertEquals(XnetHeader.R_DIR_STOP, header.getMessageID());
		xnet.closeConnection();
		assertThrows(IOException.class, () -> xnet.getInputStream().read());
	}

	@Test
	public void keepReadingDumpsWhatArrives() throws Exception
	{
		// The reply is two raw bytes rather than a header; keepReading dumps what arrives to
		// dummy.rtf in the working directory.
		LoopbackAgent agent = new LoopbackAgent(ascii("Hi"));
		Xnet_2 xnet = new Xnet_2("127.0.0.1", agent.port());
		request(xnet, XnetHeader.DIR_NOTIFY).sendData();
		xnet.keepReading();
		// Waits at most 200 × 25 ms, five seconds, for getDummyRead to turn true, leaving as soon
		// as it does.
		for (int i = 0; i < 200 && !xnet.getDummyRead(); i++)
		{
			Thread.sleep(25);
		}
		assertTrue(xnet.getDummyRead());
		File dump = new File("dummy.rtf");
		byte[] dumped = Files.readAllBytes(dump.toPath());
		// Each byte is expected as a line holding the character on both sides of a hyphen, ended
		// by CRLF.
		assertEquals("H-H\r\ni-i\r\n", text(dumped, 0, dumped.length));
		xnet.setDummyRead(false);
		assertFalse(xnet.getDummyRead());
		dump.delete();
	}
}
