/*
 * Byte status codes returned by the fingerprint device layer. As Java bytes, 0xCE and 0xBE are
 * negative, and the application timeout is -1.
 */
package com.cyvovel.mach;

/** Enum for Finger Print device result */
public class MACHFPS 
{
	
		/** Result Success.*/
		public static final byte FPS_STATUS_OK = 0;
		/** Result Failure.*/
		public static final byte FPS_ACK_ERROR = 1;
		/** Module not connected.*/
		public static final byte FPS_NO_MODULE = 2;
		/**Error in Communication.*/
		public static final byte FPS_SERIAL_ERR = (byte) 0xCE;
		/** Battery Low.*/
		public static final byte FPS_BAT_LOW = (byte) 0xBE;	
		/** Timeout at application level */
		public static final byte FPS_TIMEOUT_APP = -1; 
		/** Timeout from Device itself.*/
		public static final byte FPS_COMMAND_TMO = 3;
		/** Validation Success.*/
		public static final byte FPS_VERIFY_SUCCESS = 4;			
		/** Validation Fail.*/
		public static final byte FPS_VERIFY_FAILURE = 5;
		/** Invaild Format.*/
		public static final byte FPS_INVALID_FORMAT = 6;
		/** Improper Length in command.*/
		public static final byte FPS_DATA_LEN_ERR = 7;

		
		/**
		 * These two share the values 1 and 2 with FPS_ACK_ERROR and FPS_NO_MODULE, so they form a
		 * separate set and must not be compared against result codes.
		 */
		public static final byte FPS_PK_ENROLL	= 1;

		public static final byte FPS_FMR_ENROLL= 2;

}
