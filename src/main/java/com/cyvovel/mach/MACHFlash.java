package com.cyvovel.mach;

/** Enum for flash return values*/
public class MACHFlash 
{
	/** Status Successfull.*/
	public static final byte FLASHING_STATUS_OK = (byte) 0x00;
	/** Invalid code.*/
	public static final byte FLASHING_INVALID_CODE = (byte) 0x0A;
	/** Battery low.*/
	public static final byte BAT_LOW_ERROR = (byte) 0xBE;
	/** Timeout at application level.*/
	public static final byte FLSHING_TIMEOUT_APP = -1;

}
