package com.cyvovel.mach;

/** Enum for SAM return values*/
public class MACHSAM 
{
	/** Status successfull.*/
	public static final byte SAM_OK = (byte)0;
	/** Timeout at SAM card level.*/
	public static final byte SAM_TIMEOUT = (byte)1;
	/**SAM not powered up.*/
	public static final byte SAM_NOT_POWERED_UP = (byte)2;
	/** card not available.*/
	public static final byte SAM_CARD_NOT_AVAILABLE = (byte)4;
	/**Battery Low.*/
	public static final byte SAM_BAT_LOW_ERROR = (byte)0xBE;
	/**Timeout at application level.*/
	public static final byte SAM_TIMEOUT_APP = (byte) 0xFF;// SAM TImeout  
	
}
