/*
 * XnetAgent: a stand-in for the Xnet agent, the mainframe server at the other end of the
 * library, which can't be had here. It answers DIR-START, DIR-SEND and DIR-STOP from plain text
 * tables, laid out on the wire as the library in src/main/java/Xnet writes and reads them; it
 * uses none of the library's classes.
 *
 * Run with no build: java stubs/XnetAgent.java PORT USER PASSWORD TABLE...
 * Each TABLE is a text file whose base name, upper-cased, is an agent ID. Its first line names
 * the columns, separated by '|', each as "NAME TYPE(LENGTH)" or "NAME DECIMAL(PRECISION,SCALE)",
 * with " NULL" after a nullable one; every following line is a row, its values separated by '|'.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XnetAgent
{
	static final Charset EBCDIC = Charset.forName("IBM500");
	static final Map<String, Table> tables = new HashMap<>();
	static final Map<String, Integer> types = Map.ofEntries(Map.entry("CHAR", 452), Map.entry("VARCHAR", 456),
			Map.entry("SMALLINT", 500), Map.entry("INTEGER", 496), Map.entry("BIGINT", 130), Map.entry("FLOAT", 480),
			Map.entry("DECIMAL", 484), Map.entry("DATE", 384), Map.entry("TIME", 388), Map.entry("TIMESTAMP", 392),
			Map.entry("BINARY", 4548));
	static String user;
	static String password;

	public static void main(String[] args) throws Exception
	{
		user = args[1];
		password = args[2];
		for (int i = 3; i < args.length; i++)
		{
			Path path = Paths.get(args[i]);
			String name = path.getFileName().toString().replaceFirst("\\.[^.]*$", "").toUpperCase();
			tables.put(name, new Table(Files.readAllLines(path, StandardCharsets.ISO_8859_1)));
		}
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("XnetAgent listening on " + server.getLocalSocketAddress() + ", agents " + tables.keySet());
		while (true)
		{
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	/** Reads request after request on one connection and answers each in one write. */
	static void serve(Socket connection)
	{
		boolean started = false;
		try (Socket socket = connection)
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true)
			{
				byte[] request = new byte[in.readInt()];
				ByteBuffer buffer = ByteBuffer.wrap(request).putInt(request.length);
				in.readFully(request, 4, request.length - 4);
				String message = text(request, 16, 16).trim();
				String agent = text(request, 32, 16).trim();
				Table table = tables.get(agent);
				Map<Integer, byte[]> fields = new HashMap<>();
				for (int at = 64; at + 6 <= request.length; at += buffer.getInt(at))
				{
					fields.put((int) request[at + 5], Arrays.copyOfRange(request, at + 6, at + buffer.getInt(at)));
				}
				if (!List.of("DIR-START", "DIR-SEND", "DIR-STOP").contains(message))
				{
					continue;
				}
				int reason = 0;
				byte[] body = new byte[0];
				if (table == null)
				{
					reason = 271;
				}
				else if (message.equals("DIR-START"))
				{
					byte[] credentials = Arrays.copyOf(fields.getOrDefault(2, new byte[0]), 16);
					if (started)
					{
						reason = 261;
					}
					else if (!trimmed(credentials, 0).equals(user) || !trimmed(credentials, 8).equals(password))
					{
						reason = 289;
					}
					else
					{
						started = true;
						if (fields.containsKey(3))
						{
							byte[] data = fields.get(3);
							body = ByteBuffer.allocate(6 + data.length).putInt(6 + data.length).put((byte) 0)
									.put((byte) 3).put(data).array();
						}
					}
				}
				else if (message.equals("DIR-SEND"))
				{
					if (!started)
					{
						reason = 262;
					}
					else
					{
						byte[] packet = table.rowset(agent, fields.get(1));
						body = ByteBuffer.allocate(6 + packet.length).putInt(6 + packet.length).put((byte) 0)
								.put((byte) 1).put(packet).array();
					}
				}
				ByteBuffer reply = ByteBuffer.allocate(64 + body.length).putInt(64 + body.length);
				reply.put("Xn".getBytes(StandardCharsets.ISO_8859_1)).putShort((short) 0).putInt(buffer.getInt(8)).putInt(reason);
				reply.put(String.format("%-16s", "R-" + message).getBytes(StandardCharsets.ISO_8859_1));
				reply.put(request, 32, 32).put(body);
				socket.getOutputStream().write(reply.array());
				System.out.println("XnetAgent: " + message + " " + agent + ", reason " + reason);
				if (message.equals("DIR-STOP"))
				{
					return;
				}
			}
		}
		catch (EOFException e)
		{
			// the director closed the connection
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	static String text(byte[] bytes, int offset, int length)
	{
		return new String(bytes, offset, length, StandardCharsets.ISO_8859_1);
	}

	/** Eight characters from offset, trailing blanks and NULs removed. */
	static String trimmed(byte[] bytes, int offset)
	{
		return text(bytes, offset, 8).replaceAll("[ \\x00]+$", "");
	}

	/** Eight bytes, an eye catcher in EBCDIC. */
	static byte[] eye(String name)
	{
		return String.format("%-8s", name).getBytes(EBCDIC);
	}

	static class Column
	{
		String name;
		int type;
		int length;
		int scale;
		boolean nullable;
	}

	static class Table
	{
		static final Pattern COLUMN = Pattern.compile("\\s*(\\S+)\\s+(\\w+)\\((\\d+)(?:,(\\d+))?\\)(\\s+NULL)?\\s*");
		List<Column> columns = new ArrayList<>();
		List<String[]> rows = new ArrayList<>();

		Table(List<String> lines)
		{
			for (String definition : lines.get(0).split("\\|"))
			{
				Matcher m = COLUMN.matcher(definition);
				if (!m.matches() || !types.containsKey(m.group(2).toUpperCase()))
				{
					throw new IllegalArgumentException("Bad column: " + definition);
				}
				Column column = new Column();
				column.name = m.group(1);
				column.type = types.get(m.group(2).toUpperCase());
				column.length = Integer.parseInt(m.group(3));
				column.scale = m.group(4) == null ? 0 : Integer.parseInt(m.group(4));
				column.nullable = m.group(5) != null;
				columns.add(column);
			}
			for (String line : lines.subList(1, lines.size()))
			{
				if (!line.isBlank())
				{
					rows.add(Arrays.copyOf(line.split("\\|", -1), columns.size()));
				}
			}
		}

		int columnIndex(String name)
		{
			for (int i = 0; i < columns.size(); i++)
			{
				if (columns.get(i).name.equalsIgnoreCase(name))
				{
					return i;
				}
			}
			return -1;
		}

		/** The rowset packet answering a query packet: one segment per query segment, then the status. */
		byte[] rowset(String agent, byte[] query) throws IOException
		{
			ByteBuffer q = ByteBuffer.wrap(query);
			short segments = q.getShort(4);
			short ccsid = q.getShort(6);
			int queryID = q.getInt(8);
			ByteArrayOutputStream packet = new ByteArrayOutputStream();
			String error = null;
			int found = 0;
			for (int s = 0, at = q.getShort(16); s < segments; s++, at += q.getInt(at))
			{
				int startRow = Math.max(q.getInt(at + 28), 1);
				int totalRows = q.getInt(at + 32);
				Map<Integer, String> where = new HashMap<>();
				for (int p = 0, next = at + q.getInt(at + 44); p < q.getInt(at + 48); p++)
				{
					int nameLength = q.getInt(next);
					int valueLength = q.getInt(next + 4);
					String name = text(query, next + 8, nameLength).trim();
					int column = columnIndex(name);
					if (column < 0)
					{
						error = "Column " + name + " not found";
					}
					where.put(column, text(query, next + 8 + nameLength, valueLength).trim());
					next += 8 + nameLength + valueLength;
				}
				List<String[]> selected = new ArrayList<>();
				int matched = 0;
				for (String[] row : rows)
				{
					boolean matches = error == null;
					for (Map.Entry<Integer, String> e : where.entrySet())
					{
						matches = matches && e.getValue().equals(String.valueOf(row[e.getKey()]).trim());
					}
					if (matches && ++matched >= startRow && (totalRows == 0 || selected.size() < totalRows))
					{
						selected.add(row);
					}
				}
				found += selected.size();
				packet.write(segment(agent, ccsid, queryID, startRow, selected));
			}
			byte[] message = (error != null ? error : found + " rows").getBytes(EBCDIC);
			ByteBuffer status = ByteBuffer.allocate(30 + message.length).putInt(30 + message.length).put(eye("STATUS"));
			status.putShort((short) 0).putShort((short) 30).putShort(ccsid).putShort((short) 0);
			status.putInt(error != null ? 8 : 0).putInt(0).putShort((short) message.length).put(message);
			packet.write(status.array());
			return ByteBuffer.allocate(8 + packet.size()).putInt(8 + packet.size()).putShort((short) (segments + 1))
					.putShort((short) 8).put(packet.toByteArray()).array();
		}

		/** A rowset segment: its 60-byte head, the columns (a null indicator before each nullable one), the rows. */
		byte[] segment(String agent, short ccsid, int queryID, int startRow, List<String[]> selected) throws IOException
		{
			ByteArrayOutputStream columnBytes = new ByteArrayOutputStream();
			ByteArrayOutputStream rowBytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(columnBytes);
			int count = 0;
			for (Column column : columns)
			{
				if (column.nullable)
				{
					out.write(String.format("%-30s", "").getBytes(StandardCharsets.ISO_8859_1));
					out.writeShort(1);
					out.writeShort(2);
					count++;
				}
				out.write(String.format("%-30.30s", column.name).getBytes(StandardCharsets.ISO_8859_1));
				out.writeShort(column.type + (column.nullable ? 1 : 0));
				out.writeShort(column.type == 484 ? column.length << 8 | column.scale : column.length);
				count++;
			}
			out = new DataOutputStream(rowBytes);
			for (String[] row : selected)
			{
				for (int i = 0; i < columns.size(); i++)
				{
					encode(out, columns.get(i), row[i] == null ? "" : row[i]);
				}
			}
			ByteBuffer head = ByteBuffer.allocate(60 + columnBytes.size() + rowBytes.size());
			head.putInt(head.capacity()).put(eye("ROWSET")).put((byte) 0).put((byte) 0).putShort((short) 60);
			head.put(String.format("%-18.18s", agent).getBytes(StandardCharsets.ISO_8859_1)).putShort(ccsid);
			head.putInt(count).putInt(60).putInt(startRow).putInt(selected.size()).putInt(60 + columnBytes.size());
			head.putInt(queryID).put(columnBytes.toByteArray()).put(rowBytes.toByteArray());
			return head.array();
		}

		/** One value as the library's XnetRowsetSegment.processData reads it; a null takes its bytes all the same. */
		static void encode(DataOutputStream out, Column column, String value) throws IOException
		{
			boolean isNull = column.nullable && value.isEmpty();
			if (column.nullable)
			{
				out.writeShort(isNull ? -1 : 0);
			}
			value = isNull ? "" : value.trim();
			switch (column.type)
			{
			case 456:
				out.writeShort(value.length());
				out.write(value.getBytes(StandardCharsets.ISO_8859_1));
				break;
			case 500:
				out.writeShort(isNull ? 0 : Short.parseShort(value));
				break;
			case 496:
				out.writeInt(isNull ? 0 : Integer.parseInt(value));
				break;
			case 130:
				out.writeLong(isNull ? 0 : Long.parseLong(value));
				break;
			case 480:
				if (column.length == 4)
				{
					out.writeFloat(isNull ? 0 : Float.parseFloat(value));
				}
				else
				{
					out.writeDouble(isNull ? 0 : Double.parseDouble(value));
				}
				break;
			case 484:
				BigDecimal number = new BigDecimal(isNull ? "0" : value).setScale(column.scale, RoundingMode.HALF_UP);
				String digits = number.unscaledValue().abs().toString();
				int size = column.length / 2 + 1;
				out.write(HexFormat.of().parseHex("0".repeat(2 * size - 1 - digits.length()) + digits
						+ (number.signum() < 0 ? "d" : "c")));
				break;
			case 4548:
				out.write(Arrays.copyOf(HexFormat.of().parseHex(value), column.length));
				break;
			default:
				out.write(String.format("%-" + column.length + "." + column.length + "s", value)
						.getBytes(StandardCharsets.ISO_8859_1));
			}
		}
	}
}
