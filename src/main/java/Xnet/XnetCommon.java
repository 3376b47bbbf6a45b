package Xnet;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
	Methods common to all XnetXxxx classes.
*/
public abstract class XnetCommon
{
	protected InputStream in; 
	protected OutputStream out;
	/** Temporary container for receiving integers.*/
	protected byte[] tempInt = new byte[XNET_INT];
	/** Temporary container for receiving short integers.*/
	protected byte[] tempShort = new byte[XNET_SHORT];


	private static String[] messageString = null;

/**
Decodes the platform-default bytes of a String using the IBM EBCDIC 500 codepage 
@return the decoded String.
*/

	protected String decodeEbcdic(String text) throws Exception
	{
		return new String(text.getBytes(),"IBM500");
	}
/**
Decodes a byte array using the IBM EBCDIC 500 codepage
@param bytes - EBCDIC 500 bytes to decode.
@return the decoded String.
*/
	protected String decodeEbcdic(byte [] bytes) throws Exception
	{
		return new String(bytes,"IBM500");
	}
/**
	Method to copy bytes from one byte array to another.
	@param	source The source array of bytes
	@param	sourceIndex The index into the source array of where to start copying
	@param	destination Destination array for the bytes
	@param	destinationIndex Index into the destination for where to copy the data.
	@param	returnSourceIndex If true then return value is the source index.
							If false then return value is destination index.
*/
	protected int copyBytes(byte[] source, int sourceIndex, byte[] destination, int destinationIndex, boolean returnSourceIndex)
	{
		while ((sourceIndex < source.length) && (destinationIndex < destination.length))
		{
			destination[destinationIndex++] = source[sourceIndex++];
		}
		if (returnSourceIndex) return sourceIndex;
		return destinationIndex;
	}
/**
	Method to copy bytes from one byte array to a character array.
	@param	source The source array of bytes
	@param	sourceIndex The index into the source array of where to start copying
	@param	destination Destination array for the bytes
	@param	destinationIndex Index into the destination for where to copy the data.
	@param	returnSourceIndex If true then return value is the source index.
							If false then return value is destination index.
*/
	protected int copyBytes(byte[] source, int sourceIndex, char[] destination, int destinationIndex, boolean returnSourceIndex)
	{
		while ((sourceIndex < source.length) && (destinationIndex < destination.length))
		{
			destination[destinationIndex++] = (char) unsignedToBytes(source[sourceIndex++]);
		}
		if (returnSourceIndex) return sourceIndex;
		return destinationIndex;
	}
/**
	Method to copy characters from one character array to a byte array.
	@param	source The source array of characters
	@param	sourceIndex The index into the source array of where to start copying
	@param	destination Destination array for the bytes
	@param	destinationIndex Index into the destination for where to copy the data.
	@param	returnSourceIndex If true then return value is the source index.
							If false then return value is destination index.
*/
	protected int copyBytes(char[] source, int sourceIndex, byte[] destination, int destinationIndex, boolean returnSourceIndex)
	{
		while ((sourceIndex < source.length) && (destinationIndex < destination.length))
		{
			destination[destinationIndex++] = (byte) source[sourceIndex++];
		}
		if (returnSourceIndex) return sourceIndex;
		return destinationIndex;
	}
/**
Dumps the data for this class
*/
	public abstract void dumpData();
/**
Complete the data flow using <code>\n\r</code> as the terminator.

@param	out	OutputStream to use to write <code>\n\r</code> 
@exception Exception
*/
	@Deprecated
	public void forceCompleteData(OutputStream out) throws Exception
	{
		out.write(10);
		out.write(13);
	}
/**
	Creates a 4 byte integer array from the input integer
*/	
	protected byte[] getBytes(int value)
	{
		return ByteBuffer.allocate(XNET_INT).putInt(value).array();

	}
/**
	Creates a 2 byte short integer array from the input short integer
*/	
	protected byte[] getBytes(short value)
	{
		return ByteBuffer.allocate(XNET_SHORT).putShort(value).array();

	}
/**
	Creates an integer from the byte array passed
*/
	protected int getInt(byte[] bytes) throws Exception
	{
		if (bytes.length != XNET_INT) throw new IllegalAccessException("Input not of length 4");
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		return buffer.getInt();
	}

/**
* Get a long int from a byte array
* @param bytes - byte array containing the long int.
* @return The long int extracted from the byte array.
 */
	protected long getLong(byte[] bytes) throws Exception
	{
		if (bytes.length != XNET_LONG_INT) throw new IllegalAccessException("Input not of length 4");
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		return buffer.getLong();
	}
/**
	Creates an integer from the byte array passed
*/
	public static int getInteger(byte[] bytes) throws Exception
	{
		if (bytes.length != XNET_INT) throw new IllegalAccessException("Input not of length 4");
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		return buffer.getInt();
	}
/**
	Creates a short integer from the byte array passed
*/
	protected short getShort(byte[] bytes) throws Exception
	{
		if (bytes.length != XNET_SHORT) throw new IllegalAccessException("Input not of length 2");
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		return buffer.getShort();
	}
/**
	Creates a short integer from the byte array passed
*/
	public static short getShortInteger(byte[] bytes) throws Exception
	{
		if (bytes.length != XNET_SHORT) throw new IllegalAccessException("Input not of length 4");
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		return buffer.getShort();
	}
/**
Converts a byte array into a float value.

@param bytes	Byte array to convert
@return Float value of byte array
*/		
	public float getFloat (byte [] bytes) throws Exception
	{
		if (bytes.length != 4) throw new IllegalAccessException("Input not of length 8");
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		return buffer.getFloat();
	}
/**
Converts a byte array to a double value.

@param bytes	Byte array to convert
@return Double value of byte array
@exception Exception
*/		
	public double getDouble (byte [] bytes) throws Exception
	{
		if (bytes.length != 8) throw new IllegalAccessException("Input not of length 8");
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		return buffer.getDouble();
	}
/**
	Get a string from a byte array
*/
	protected String getString(byte[] bytes)
	{
		String str = null;
		if (bytes != null)
		{
			str = "";
			for (int i = 0; i < bytes.length; i++)
			{
				str = str + (char) unsignedToBytes(bytes[i]);
			}
			return str;
		}
		return str;
	}
/**
	Get a string from a character array
*/
	protected String getString(char[] chars)
	{
		String str = "";
		for (int i = 0; i < chars.length; i++)
		{
			str = str + chars[i];
		}
		return str;
	}
/**
	Method to convert an unsigned value held in a byte to a 
	non-negative integer
	@param b byte containing the unsigned value 
*/
	public static int unsignedToBytes(byte b) 
	{
		return b & 0xFF;
	}
/**
* Reads a byte array from the passed on InputStream.
* @param in Stream to read bytes from.
* @param buffer Byte array to hold the bytes read.
* @exception Exception
*/
	protected void readChars(InputStream in, byte[] buffer) throws Exception
	{
		new DataInputStream(in).readFully(buffer);
	}
/**
* Reads a character array from the passed on InputStream.
* @param in Stream to read characters from.
* @param chars Character array to hold the characters read.
* @exception Exception
*/
	protected void readChars(InputStream in, char[] chars) throws Exception
	{
		byte[] buffer = new byte[chars.length];
		readChars(in, buffer);
		for (int i = 0; i < chars.length; i++)
		{
			chars[i] = (char) unsignedToBytes(buffer[i]);
		}
	}
/**
Method to receive the data for this class
@exception Exception
*/
	public abstract void receiveData() throws Exception;
/**
	Replaces the temporary byte arrays with fresh ones.
*/
	protected void reset()
	{
		tempInt = null;
		tempShort = null;
		java.lang.System.gc();	
		tempInt = new byte[XNET_INT];
		tempShort = new byte[XNET_SHORT];
	}
/**
Method to send the data for this class
@exception Exception
*/
	public abstract void sendData() throws Exception;
/**
	Writes a character array.
	@param out Output stream
	@param chars Character Array
	@exception Exception
*/

	protected void writeChars(OutputStream out, char[] chars) throws Exception
	{
		for (int i = 0; i < chars.length; i++) out.write(chars[i]);
	}
/**
	Moves a <code>String</code> into a supplied character array  padding 
	the <code>String</code> with blanks if the char array is longer than 
	the <code>String</code>.
	@param ID Character array to move String into.
	@param id Characrter String to move into character array.
*/
 
	protected void writeStringToChar(char[] ID, String id)
	{
		if (ID.length < id.length())
		{
			for (int i = 0; i < ID.length; i++) ID[i] = id.charAt(i);
		}
		else
		{
			for (int i = 0; i < ID.length; i++) ID[i] = ' ';
			for (int i = 0; i < id.length(); i++) ID[i] = id.charAt(i);
		}		
	}
	
	public static String getMessage(int errorCode)
		{
			String returnString = null;
			if ((messageString != null) && (errorCode < messageString.length))
			{
				returnString = messageString[errorCode];
			}
			return returnString;
		}

	public static int Xnet_xnrFUNC_Xnet_Connect = 1;
	public static int Xnet_xnrFUNC_Xnet_Disconnect = 2;
	public static int Xnet_xnrFUNC_Xnet_Complete = 3;
	public static int Xnet_xnrFUNC_Agent_Test = 4;
	public static int Xnet_xnrFUNC_Agent_Up = 5;
	public static int Xnet_xnrFUNC_Agent_Down = 6;
	public static int Xnet_xnrFUNC_Agent_Receive = 7;
	public static int Xnet_xnrFUNC_Agent_Reply = 8;
	public static int Xnet_xnrFUNC_Agent_Notify = 9;
	public static int PXN_RC_OK = 0;
	public static int PXN_RC_Xnet_inactive = 101;
	public static int PXN_RC_Bad_parameter = 102;
	public static int PXN_RC_Bad_parameter_address = 103;
	public static int PXN_RC_Bad_parameter_value = 104;
	public static int PXN_RC_Bad_syntax = 105;
	public static int PXN_RC_Bad_command = 106;
	public static int PXN_RC_Bad_environment = 107;
	public static int PXN_RC_ASCRE_failed = 108;
	public static int PXN_RC_ALESERV_add_failed = 109;
	public static int PXN_RC_ALESERV_delete_failed = 110;
	public static int PXN_RC_ALESERV_extracth_failed = 111;
	public static int PXN_RC_POST_failed = 112;
	public static int PXN_RC_Processing_error = 113;
	public static int PXN_RC_Data_area_too_large = 114;
	public static int PXN_RC_TPROT_translation_error = 115;
	public static int PXN_RC_TPROT_access_error = 116;
	public static int PXN_RS_OK = 0;
	public static int PXN_RS_Bad_PXMSSWA_pointer = 151;
	public static int PXN_RS_Bad_PXNV_pointer = 152;
	public static int PXN_RS_Bad_XNR_pointer = 153;
	public static int PXN_RS_Bad_IXN_pointer = 154;
	public static int PXN_RS_Bad_Home_STOKEN = 155;
	public static int PXN_RS_Bad_pxnvALET = 156;
	public static int PXN_RS_Storage_obtain_failed = 157;
	public static int PXN_RS_XNW_queueing_failed = 158;
	public static int PXN_RS_Bad_Agent_storage = 159;
	public static int Xnet_RC_OK = 0;
	public static int Xnet_RC_Bad_parameter_list = 201;
	public static int Xnet_RC_Bad_parameter_address = 202;
	public static int Xnet_RC_Bad_parameter_value = 203;
	public static int Xnet_RC_Xnet_request_failed = 204;
	public static int Xnet_RC_XMREQ_failed = 205;
	public static int Xnet_RS_OK = 0;
	public static int Xnet_RS_Parameter_1 = 251;
	public static int Xnet_RS_Parameter_2 = 252;
	public static int Xnet_RS_Parameter_3 = 253;
	public static int Xnet_RS_Parameter_4 = 254;
	public static int Xnet_RS_Parameter_5 = 255;
	public static int Xnet_RS_Parameter_6 = 256;
	public static int Xnet_RS_Parameter_7 = 257;
	public static int Xnet_RS_Parameter_8 = 258;
	public static int Xnet_RS_Parameter_9 = 259;
	public static int Xnet_RS_Parameter_10 = 260;
	public static int Xnet_RS_Already_connected = 261;
	public static int Xnet_RS_Not_connected = 262;
	public static int Xnet_RS_Xmanager_not_active = 263;
	public static int Xnet_RS_Invalid_XMANID = 264;
	public static int Xnet_RS_Invalid_XNR_address = 265;
	public static int Xnet_RS_Invalid_function_code = 266;
	public static int Xnet_RS_Invalid_Agent_ID = 267;
	public static int Xnet_RS_Invalid_Director_ID = 268;
	public static int Xnet_RS_Invalid_ECB_address = 269;
	public static int Xnet_RS_Not_found = 270;
	public static int Xnet_RS_Agent_not_found = 271;
	public static int Xnet_RS_Director_not_found = 272;
	public static int Xnet_RS_Duplicate_Agent = 273;
	public static int Xnet_RS_Duplicate_Director = 274;
	public static int Xnet_RS_Info_string_length = 275;
	public static int Xnet_RS_Invalid_message_field = 276;
	public static int Xnet_RS_Build_area_too_small = 277;
	public static int Xnet_RS_Invalid_sequence_number = 278;
	public static int Xnet_RS_Receive_area_too_small = 279;
	public static int Xnet_RS_Reply_not_outstanding = 280;
	public static int Xnet_RS_TCP_send_failed = 281;
	public static int Xnet_RS_Agent_drop = 282;
	public static int Xnet_RS_Invalid_Agent_STOKEN = 283;
	public static int Xnet_RS_Invalid_ID_string = 284;
	public static int Xnet_RS_Definition_not_found = 285;
	public static int Xnet_RS_Invalid_request = 286;
	public static int Xnet_RS_Refused_by_definition = 287;
	public static int Xnet_RS_Invalid_revision_level = 288;
	public static int Xnet_RS_User_ID_verify_error = 289;
	public static int Xnet_RS_SAF_security_error = 290;
	public static int Xnet_RS_Credentials_required = 291;
	public static int Xnet_RS_Internal_error = 299;
	public static int Xnet_RS_Purging_Xnet_shutdown = 300;
	public static int Xnet_RS_Purging_Agent_Down = 301;
	public static int Xnet_RS_Purging_Director_Stop = 302;
	public static int Xnet_RS_Purging_Xmgr_unavailable = 303;
	public static int Xnet_RS_Purging_Agent_unavailable = 304;
	public static int Xnet_RS_Purging_TCP_error = 305;
	public static int Xnet_RS_Purging_Protocol_error = 306;
	public static int Xnet_RS_Purging_Task_canceled = 307;
	public static int Xnet_RS_Purging_Start_rejected = 308;
	public static int Xnet_RS_Purging_Agent_stopped = 309;
	public static int Xnet_RS_Purging_Director_stopped = 310;
	public static int Xnet_RS_Purging_Agent_lost = 311;
	public static int Xnet_RS_Purging_Xnet_stopped = 312;
	public static int Xnet_RS_Purging_Director_timeout = 313;
	public static int XNET_CHAR = 1;
	public static int XNET_INT = 4;
	public static int XNET_SHORT = 2;
	public static int XNET_TIMESTAMP = 26;
	public static int XNET_VC254_LENGTH_FIELD = 2;
	public static int XNET_LONG_INT = 8;

/**
	Fills messageString from the reason code names declared above: the code is the index and
	the name after its prefix, with blanks for underscores, is the message.
*/
	static
	{
		messageString = new String[Xnet_RS_Purging_Director_timeout + 1];
		try
		{
			for (java.lang.reflect.Field field : XnetCommon.class.getDeclaredFields())
			{
				String text = field.getName().replaceFirst("^(PXN|Xnet)_R[CS]_", "");
				if (!text.equals(field.getName())) messageString[field.getInt(null)] = text.replace('_', ' ');
			}
		}
		catch (IllegalAccessException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

/**
	Returns a readable message for a known reason code, otherwise the code itself.
*/
	public static String getErrorMessage(int code)
	{
		String returnValue = Integer.toString(code);
		if (code == Xnet_RS_Agent_not_found)
		{
			returnValue = "Agent not found";
		}
		else if (code == Xnet_RS_Already_connected)
		{
			returnValue = "Agent already connected";
		}
		else if (code == Xnet_RS_Duplicate_Agent)
		{
			returnValue = "Duplicate user/director ID.";
		}
		else if (code == Xnet_RS_User_ID_verify_error)
		{
			returnValue = "Authentication failed.";
		}
		return returnValue;
	}
}
