package com.cyvovel.mach;

/** Enum for SCR values*/
public class MACHSCR {
	
	/** SCR success.*/
	public static final byte SCR_OK = (byte)0;
	/** Timeout at SCR level.*/
	public static final byte SCR_TIMEOUT = (byte)1;
	/** SCR not powered up.*/
	public static final byte SCR_NOT_POWERED_UP = (byte)2;
	/** SCR card not available.*/
	public static final byte SCR_CARD_NOT_AVAILABLE = (byte)4;
	/** Battery low.*/
	public static final byte SCR_BAT_LOW_ERROR = (byte)0xBE;
	/** Timeout at application level.*/
	public static final byte SCR_TIMEOUT_APP = (byte) 0xFF; // SCR TImeout  
	

}
