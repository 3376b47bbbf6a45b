package Xnet;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;

/**
XnetField represents an XNET field
	
The following fields are supported.
	
<P>
XNF_TYPE_CHARACTERSET: This field allows callers to request, or the 
agent to set (in the reply) the character set in which data is 
represented.
</P>

<P>
A field with this type can be used to request a character set change, with 
the data for the field overlayed with the new character set. Changing the 
character set of fields might invalidate subsequent fields, causing Xnet 
to fail certain requests to the Agent. This is a "requester-set" field.
</P>

<P>
XNF_TYPE_CREDENTIALS: This field is used to specify security credentials. 
These credentials can include user ID and password values. This field can 
be sent from the requester to the Agent.
</P>

The following details the credentials field character layout.
<PRE>
char   uid[8]   UserID
char   pwd[8]   PassWord
</PRE>

<P>
XNF_TYPE_DATA: This field is used to pass data. It can be used with text or 
binary data. The length of the data does not have to be a multiple of four.
</P>
*/

public class XnetField extends XnetCommon
{
	private int fieldLength = 0;
	private char[] revision_type = new char [2];
	private byte [] fieldData;

/**
Fields can contain data and that field data can be specified with
one of the following constants.
*/
	public static char XNF_TYPE_DATA = 0x01;
/**
Fields can contain credentials such as userid and password and that field data
can be specified with one of the following constants.
*/
	public static char XNF_TYPE_CREDENTIALS = 0x02;
/**
Fields can specify the characterset in use and transmitted data can be controlled
with one of the following constants.
*/
	public static char XNF_TYPE_CHARACTERSET = 0x03;

	
	public static int XNF_STANDARD_LENGTH = 6;
/**
Creates an XnetField using the passed on Xnet connection
*/
	public XnetField(Xnet_2 xnet) throws Exception
	{
		revision_type[0] = 0x00;
		this.out = xnet.getOutputStream();
		this.in = xnet.getInputStream();
	}
/**
Dumps fieldData characteristics
*/
	public void dumpData()
	{
		System.out.println("XNF Length:" + fieldLength);
		System.out.println("revision:" + revision_type[0]);
		System.out.println("type:" + revision_type[1]);
		// Credentials hold a password, so they are not printed.
		if (revision_type[1] == XNF_TYPE_CREDENTIALS) System.out.println("FieldData:********");
		else System.out.println("FieldData:" + getString(fieldData));
	}
/**
	Returns the XnetField as a byte array
*/
	public byte [] getBytes()
	{
		byte [] xnf;
		if (fieldData != null)
		{
			xnf = new byte [fieldLength];
			int counter = 0;
			counter = copyBytes(getBytes(fieldLength), 0, xnf, counter, false);
			counter = copyBytes(revision_type, 0, xnf, counter, false);
			counter = copyBytes(fieldData, 0, xnf, counter, false);
		}
		else
		{
			xnf = new byte [XNF_STANDARD_LENGTH];
			int counter = 0;
			counter = copyBytes(getBytes(fieldLength), 0, xnf, counter, false);
			counter = copyBytes(revision_type, 0, xnf, counter, false);
		}
		return xnf;
	}
	
/**
* Returns the field data.
*/
	public byte[] getData()
	{
		return fieldData;
	}
/**
* Returns the length of this field including the standard header.
*/
	public int getLength()
	{
		return fieldLength;
	}
/**
* Gets the field (XNF_TYPE_X) type
*/
	public char getType()
	{
		return revision_type[1];
	}
/**
	Receives all the data for this XnetField
	@exception Exception
*/
	public void receiveData() throws Exception 
	{
		Xnet_2.logMessage("FieldLength receiveing(XnetField.receiveData():" + fieldLength);
		if (fieldLength > 0) readChars(in, fieldData);
	}
	/**
	* Receives all the data for this XnetField
	* Same as calling receiveHeader, setLength then receiveData.
	* @exception Exception
	 */
	public void receive() throws Exception
	{
		receiveHeader();
		if (fieldLength > XNF_STANDARD_LENGTH)
		{
			int dataLength = fieldLength - XNF_STANDARD_LENGTH;
			fieldData = null;
			Xnet_2.logMessage("FieldLength receiveing(XnetField.receiveData():" + fieldLength);
			// The data buffer grows with the bytes actually received.
			if (fieldLength > 0) fieldData = readFieldData(dataLength);
		}
		else
		{
			Xnet_2.logMessage("Invalid call to receive field data");
		}
	}
/**
	Reads the given number of data bytes, growing the buffer as they arrive.
*/
	private byte[] readFieldData(int dataLength) throws Exception
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] chunk = new byte[Math.min(dataLength, 8192)];
		while (data.size() < dataLength)
		{
			int count = in.read(chunk, 0, Math.min(chunk.length, dataLength - data.size()));
			if (count < 0) throw new EOFException();
			data.write(chunk, 0, count);
		}
		return data.toByteArray();
	}
/**
	Receive the standard part of this XnetField.
	@exception Exception
*/
	public void receiveHeader() throws Exception 
	{
		readChars(in, tempInt);
		fieldLength = getInt(tempInt);
		readChars(in, revision_type);
	}
/**
	Sends all the data for this XnetField
	@exception Exception
*/
	public void sendData() throws Exception 
	{
		out.write(getBytes());
	}
	
	/**
	* Method to set credentials for the connection session.
	* @param userName User ID of the connection.
	* @param password Associated password of the userName.
	* @param dataLength Length of the credentials data.
	* @exception Exception
	 */
		public void setCredentials(String userName, String password, int dataLength) throws Exception
		{
			if ((userName.length() > 8) || 
				(password.length() > 8) ||
				(dataLength < userName.length() + password.length()))
				throw new ArrayIndexOutOfBoundsException();
			fieldLength = dataLength + XNF_STANDARD_LENGTH;
			fieldData = new byte[dataLength];
			copyBytes((String.format("%-8s", userName) + password).toCharArray(), 0, fieldData, 0, false);
		}
	/**
	* Method to set credentials for the connection session.
	* @param uName User ID of the connection.
	* @param password Associated password of the userName.
	* @param dataLength Length of the credentials data.
	* @exception Exception
	 */
		public void setCredentials(char[] uName, String password, int dataLength) throws Exception
		{
			String userName = getString(uName);
			if ((userName.length() > 8) || 
				(password.length() > 8) ||
				(dataLength < userName.length() + password.length()))
				throw new ArrayIndexOutOfBoundsException();
			fieldLength = dataLength + XNF_STANDARD_LENGTH;
			fieldData = new byte[dataLength];
			int counter = 0;
			counter = copyBytes(String.format("%-8s", userName).toCharArray(), 0, fieldData, counter, false);
			copyBytes(password.toCharArray(), 0, fieldData, counter, false);
		}
	/**
	* Method to set credentials for the connection session.
	* @param uName User ID of the connection.
	* @param password Associated password of the userName.
	* @param dataLength Length of the credentials data.
	* @exception Exception
	 */
		public void setCredentials(char[] uName, char[] password, int dataLength) throws Exception
		{
			String userName = getString(uName);
			String pass = getString(password);
			if ((userName.length() > 8) || 
				(pass.length() > 8) ||
				(dataLength < userName.length() + pass.length()))
				throw new ArrayIndexOutOfBoundsException();
			fieldLength = dataLength + XNF_STANDARD_LENGTH;
			fieldData = new byte[dataLength];
			int counter = 0;
			counter = copyBytes(String.format("%-8s", userName).toCharArray(), 0, fieldData, counter, false);
			copyBytes(password, 0, fieldData, counter, false);
		}
/**
	Sets the XnetField's data.
	@param dataLength Length of the data
	@param data Byte array representing data
*/
	public void setData(int dataLength, byte[] data)
	{
		fieldData = new byte [dataLength];
		fieldLength = dataLength + XNF_STANDARD_LENGTH;
		copyBytes(data, 0, fieldData, 0, false);
	}
/**
	Sets the XnetField's data.
	@param dataLength Length of the data
	@param data String representing data
*/
	public void setData(int dataLength, String data)
	{
		fieldData = new byte [dataLength];
		fieldLength = dataLength + XNF_STANDARD_LENGTH;
		copyBytes(data.toCharArray(), 0, fieldData, 0, false);
	}
	/**
	* Sets the XnetField's data.
	* <p>If data length is more than setDataLength was called with
	* then a <code>ArrayIndexOutOfBoundsException</code> is thrown.
	* @param data String representing data
	* @exception Exception
	 */
		public void setData(String data) throws Exception
		{
			if ((fieldData == null) && (fieldLength == 0)) throw new NullPointerException();
			if (fieldLength < data.length() + XNF_STANDARD_LENGTH) throw new ArrayIndexOutOfBoundsException();
			if (fieldData == null) fieldData = new byte[fieldLength - XNF_STANDARD_LENGTH];
			copyBytes(data.toCharArray(), 0, fieldData, 0, false);
		}
/**
	Set the length for the XnetField's data.
	@param dataLength Length of the data
*/
	public void setDataLength(int dataLength)
	{
		fieldData = null;
		fieldLength = dataLength + XNF_STANDARD_LENGTH;
	}
	
/**
* Sets the data type for this field.
* Use one of the XnetField.XNF_TYPE_* predefined values.
 */
	public void setFieldType(char type)
	{
		revision_type[1] = type;
	}
	/**
	* Sets the length of this field/type
	* @param length Standard header length and data length.
	 */
		public void setLength(int length)
		{
			fieldData = null;
			if (length != 0) fieldData = new byte[length - XNF_STANDARD_LENGTH];
			fieldLength = length;
			
		}
/**
	Writes the standard part of the XnetData field to the OutputStream.
	
	@exception Exception
*/
	public void writeStandardHeader() throws Exception
	{
		byte [] xnf = new byte[XNF_STANDARD_LENGTH];
		int counter = 0;
		counter = copyBytes(getBytes(fieldLength), 0, xnf, counter, false);
		counter = copyBytes(revision_type, 0, xnf, counter, false);
		out.write(xnf);
	}
}
