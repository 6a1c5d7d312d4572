package com.cyvovel.mach;

/** Enum for fuel values*/
public class MACHFuel 
{

	/** Success.*/
	public static final byte  FG_OK = 0;
	/** Timeout at Fuel level.*/
	public static final byte  FG_TIMEOUT = 1;
	/** Battery low.*/
	public static final byte  BAT_LOW_ERR = (byte)0xBE;
	/** Timeout at application level.*/
	public static final byte  FG_TIMEOUT_APP = (byte) 0xFF;   // Fuel TImeout Application Timeout
	/** Fuel gauge timeout.*/
	public static final byte  FuelGuage_TimeOut_TJ =(byte)-2;

}
