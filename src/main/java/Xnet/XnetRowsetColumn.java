/*
 * Describes one column of a rowset as read from a byte stream: receiveData(InputStream) fills the
 * name, type code and two length bytes in a fixed order, and the getters expose them. The
 * precision and scaling fields double as the two bytes of a short length, which getLength and
 * setLength convert through the inherited tempShort buffer. Static predicates classify a raw type
 * code, each accepting either the base code or that code plus NULLS. The nullable flag is kept
 * apart from the type code and is changed only through setNullable.
 */
package Xnet;

import java.io.InputStream;

public class XnetRowsetColumn extends XnetCommon
{
  private String columnName = null;
  private short dataType;
  private char precision;
  private char scaling;
  private short sqlNullIndicator;

  /**
   * Equals 34, that is COLUMN_NAME_LENGTH plus four more bytes.
   */
  public static int STANDARD_LENGTH = 0x22;
  public static int COLUMN_NAME_LENGTH = 30; //0x1E

  /**
   * Every base code here is even, and each predicate below also accepts the code plus NULLS, so
   * CHAR matches 452 and 453.
   */
  public static short LONG_INTEGER = 130;
  public static short DATE = 384;
  public static short TIME = 388;
  public static short TIMESTAMP = 392;
  public static short BLOB = 404;
  public static short CLOB = 408;
  public static short ZONED = 436;
  public static short VC255 = 448;
  public static short CHAR = 452;
  public static short VC254 = 456;
  public static short VG128 = 464;
  public static short GRAPHIC = 468;
  public static short VG127 = 472;
  public static short FLOAT = 480;
  public static short DECIMAL = 484;
  public static short INT = 496;
  public static short SHORT = 500;
  public static short NULLS = 1;
  public static short FOUR_BITDATA = 4548;
  /**
   * These are aliases: BINARY and HEXABINARY share 4548 with FOUR_BITDATA, and VARBIN shares 908
   * with VAR4BIT, so their predicates match the same codes.
   */
  public static short HEXABINARY = FOUR_BITDATA;
  public static short VAR4BIT = 908;
  public static short ROWID = 904;
  public static short BINARY = HEXABINARY;
  public static short VARBIN = VAR4BIT;

  /**
   * Not derived from dataType anywhere in this class, so a code ending in NULLS does not set it.
   */
  private boolean nullable;

  @Override
  public void dumpData()
  {
    System.out.println("Column:");
    System.out.println("columnName:" + this.columnName);
    System.out.println("data type:" + this.dataType);
    try {
      System.out.println("length:"+getLength());
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public short getDataType()
  {
    return this.dataType;
  }

  /**
   * Packs precision into byte 0 and scaling into byte 1 of tempShort, then decodes them with
   * getShort; each char is cut to its low byte, so after setLength the same bytes come back.
   */
  public short getLength()
    throws Exception
  {
    this.tempShort[0] = ((byte)this.precision);
    this.tempShort[1] = ((byte)this.scaling);
    return getShort(this.tempShort);
  }

  public String getName()
  {
    return this.columnName;
  }

  public char getPrecision()
  {
    return this.precision;
  }

  public char getScaling()
  {
    return this.scaling;
  }

  @Override
  public void receiveData()
    throws Exception
  {
    // Always throws; a column can only be read through the InputStream overload.
    throw new UnsupportedOperationException();
  }

  /**
   * Fields are read in a fixed wire order: the 30-byte name, the type code into tempShort, then
   * one byte each for precision and scaling.
   */
  public void receiveData(InputStream in)
    throws Exception
  {
    byte[] columnName = new byte[COLUMN_NAME_LENGTH];
    readChars(in, columnName);
    this.columnName = getString(columnName);

    columnName = null;
    readChars(in, this.tempShort);
    this.dataType = getShort(this.tempShort);
    this.precision = (char)in.read();
    this.scaling = (char)in.read();
    reset();
  }

  @Override
  public void sendData()
    throws Exception
  {
    // Always throws, because this class holds no sending logic of its own.
    throw new UnsupportedOperationException();
  }

  public void setColumnName(String name)
  {
    this.columnName = name;
  }

  public void setDataType(short type)
  {
    this.dataType = type;
  }

  public void setLength(short length)
  {
    this.tempShort = getBytes(length);
    this.precision = ((char)this.tempShort[0]);
    this.scaling = ((char)this.tempShort[1]);
  }

  public static boolean isInt(short dataType)
  {
    // For example, isInt accepts 496 and 497 but rejects 498.
    return (dataType == INT + NULLS) || (dataType == INT);
  }

  public static boolean isShort(short dataType)
  {
    return (dataType == SHORT + NULLS) || (dataType == SHORT);
  }

  public static boolean isBinary(short dataType)
  {
    return (dataType == BINARY + NULLS) || (dataType == BINARY);
  }

  public static boolean isBlob(short dataType) {
    return (dataType == BLOB + NULLS) || (dataType == BLOB);
  }

  public static boolean isChar(short dataType) {
    return (dataType == CHAR + NULLS) || (dataType == CHAR);
  }

  public static boolean isCLOB(short dataType) {
    return (dataType == CLOB + NULLS) || (dataType == CLOB);
  }

  public static boolean isDate(short dataType)
  {
    return (dataType == DATE + NULLS) || (dataType == DATE);
  }

  public static boolean isDecimal(short dataType) {
    return (dataType == DECIMAL + NULLS) || (dataType == DECIMAL);
  }

  public static boolean isFloat(short dataType) {
    return (dataType == FLOAT + NULLS) || (dataType == FLOAT);
  }

  public static boolean isFourBitData(short dataType) {
    return (dataType == FOUR_BITDATA + NULLS) || (dataType == FOUR_BITDATA);
  }

  /**
   * Delegates to isFourBitData, so isHexabinary and isBinary both match 4548 and 4549.
   */
  public static boolean isHexabinary(short dataType) {
    return isFourBitData(dataType);
  }

  public static boolean isGraphic(short dataType) {
    return (dataType == GRAPHIC + NULLS) || (dataType == GRAPHIC);
  }

  public static boolean isLongInt(short dataType) {
    return (dataType == LONG_INTEGER + NULLS) || (dataType == LONG_INTEGER);
  }

  public static boolean isRowID(short dataType) {
    return (dataType == ROWID + NULLS) || (dataType == ROWID);
  }

  public static boolean isTime(short dataType) {
    return (dataType == TIME + NULLS) || (dataType == TIME);
  }

  public static boolean isTimestamp(short dataType) {
    return (dataType == TIMESTAMP + NULLS) || (dataType == TIMESTAMP);
  }

  public static boolean isVar4Bit(short dataType) {
    return (dataType == VAR4BIT + NULLS) || (dataType == VAR4BIT);
  }

  public static boolean isVarbin(short dataType) {
    // VARBIN equals VAR4BIT, so this gives the same answer as isVar4Bit for any code.
    return (dataType == VARBIN + NULLS) || (dataType == VARBIN);
  }

  public static boolean isVarchar254(short dataType) {
    return (dataType == VC254 + NULLS) || (dataType == VC254);
  }

  public static boolean isVarchar255(short dataType) {
    return (dataType == VC255 + NULLS) || (dataType == VC255);
  }

  public static boolean isVargraphic127(short dataType) {
    return (dataType == VG127 + NULLS) || (dataType == VG127);
  }

  public static boolean isVargraphic128(short dataType) {
    return (dataType == VG128 + NULLS) || (dataType == VG128);
  }

  public static boolean isZoned(short dataType) {
    return (dataType == ZONED + NULLS) || (dataType == ZONED);
  }

  /**
   * Matches only the exact value 1, not any base code plus NULLS.
   */
  public static boolean isNull(short dataType) {
    return dataType == NULLS;
  }

  public void setNullable(boolean nullable) {
    this.nullable = nullable;
  }

  public boolean isNullable() {
    return this.nullable;
  }
}
