/*
 * The library's one short example: signs on to an agent, sends one query, prints the rowset that
 * comes back and signs off. Run it against the built classes (README):
 *
 * java -cp target/xnet-1.0.jar:target/lib/jaxb-api-2.3.1.jar examples/XnetExample.java HOST PORT USER PASSWORD AGENT [COLUMN=VALUE ...]
 */
import java.util.List;
import java.util.Map;

import Xnet.XnetCommon;
import Xnet.XnetField;
import Xnet.XnetHeader;
import Xnet.XnetQuery;
import Xnet.XnetRowset;
import Xnet.XnetRowsetColumn;
import Xnet.XnetRowsetSegment;
import Xnet.Xnet_2;

public class XnetExample
{
	public static void main(String[] args) throws Exception
	{
		String agent = args[4];
		Xnet_2 xnet = new Xnet_2(args[0], Integer.parseInt(args[1]), true);

		// DIR-START: the credentials and a character set
		XnetHeader header = header(xnet, XnetHeader.DIR_START, agent, 1);
		XnetField credentials = new XnetField(xnet);
		credentials.setCredentials(args[2], args[3], 16);
		credentials.setFieldType(XnetField.XNF_TYPE_CREDENTIALS);
		XnetField characterSet = new XnetField(xnet);
		characterSet.setData(4, "1208");
		characterSet.setFieldType(XnetField.XNF_TYPE_CHARACTERSET);
		header.addLength(credentials.getLength() + characterSet.getLength());
		xnet.writeMBytes(header, new XnetField[] { credentials, characterSet }, null);
		xnet.readBytes(header, new XnetField(xnet));
		if (refused(xnet, header))
		{
			return;
		}

		// DIR-SEND: one query segment whose parameters are the COLUMN=VALUE arguments
		XnetQuery query = new XnetQuery(xnet);
		query.setSegmentCount((short) 1);
		query.setCCSID(XnetQuery.CCSID_UTF8);
		query.setQueryID(1);
		query.setStartRow(0, 1);
		query.setParameterCount(0, args.length - 5);
		for (int i = 5; i < args.length; i++)
		{
			String[] pair = args[i].split("=", 2);
			query.addParameter(0, i - 5, pair[0], pair[1]);
		}
		header = header(xnet, XnetHeader.DIR_SEND, agent, 2);
		XnetField field = new XnetField(xnet);
		field.setFieldType(XnetField.XNF_TYPE_DATA);
		field.setDataLength(query.getPacketLength());
		header.addLength(field.getLength());
		xnet.writeBytes(header, field, query);
		XnetRowset rowset = new XnetRowset();
		xnet.readBytes(header, field, rowset);
		if (refused(xnet, header))
		{
			return;
		}
		for (int i = 0; i < rowset.getSegmentCount(); i++)
		{
			XnetRowsetSegment segment = rowset.getSegment(i);
			StringBuilder names = new StringBuilder();
			for (XnetRowsetColumn column : segment.getColumnWithNoNull())
			{
				names.append(column.getName().trim()).append(' ');
			}
			System.out.println(names);
			Map<Integer, List<Object>> rows = segment.processData();
			for (int row = 0; row < rows.size(); row++)
			{
				System.out.println(rows.get(row));
			}
		}
		System.out.println(rowset.getStatus().getConvertedString());

		// DIR-STOP
		header = header(xnet, XnetHeader.DIR_STOP, agent, 3);
		xnet.writeBytes(header, null, null);
		xnet.readBytes(header, new XnetField(xnet));
		xnet.closeConnection();
	}

	private static XnetHeader header(Xnet_2 xnet, String message, String agent, int sequence) throws Exception
	{
		XnetHeader header = new XnetHeader(xnet);
		header.setMessageID(message);
		header.setAgentID(agent);
		header.setDirectorID("XNETEXAMPLE");
		header.setSequenceNumber(sequence);
		return header;
	}

	/**
	 * Prints the reason and closes the connection when the agent refused the request.
	 */
	private static boolean refused(Xnet_2 xnet, XnetHeader header) throws Exception
	{
		if (header.getReason() == 0)
		{
			return false;
		}
		System.out.println(XnetCommon.getErrorMessage(header.getReason()));
		xnet.closeConnection();
		return true;
	}
}
