package com.cyvovel.mach;

/** Enum for MSR return values*/
public class MACHMSR 
{
	
	/** Result Success.*/
	public static final byte MSR_STATUS_OK=0;
	/** Result failure.*/
	public static final byte MSR_ACK_ERROR=1;
	/** Timeout at MSR level.*/
	public static final byte MSR_TIMEOUT=2;
	/** Timeout at ACK packet.*/
	public static final byte MSR_COMMAND_TMO=3;

	/** Invalid format.*/
	public static final byte MSR_INVALID_FORMAT=6;
	/** Invalid data length.*/
	public static final byte MSR_DATA_LEN_ERR=7;
	/** Timeout at application level.*/
	public static final byte MSR_TIMEOUT_APP=(byte) 0xFF; 	//MSR TImeout  
	/** Battery low.*/
	public static final byte BAT_LOW_ERROR= (byte)0xBE;

}
