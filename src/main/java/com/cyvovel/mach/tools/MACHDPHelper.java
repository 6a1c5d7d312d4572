/*
 * Drives a DigitalPersona USB fingerprint sensor through PTAPI and turns its images into ISO
 * templates or WSQ images with the Innovatrics AnsiIso engine. The constructor loads the library,
 * registers receivers for USB permission and detach, and opens a session at once when permission
 * is already held; otherwise the permission receiver opens it later. Every capture grabs a raw
 * image from mConn and then initialises the engine with an answer computed by the sensor in
 * processchallenge. mConn is the shared state: it is null until a session opens and again after a
 * detach, and while it is null every capture returns null.
 */
package com.cyvovel.mach.tools;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.widget.Toast;

import com.digitalpersona.android.ptapi.PtConnectionAdvancedI;
import com.digitalpersona.android.ptapi.PtException;
import com.digitalpersona.android.ptapi.PtGlobal;
import com.digitalpersona.android.ptapi.struct.PtInfo;
import com.digitalpersona.android.ptapi.struct.PtInputSab;
import com.digitalpersona.android.ptapi.struct.PtInputSecret;
import com.digitalpersona.android.ptapi.struct.PtSessionCfgV5;
import com.digitalpersona.android.ptapi.usb.PtUsbHost;
import com.innovatrics.iengine.ansiiso.AnsiIso;
import com.innovatrics.iengine.ansiiso.RawImage;

import java.util.Arrays;

/**
 * Helper to interact with native ptapi
 */
public class MACHDPHelper 
{
    /** Reference to library package/ */
    private PtGlobal mPtGlobal = null;
    /**
     * Set only by openPtapiSessionInternal and cleared by closeSession; the conversion steps also
     * read the image width and the sensor's stored data through it.
     */
    private PtConnectionAdvancedI mConn = null;
    /**
     * The same string serves the PendingIntent and mUsbReceiver's filter, so the permission result
     * reaches that receiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.digitalpersona.java.ptapi.dpfpddusbhost.USB_PERMISSION";
    /**
     * PT_FULL_SECRET goes into secret.form and PT_SLOT_SAB into sab.form; equal values across the
     * two pairs do not clash because they fill different fields.
     */
    public static final int PT_FULL_SECRET = 1;
    public static final int PT_REF_SECRET = 2;
    public static final int PT_WRAPPED_SAB = 1;
    public static final int PT_SLOT_SAB = 2;
    /**
     * These tags are passed to getSabData for the header check and to useSabData for the challenge
     * answer.
     */
    public static final int  INNOVATRICS_SAB_HEADER_TAG = 5; // DigitalPersona SAB Tag
    public static final int  INNOVATRICS_SAB_DATA_TAG = 6;// DigitalPersona SAB Tag
    public static final int PT_ATRBOP_HMACRETURN = 0;
    private final static String LICENSE_FILE = "/sdcard/Download/iengine.lic";
    private static final String TAG = "MACHDPHelper";
    
	/**
	 * usbConnected turns false on any detach; deviceAccess turns false when an open error message
	 * contains 1106.
	 */
	private boolean usbConnected = true;
	private boolean deviceAccess = true;
	private final Object mCond = new Object();
	private PtInfo mSensorInfo = null;
	
	/**
	 * Result of the latest fingerprint_capture or fingerprint_wsq call; both reset it to null
	 * first.
	 */
	public byte[] fingerPrint = null;
	
	private Context context;

	/**
	 * Fingerprint Constructor
	 * 
	 * @param context
	 */
	public MACHDPHelper(Context context) {
			this.context = context;
			
		// If the library fails to load, nothing is registered and mConn stays null, so every
		// capture returns null.
		if (initializePtapi()) {
		PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0,new Intent(ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		context.registerReceiver(mUsbReceiver, filter);

		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		context.registerReceiver(mUsbReceiverForDisconnect, iFilter);
		try {
			// A true return opens the session now; otherwise the session waits for the permission
			// broadcast handled by mUsbReceiver.
			if(PtUsbHost.PtUsbCheckAndRequestPermissions(context, mPermissionIntent))
				openPtapiSession();
		} catch (PtException e) {
		    Toast.makeText(context, "Error during device opening - " + e.getMessage(), Toast.LENGTH_LONG).show();
		}		
		}
	}

	
	/**
	 * To fetch the fingerprint in byte[]
	 * 
	 * @return
	 */
	public byte[] fingerprint_raw() 
	{	
		
		byte[] iRawImageOutput = null;
		if (mConn == null)	// no session: no USB permission yet, or the sensor was detached
			return iRawImageOutput;
		try 
		{
			// On PtException the trace is printed and null is returned.
			iRawImageOutput = mConn.grab((byte) 34, -2, true, null, null);
			
		} catch (PtException e) 
		{
			e.printStackTrace();
		}
		
		return iRawImageOutput;
	}

	/**
	 * To fetch the fmr fingerprint in byte[]
	 * 
	 * @return
	 */
	public byte[] fingerprint_capture() 
	{	
		fingerPrint = null;	// a failed capture gives no fingerprint, not the one before it
		if (mConn == null)	// no session: no USB permission yet, or the sensor was detached
			return fingerPrint;
		try 
		{
			
			byte[] iRawImageOutput = mConn.grab((byte) 34, -2, true, null, null);
			
			// This is null when the challenge step or the width lookup fails.
			fingerPrint = fingerprint_fmr(iRawImageOutput);

		} catch (PtException e) 
		{
			e.printStackTrace();
		}
		
		return fingerPrint;
	}
	
	/**
	 * Converting the given raw byte[] into fmr fingerprint
	 * 
	 * @param rawImage
	 * @return
	 */
	protected byte[] fingerprint_fmr(byte[] rawImage) 
	{
		// Create AnsiIso File Object
		AnsiIso ansiIso = new AnsiIso();	

		int challengeBytes = -1;
		byte[] challenge = ansiIso.getChallenge();
		challengeBytes = challenge.length;

		// The engine's challenge goes through the sensor's stored data; a null answer means the
		// header check or a PTAPI call failed.
		challenge = processchallenge(challenge);
		if(challenge == null)
		{
				Toast.makeText(context, "Process Challenge Failed", Toast.LENGTH_LONG).show();
				Log.d(TAG,"Process Challenge Failed");
				return null;
		}

		// The engine is initialised with the sensor's answer before any image reaches it.
		ansiIso.InitWithChallenge(challenge, challenge.length);

		int iWidth = 0;
		try 
		{
			iWidth = mConn.info().imageWidth;
		} catch (PtException e) 
		{
			e.printStackTrace();
			return null;	// no image width, no template
		}
		int iLength = rawImage.length;
		// One byte per pixel is assumed, so height is the byte count over the width: 92160 bytes
		// at width 256 give 360 rows. A width of 0 throws ArithmeticException here.
		int iHeight = (iLength / iWidth);

		System.out.println("Height :" + iHeight);
		System.out.println("width :" + iWidth);
		
		RawImage rImg = new RawImage(iWidth, iHeight, rawImage);

		ansiIso.getImageQuality(rImg);
		  
		// The returned template is what fingerprint_capture stores in fingerPrint.
		byte[] isoTemplate = ansiIso.isoCreateTemplate(rImg);

		System.out.println("isoTemplate bytes :" + isoTemplate);
		System.out.println("isoTemplate Length :" + isoTemplate.length);


		return isoTemplate;
	}
	
	/**
	 * 
	 * @param fingerprint1
	 * @param fingerprint2
	 * @return
	 */
	public boolean fingerprint_match(byte[] fingerprint1, byte[] fingerprint2)
	{		
			// Create AnsiIso File Object
			AnsiIso ansiIso = new AnsiIso();

			// the engine's score goes from 0 up; 40 stands for about one false match in 10000
			int threshold=40;
			// With the greater-or-equal test, a score of 39 fails and 40 passes.
			int score = ansiIso.isoVerifyMatch(fingerprint1,fingerprint2, 0);

			if(score >= threshold)
			{
				System.out.println("Output : " + score);
				return true;
			}
			else 
				return false;
	}
	
	/**
	 * To fetch the wsq fingerprint in byte[]
	 * 
	 * @return
	 */
	public byte[] fingerprint_wsq() 
	{	
		fingerPrint = null;	// a failed capture gives no fingerprint, not the one before it
		if (mConn == null)	// no session: no USB permission yet, or the sensor was detached
			return fingerPrint;
		try 
		{
			byte[] iRawImageOutput = mConn.grab((byte) 34, -2, true, null, null);
			fingerPrint = fingerprint_wsq(iRawImageOutput);
		} catch (PtException e) 
		{
			e.printStackTrace();
		}
		
		return fingerPrint;
	}
	
	
	/**
	 * Converting the given raw byte[] into wsq fingerprint
	 * 
	 * @param rawImage
	 * @return
	 */
	protected byte[] fingerprint_wsq(byte[] rawImage) 
	{
		// Create AnsiIso File Object
		AnsiIso ansiIso = new AnsiIso();	

		int challengeBytes = -1;
		byte[] challenge = ansiIso.getChallenge();
		challengeBytes = challenge.length;

		challenge = processchallenge(challenge);
		if(challenge == null)
		{
				Toast.makeText(context, "Process Challenge Failed", Toast.LENGTH_LONG).show();
				return null;
		}

		ansiIso.InitWithChallenge(challenge, challenge.length);

		int iWidth = 0;
		try 
		{
			iWidth = mConn.info().imageWidth;
		} catch (PtException e) 
		{
			e.printStackTrace();
			return null;	// no image width, no template
		}
		int iLength = rawImage.length;
		int iHeight = (iLength / iWidth);

		System.out.println("Height :" + iHeight);
		System.out.println("width :" + iWidth);
		
		// Resolution is given with the image only on this path; the template path builds its
		// RawImage without it.
		int dpiX = 508, dpiY = 508;
		
		RawImage rImg = new RawImage(iWidth, iHeight, rawImage, dpiX, dpiY);

		// Wraps the raw pixels as an ISO 19794-4 finger image compressed with WSQ, with the finger
		// position left unknown.
		byte[] fpswsq = ansiIso.convertRawToIso19794_4(rImg, AnsiIso.FingerPosition.UNKNOWN_FINGER, AnsiIso.IsoImageFormat.WSQ, 15);

		return fpswsq;
	}	
	
	
	/**
	 * 
	 * @return
	 */
	private boolean initializePtapi() {
		mPtGlobal = new PtGlobal(context);

		// initialize the library
		try {
			// An UnsatisfiedLinkError means the native library is missing and mPtGlobal is
			// dropped, while a PtException keeps mPtGlobal, so terminatePtapi still calls
			// terminate on it.
			mPtGlobal.initialize();
			return true;
		} catch (UnsatisfiedLinkError ule) {
			Toast.makeText(context, "libjniPtapi.so not loaded",	Toast.LENGTH_LONG).show();
			mPtGlobal = null;
			return false;
		} catch (PtException e) {
		    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
			return false;
		}
	}
	
	/**
     * Finalize and close the library free internal memory
     */
	public void terminatePtapi()
	{
			try {
			    if (mPtGlobal != null)
			        mPtGlobal.terminate();
			} catch (PtException e) {
			}
			try {
				context.unregisterReceiver(mUsbReceiver);
				context.unregisterReceiver(mUsbReceiverForDisconnect);
			} catch (IllegalArgumentException e) {
				// not registered: the driver did not start, or they were unregistered before
			}
			// Cleared so that a second call skips terminate.
			mPtGlobal = null;
	}
	
	/**
     * Broadcast Receiver to open the session once USB permission is granted
     */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if (ACTION_USB_PERMISSION.equals(action)) {
    			synchronized (this) {
    				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    				// When permission is granted and a device is present, the session opens; a
    				// refusal ends the whole process through System.exit.
    				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
    					if(device != null){
    						openPtapiSession();
    					}
    				} 
    				else {
    					System.exit(0);
    				}
    			}
    		}
    	}
    };
	
    /**
    * Broadcast Receiver to automatically stop for USB disconnect action
    */
	private BroadcastReceiver mUsbReceiverForDisconnect = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The intent's device is not checked, so any USB detach closes the session and shuts
			// the library down; later captures then return null.
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)){
				usbConnected = false;
				synchronized (mCond) {
				}
				closeSession();
				// This also unregisters both this receiver and mUsbReceiver.
				terminatePtapi();
			    Toast.makeText(context, "Device disconnected", Toast.LENGTH_LONG).show();

			}
		}
	};
	
    /**
     * Opens a session to the USB device.
     */
    private void openPtapiSession() {
        try {
                openPtapiSessionInternal();
        } catch (PtException e) {
            Toast.makeText(context, "Error during device opening - " + e.getMessage(), Toast.LENGTH_LONG).show();
            // Only the error message text decides this flag.
            if (e.getMessage().contains("1106"))
            	deviceAccess = false;
        }
    }
    
    /**
     * Closes an opened session.
     */
    private void closeSession() {
        // Close errors are ignored and mConn is cleared anyway, so the session counts as gone.
        if (mConn != null) {
            try {
                mConn.close();
            } catch (PtException e) {
                // NOP
            }
            mConn = null;
        }
    }
    
    /**
     * Prepares opened device configuration to operate with Capture Task.
     *
     * @throws PtException if a PTAPI problem occurred.
     */
	private void configureOpenedDevice() throws PtException {
		// ORs one bit into callbackLevel, keeping the others, and writes the config back; the 5
		// given to both calls matches the PtSessionCfgV5 cast.
		PtSessionCfgV5 cfg = (PtSessionCfgV5) mConn
				.getSessionCfgEx((short) 5);
		cfg.callbackLevel |= 0x40000;
		mConn.setSessionCfgEx((short) 5, cfg);
	}
	
	/**
     * Opens a session to the USB device.
     *
     * @throws PtException if a PTAPI problem occurred.
     */
    private void openPtapiSessionInternal() throws PtException {
        try {
			// Opens the sensor on USB, and mSensorInfo is filled right after.
			mConn = (PtConnectionAdvancedI) mPtGlobal.open("USB");
			mSensorInfo = mConn.info();

		} catch (PtException e) {
			throw e;
		}
        // Runs only after the open succeeds; if it throws, mConn is already set and the exception
        // reaches openPtapiSession.
        configureOpenedDevice();
    }
	
	/**
	 * Converting the given byte[] into a hexValue String
	 * 
	 * @param bytes
	 * @return
	 */
	  public static String bytesToHex(byte[] bytes) 
	  {
	        final char[] hexArray = "0123456789ABCDEF".toCharArray();
	        char[] hexChars = new char[bytes.length * 2];
	        int v;
	        for ( int j = 0; j < bytes.length; j++ ) 
	        {
	            // Masking with 0xFF turns a negative byte into 0 to 255 before indexing:
	            // (byte)0xAF is -81 and masks to 175, which gives 'A' from 175>>>4 = 10 and 'F'
	            // from 175&0x0F = 15. An empty array yields an empty string.
	            v = bytes[j] & 0xFF;
	            hexChars[j * 2] = hexArray[v >>> 4];
	            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	        }
	        return new String(hexChars);
	  }
	  
		/**
		 * Processing the Challenge byte[] using the DigitalPersona to get
		 * use the data
		 * 
		 * @param challenge
		 * @return
		 */

		private byte[] processchallenge(byte[] challenge) 
		{
				
			// Returns null on every failure; only the useSabData answer is ever returned.
			byte[] getSabResponse = null;
			byte[] useSabResponse = null;
	
			// The exact reply the header slot must hold on a provisioned sensor.
			byte[] INNOVATRICS_SAB_TAG = new byte[]{0X49,0X4E,0X4E,0X4F,0X56,0X41,0X54,0X52,0X49,0X43,0X53};
	
			PtInputSecret secret = new PtInputSecret();
			// Secret Information
			secret.form = PT_FULL_SECRET; //Import form;	
			secret.secret = "SAB_SECRET_PLACEHOLDER".getBytes();
	
			PtInputSab sab = new PtInputSab();
			sab.form = PT_SLOT_SAB; //Import form;
			sab.slotNr = 65536;
	
			//Get SAB data MAC
			try 
			{
				// Reads the header tag with the same slot and secret that are used for the answer
				// below.
				getSabResponse = mConn.getSabData(sab, secret, INNOVATRICS_SAB_HEADER_TAG);
			} catch (PtException e1) 
			{
				e1.printStackTrace();
				Log.d(TAG,"problem in getSabData");
				return useSabResponse;
			}
	
			// Arrays.equals treats a null reply as a mismatch, so that case is also reported as an
			// unprovisioned device.
			if (!Arrays.equals(getSabResponse, INNOVATRICS_SAB_TAG)) 
			{
					Toast.makeText(
						context,
						"Device not provisioned",
						Toast.LENGTH_LONG).show();
					Log.d(TAG,"Device not provisioned");
					return useSabResponse;
			}
	
			// Use SAB data
			try 
			{
					// The sensor computes the answer to the engine's challenge from its stored
					// data; that answer is what InitWithChallenge receives.
					useSabResponse = mConn.useSabData(sab, secret, INNOVATRICS_SAB_DATA_TAG,
									PT_ATRBOP_HMACRETURN, challenge);
			} catch (PtException e)
			{
					e.printStackTrace();
					Log.d(TAG,"problem in useSabData");
					return useSabResponse;
			}
	
			return useSabResponse;
		}	  
		
	
		public void onRawCapture(byte[] rawFeed) 
		{
		}
	  
}
