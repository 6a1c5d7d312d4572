package com.cyvovel.mach;

/** Enum for printer return values*/
public class MACHPrinter {
	
	
	/** Thermal printer connected.*/
	public static final byte THERMALPRINTER_STATUS_OK = 0x00;
	/** Paper is not available*/
	public static final byte THERMALPRINTER_NO_PAPER = 0x0A;
	/** Printer is not connected.*/
	public static final byte THERMALPRINTER_NO_PRINTER = 0x02;
	/** Printer timeout.*/
	public static final byte THERMALPRINTER_TIMEOUT =0x03;
	/** Printer Platen is not availalble.*/
	public static final byte THERMALPRINTER_NO_PLATEN =0x04;
	/** Paper and platen are not available.*/
	public static final byte THERMALPRINTER_NO_PAPER_NO_PLATEN =0x05;
	/** Image is larger than expected size.*/
	public static final byte THERMALPRINTER_IMG_LARGE_SIZE =0x06;
	/** Thermal printer Over heat.*/
	public static final byte THERMALPRINTER_TEMP_OVERFLOW =0x0B;
	/** Printer is not present.*/
	public static final byte THERMALPRINTER_NOT_PRESENT =(byte) 0xAA;
	/** Byte array is empty.*/
	public static final byte THERMALPRINTER_TEXT_EMPTY = (byte)0xAB;
	/** Image is empty.*/
	public static final byte THERMALPRINTER_IMAGE_EMPTY =(byte)0xAC;
	/** Path is empty.*/
	public static final byte THERMALPRINTER_FILE_EMPTY =(byte)0xAD;
	/** Printer die to low battery.*/
	public static final byte BAT_LOW_ERROR= (byte)0xBE;
	/** Serial Error.*/
	public static final byte THERMALPRINTER_SERIALERR = (byte)0xCE;
	/** Timeout at application level.*/
	public static final byte THERMALPRINTER_TIMEOUT_APP= (byte)0xff;
	

}
