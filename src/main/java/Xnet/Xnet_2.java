/*
 * Opens a TCP client connection and exchanges packets built from XnetHeader, XnetField and
 * XnetQuery objects over its streams. Outgoing packets are put together in one byte array: header
 * first, then field bytes, then query bytes, and written in a single call. Replies are read by
 * handing the header, field or rowset the work of receiving, then throwing away any bytes still
 * buffered. The log switch and date format are static, so the most recent constructor sets them
 * for every instance. An optional background thread copies raw input to a file.
 */
package Xnet;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Xnet_2
{    
    
    private Socket socket;

    /**
     * Static and shared by all instances; each public constructor overwrites it.
     */
    private static boolean consoleDump;

    protected InputStream in;
    protected OutputStream out;
    
    /**
     * Static; logMessage relies on it being set, which only the public constructors do.
     */
    private static SimpleDateFormat ft;
    
    public static void logMessage(String str)
    {
        if(consoleDump == true)
        {
            Date date = new Date();
            System.out.println(ft.format(date) + " " + str);
        }
    }
    
    /**
     * Leaves socket and both streams null, so the stream getters throw until a subclass assigns
     * them.
     */
    protected Xnet_2()
    {
    }
    
    /**
     * The log switch is set before the socket opens, so a failed connect still leaves it changed
     * for all instances.
     */
    public Xnet_2(String ip, int port, boolean logging) throws Exception
    {
        consoleDump = logging;
        socket = new Socket(ip, port);
        in = socket.getInputStream();
        out = socket.getOutputStream();
        
        // Format Date output string
        ft = new SimpleDateFormat ("E yyyy MMM dd-hh.mm.ss a zzz");
        // Logged only after ft is assigned, because logMessage formats with it.
        logMessage("Connected to " + socket.getRemoteSocketAddress() + ",Local addr:" + socket.getLocalSocketAddress());
    }
    
    public Xnet_2(String ip, int port) throws Exception
    {
        socket = new Socket(ip, port);
        in = socket.getInputStream();
        out = socket.getOutputStream();
        
        // Format Date output string
        ft = new SimpleDateFormat ("E yyyy MMM dd-hh.mm.ss a zzz");
        consoleDump = false;
    }
    
    public void closeConnection() throws Exception
    {
        in.close();
        out.close();
        socket.close();
    }
    
    /**
     * The buffer is sized from the standard header length plus the field length; the query's bytes
     * are not counted in it. For a field of length 8, the buffer is the standard length plus 8,
     * filled header first, then field, then query.
     */
    public byte[] getBytes(XnetHeader header, XnetField field, XnetQuery query)
    {
        byte[] tByte;
        byte[] data;
        if(field != null)
        {
            data = new byte[XnetHeader.XNH_STANDARD_LENGTH + field.getLength()];
        }
        else
        {
            data = new byte[XnetHeader.XNH_STANDARD_LENGTH];
        }
        int counter = 0;
        if(header != null)
        {
            tByte = header.getBytes();
            if(tByte != null)
            {
                for(int i = 0; i < tByte.length; i++)
                {
                    data[counter++] = tByte[i];
                }
            }
        }
        if(field != null)
        {
            // A field of length zero adds no bytes, even when it is not null.
            if(field.getLength() > 0)
            {
                tByte = field.getBytes();
                for(int i = 0; i < tByte.length; i++)
                {
                    data[counter++] = tByte[i];
                }
            }
        }
        if(query != null)
        {
            tByte = query.getPacketBytes();
            for(int i = 0; i < tByte.length; i++)
            {
                data[counter++] = tByte[i];
            }
        }
        return(data);
    }
    
    /**
     * The total size comes from header.getLength(). field[0] is read directly, so the array needs
     * at least one element. Elements from index 1 onward are appended after the single-field
     * packet.
     */
    public byte[] getBytes(XnetHeader header, XnetField[] field, XnetQuery query)
    {
        byte[] tByte;
        byte[] data;
        data = new byte[header.getLength()];
        int counter = 0;
        tByte = getBytes(header, field[0], query);
        for(int i = 0; i < tByte.length; i++)
        {
            data[counter++] = tByte[i];
        }
        for(int i = 1; i < field.length; i++)
        {
            if(field[i] != null)
            {
                if(field[i].getLength() > 0)
                {
                    tByte = field[i].getBytes();
                    for(int j = 0; j < tByte.length; j++)
                    {
                        data[counter++] = tByte[j];
                    }
                }
            }
        }
        return(data);
    }
    
    public InputStream getInputStream() throws Exception
    {
        if(in == null)
        {
            throw new NullPointerException();
        }
        return(in);
    }
    
    public OutputStream getOutputStream() throws Exception
    {
        if(out == null)
        {
            throw new NullPointerException();
        }
        return(out);
    }
    
    /**
     * A null field is rejected only after the header has been received. Field bytes are read only
     * when the header length is larger than the standard length.
     */
    public void readBytes(XnetHeader header, XnetField field) throws Exception
    {
        /* wait for header bytes to arrive */
        header.receiveData();
        
        if(field == null)
        {
            throw new NullPointerException();
        }
        if(header.getLength() > XnetHeader.XNH_STANDARD_LENGTH)
        {
            logMessage("Xnet.readBytes():receiving field area");
            field.receive();
        }
        // Discards whatever is already buffered, so the next read starts at fresh data.
        while(in.available() > 0)
        {
            in.skip(in.available());
        }
    }
    
    /**
     * The rowset is read from the raw input stream only when the field header reports a length
     * beyond its standard size.
     */
    public void readBytes(XnetHeader header, XnetField field, XnetRowset rowset) throws Exception
    {
        if(header != null && field != null && rowset != null)
        {
            /* wait for header bytes to arrive */
            header.receiveData();
            if(header.getLength() > XnetHeader.XNH_STANDARD_LENGTH)
            {
                field.receiveHeader();
                if(field.getLength() > XnetField.XNF_STANDARD_LENGTH)
                {
                    rowset.receiveData(in);
                }
            }
            while(in.available() > 0)
            {
                in.skip(in.available());
            }
        }
        else
        {
            throw new NullPointerException();
        }
    }
    
    public void writeBytes(XnetHeader header, XnetField field, XnetQuery query) throws Exception
    {
        byte[] data = getBytes(header, field, query);
        out.write(data);
    }
    
    public void writeMBytes(XnetHeader header, XnetField[] field, XnetQuery query) throws Exception
    {
        byte[] data = getBytes(header, field, query);
        out.write(data);
    }
    
    /**
     * Each call starts another reader thread on the same input stream.
     */
    public void keepReading()
    {
        new ReadAll();
    }
    
    /**
     * Volatile, so a value set by another thread reaches the reader thread's wait loop.
     */
    private volatile boolean dummyRead;
    public boolean getDummyRead()
    {
        return(dummyRead);
    }
    
    public void setDummyRead(boolean value)
    {
        dummyRead = value;
    }
    
    private class ReadAll
            extends Thread
    {
        OutputStream fOut;
        public ReadAll()
        {
            try
            {
                // Opens the file in the working directory. If that fails, the thread never starts.
                fOut = new FileOutputStream("dummy.rtf");
                start();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        public void run()
        {
            int ch;
            try
            {
                while(true)
                {
                    ch = in.read();
                    if(ch != -1)
                    {
                        // Each byte becomes five output bytes: the byte, a dash, the byte again,
                        // then CR and LF.
                        fOut.write(ch);
                        fOut.write("-".getBytes()[0]);
                        fOut.write(ch);
                        fOut.write(13);
                        fOut.write(10);
                    }
                    else
                    {
                        // end of stream: wait until the flag is cleared again
                        dummyRead = true;
                        // Waits in 10-second sleeps until setDummyRead(false), then goes back to
                        // reading.
                        while(dummyRead == true)
                        {
                            sleep(10000);
                        }
                    }
                }
            }
            catch(Exception e)
            {
                // Any exception ends the thread and closes the file.
                e.printStackTrace();
                try
                {
                    fOut.close();
                }
                catch(Exception e2)
                {
                    
                }
            }
    }
};
}
