package Xnet;

/**
This class represents an Xnet header.
<P>
The XNH (Xnet header) is passed on each and every interchange between
the requester and the agent. The header identifies the type of request
to run, transmits the return and reason codes back to the requester, and
associates a response with the original request.
</P>
<P>
The Xnet header contains the following fields:
</P>
<TABLE CELLSPACING=1 CELLPADDING=3 frame="border" rules="groups" border width="74%" >
	<CAPTION>
		<B>XNet header fields</B>
	</CAPTION>
	<THEAD>
		<TR>
			<TH>OFFSET</TH>
			<TH>TYPE</TH>
			<TH>NAME</TH>
			<TH>DESCRIPTION</TH>
		</TR>
	</THEAD><TFOOT>
	</TFOOT><TBODY>
		<TR>
			<TD>0</TD>
			<TD>int</TD>
			<TD>HeaderLength</TD>
			<TD>
	Length (in bytes) of the complete header including fields.</TD>
		</TR>
		<TR>
			<TD>4</TD>
			<TD>char[2]</TD>
			<TD>eyeCatcher</TD>
			<TD>The eyeCatcher is &lsquo;Xn&rsquo; to identify
			this packet as part of the Xnet protocol.</TD>
		</TR>
		<TR>
			<TD>6</TD>
			<TD>char[2]</TD>
			<TD>flags_revision</TD>
			<TD>flags_revision contains the flag bits and the revision level
			of Xnet.</TD>
		</TR>
		<TR>
			<TD>8</TD>
			<TD>int</TD>
			<TD>sequenceNumber</TD>
			<TD>Sequence number for this connection.</TD>
		</TR>
		<TR>
			<TD>12</TD>
			<TD>int</TD>
			<TD>reason</TD>
			<TD>Response and reason codes are set by return
			of this request. Valid return codes are listed in
			{@link Xnet.XnetCommon XnetCommon}.
			</TD>
		</TR>
		<TR>
			<TD>16</TD>
			<TD>char[16]</TD>
			<TD>messageID</TD>
			<TD>MessageID. An identifier available to the 
			requester and forwarded to the agent.
			</TD>
		</TR>
		<TR>
			<TD>32</TD>
			<TD>char[16]</TD>
			<TD>agentID</TD>
			<TD>Characters that identify the agent to which this header
			is routed.
			</TD>
		</TR>
		<TR>
			<TD>48</TD>
			<TD>char[16]</TD>
			<TD>directorID</TD>
			<TD>Characters that identify the Director sending this request.
			</TD>
		</TR>
	</TBODY>
</TABLE>

<P>A REASON, set on return to a requester, holds the Agent-set state 
of the request.</P>
Refer to {@link Xnet.XnetCommon XnetCommon} 
*/
public class XnetHeader extends XnetCommon
{
/**
The length (in bytes) of the complete XNet header, including
fields if present. The standard header length is 64 bytes.
*/
	private int headerLength = XNH_STANDARD_LENGTH;
	private char[] eyeCatcher = new char[2];
/**
Header flags and revision.
*/
	private char [] flag_revision = new char[2];
	private int sequenceNumber = 0;
/**
Agent-set response to the original request. Refer to 
{@link Xnet.XnetCommon XnetCommon}.
*/
	private int reason = 0;
	private char[] messageID = new char[16];
	private char[] agentID = new char[16];
	private char[] directorID = new char[16];

/**
	Eye catcher and message identifiers, padded to the 16 character field width.
*/
	public static String xnetEyeCatcher= "Xn";
	public static String DIR_START= "DIR-START       ";
	public static String R_DIR_START = "R-DIR-START     ";	
	public static String DIR_STOP = "DIR-STOP        ";
	public static String R_DIR_STOP = "R-DIR-STOP      ";		
	public static String DIR_SEND = "DIR-SEND        ";
	public static String R_DIR_SEND = "R-DIR-SEND      ";		
	public static String DIR_NOTIFY = "DIR-NOTIFY      ";
	public static String AGENT_NOTIFY = "AGENT-NOTIFY    ";
	
	public static int XNH_STANDARD_LENGTH = 64;
/**
Creates an XnetHeader using the passed on Xnet connection
@param xnet	Connection for this header.
@exception Exception
*/

	public XnetHeader(Xnet_2 xnet)  throws Exception
	{
		eyeCatcher[0] = 'X';
		eyeCatcher[1] = 'n';
		flag_revision[0] = 0x00;
		flag_revision[1] = 0x00;
		this.out = xnet.getOutputStream();
		this.in = xnet.getInputStream();
	}
/**
	Sets the Xnet header length to the standard length plus the given length
*/
	public void addLength(int length)
	{
		headerLength = length + XNH_STANDARD_LENGTH;
	}
/**
	Method to dump out the data for this Xnet header
*/
	public void dumpData()
	{
		System.out.println("Header length:" + headerLength);
		System.out.println("Eye:" + getString(eyeCatcher));
		System.out.println("flag_revision:" + getString(flag_revision));
		System.out.println("Sequence:" + sequenceNumber);
		System.out.println("reason:" + reason);
		System.out.println("message:" + getString(messageID));
		System.out.println("AgentID:" + getString(agentID));
		System.out.println("DirectorID:" + getString(directorID));
	}
/**
	Return the value of Xnet agent ID
*/
	public String getAgentID()
	{
		return getString(agentID);
	}
/**
	Returns the XnetHeader as a byte array
*/
	public byte [] getBytes()
	{
		byte [] headerBytes = new byte[XNH_STANDARD_LENGTH];
		int counter = 0;
		counter = copyBytes(getBytes(headerLength), 0, headerBytes, counter, false);
		counter = copyBytes(eyeCatcher, 0, headerBytes, counter, false);
		counter = copyBytes(flag_revision, 0, headerBytes, counter, false);
		counter = copyBytes(getBytes(sequenceNumber), 0, headerBytes, counter, false);
		counter = copyBytes(getBytes(reason), 0, headerBytes, counter, false);
		counter = copyBytes(messageID, 0, headerBytes, counter, false);
		counter = copyBytes(agentID, 0, headerBytes, counter, false);
		counter = copyBytes(directorID, 0, headerBytes, counter, false);
		reset();
		return headerBytes;
	}
/**
	Return the value of Xnet director ID
*/
	public String getDirectorID()
	{
		return getString(directorID);
	}
/**
	Returns the length of the header.
*/
	public int getLength()
	{
		return headerLength;
	}
/**
	Return the value of messageID
*/
	public String getMessageID()
	{
		return getString(messageID);
	}
/**
Returns the reason code as an integer.
*/
	public int getReason()
	{
		return reason;
	}
/**
	Returns the sequence number.
*/
	public int getSequenceNumber()
	{
		return sequenceNumber;
	}
/**
	Receives all the data for this XnetHeader
	@exception Exception
*/
	public void receiveData()	throws Exception
	{
		byte [] header = new byte[XNH_STANDARD_LENGTH];
		readChars(in, header);
		int counter = 0;
		counter = copyBytes(header, counter, tempInt, 0, true);
		headerLength = getInt(tempInt);
		counter = copyBytes(header, counter, eyeCatcher, 0, true);
		counter = copyBytes(header, counter, flag_revision, 0, true);
		counter = copyBytes(header, counter, tempInt, 0, true);
		sequenceNumber = getInt(tempInt);
		counter = copyBytes(header, counter, tempInt, 0, true);
		reason = getInt(tempInt);
		counter = copyBytes(header, counter, messageID, 0, true);
		counter = copyBytes(header, counter, agentID, 0, true);
		counter = copyBytes(header, counter, directorID, 0, true);
		reset();
	}
/**
	Sends all the data for this XnetHeader
	@exception Exception
*/
	public void sendData()	throws Exception
	{
		out.write(getBytes());
	}
/**
	Method to set the Xnet agentID
	@param ID the agent ID to set.
*/
	public void setAgentID(String ID)
	{
		writeStringToChar(agentID, ID);
	}
/**
	Method to set the Xnet directorID
	@param ID the director ID to set.
*/
	public void setDirectorID(String ID)
	{
		writeStringToChar(directorID, ID);
	}
/**
	Method to set the Xnet messageID
	@param ID the messageID to set.
*/
	public void setMessageID(String ID)
	{
		writeStringToChar(messageID, ID);
	}
/**
	Sets the sequence number.
	@param number The sequence number.
*/
	public void setSequenceNumber(int number)
	{
		sequenceNumber = number;
	}
}
