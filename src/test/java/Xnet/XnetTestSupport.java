package Xnet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds reply bytes laid out as the library reads them, and serves them on a loopback socket.
 */
class XnetTestSupport
{
	static final Charset EBCDIC = Charset.forName("IBM500");

	static byte[] join(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
		{
			out.writeBytes(part);
		}
		return out.toByteArray();
	}

	static byte[] ascii(String text)
	{
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	static String text(byte[] bytes, int offset, int length)
	{
		return new String(bytes, offset, length, StandardCharsets.ISO_8859_1);
	}

	/** A reply header: sequence 7, agent EMPLOYEE, director DIRECTOR. */
	static byte[] header(int length, int reason, String message)
	{
		return ByteBuffer.allocate(64).putInt(length).put(ascii("Xn")).putShort((short) 0).putInt(7).putInt(reason)
				.put(ascii(String.format("%-16s%-16s%-16s", message, "EMPLOYEE", "DIRECTOR"))).array();
	}

	/** A 34-byte column: the name blank padded to 30, the type, the two length bytes. */
	static byte[] column(String name, int type, int length)
	{
		return ByteBuffer.allocate(34).put(ascii(String.format("%-30s", name))).putShort((short) type)
				.putShort((short) length).array();
	}

	/** A rowset segment holding the given columns and row bytes. */
	static byte[] segment(int totalRows, byte[] columns, byte[] rows)
	{
		return ByteBuffer.allocate(60 + columns.length + rows.length).putInt(60 + columns.length + rows.length)
				.put(new byte[10]).putShort((short) 60).put(ascii(String.format("%-18s", "EMPLOYEE")))
				.putShort((short) 1208).putInt(columns.length / 34).putInt(60).putInt(1).putInt(totalRows)
				.putInt(60 + columns.length).putInt(42).put(columns).put(rows).array();
	}

	/** A rowset status, its message in EBCDIC. */
	static byte[] status(int errorCode, int reasonCode, String message)
	{
		byte[] text = message.getBytes(EBCDIC);
		return ByteBuffer.allocate(30 + text.length).putInt(30 + text.length).put(new byte[10]).putShort((short) 30)
				.putShort((short) 1208).putShort((short) 0).putInt(errorCode).putInt(reasonCode)
				.putShort((short) text.length).put(text).array();
	}

	/** A rowset packet: its 8-byte head, then the segments and the status. */
	static byte[] rowset(int segmentCount, byte[]... parts)
	{
		byte[] body = join(parts);
		return join(ByteBuffer.allocate(8).putInt(8 + body.length).putShort((short) segmentCount).putShort((short) 8)
				.array(), body);
	}

	/** A whole R-DIR-SEND reply carrying a rowset packet in a data field. */
	static byte[] rowsetReply(byte[] packet)
	{
		return join(header(64 + 6 + packet.length, 0, XnetHeader.R_DIR_SEND),
				ByteBuffer.allocate(6).putInt(6 + packet.length).put((byte) 0).put((byte) 1).array(), packet);
	}

	/** A stream that hands out one byte a read, as a network stream may. */
	static InputStream trickle(byte[] bytes)
	{
		return new ByteArrayInputStream(bytes)
		{
			@Override
			public synchronized int read(byte[] buffer, int offset, int length)
			{
				return super.read(buffer, offset, Math.min(length, 1));
			}
		};
	}

	static XnetRowset readRowset(byte[] packet) throws Exception
	{
		XnetRowset rowset = new XnetRowset();
		rowset.receiveData(trickle(packet));
		return rowset;
	}

	/** A connection whose streams are in memory, its input trickling, for parts that only need the streams. */
	static Xnet_2 memory(byte[] input, OutputStream output)
	{
		return new Xnet_2()
		{
			{
				in = trickle(input);
				out = output;
			}
		};
	}

	interface Action
	{
		void run() throws Exception;
	}

	/** What the action prints on System.out. */
	static String printed(Action action) throws Exception
	{
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try
		{
			action.run();
		}
		finally
		{
			System.setOut(console);
		}
		return out.toString();
	}

	/**
	 * An agent on 127.0.0.1: for each reply it reads one request (its length first) and keeps it,
	 * then writes the reply; then it closes the connection.
	 */
	static class LoopbackAgent extends Thread
	{
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final List<byte[]> requests = Collections.synchronizedList(new ArrayList<>());
		private final byte[][] replies;

		LoopbackAgent(byte[]... replies) throws IOException
		{
			this.replies = replies;
			setDaemon(true);
			start();
		}

		int port()
		{
			return server.getLocalPort();
		}

		@Override
		public void run()
		{
			try (ServerSocket listening = server; Socket socket = listening.accept())
			{
				DataInputStream in = new DataInputStream(socket.getInputStream());
				for (byte[] reply : replies)
				{
					byte[] request = new byte[in.readInt()];
					ByteBuffer.wrap(request).putInt(request.length);
					in.readFully(request, 4, request.length - 4);
					requests.add(request);
					socket.getOutputStream().write(reply);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
