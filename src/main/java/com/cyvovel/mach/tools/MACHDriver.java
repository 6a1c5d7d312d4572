/*
 * Drives a peripheral controller over a USB serial adapter: printer, fingerprint sensor, magnetic
 * reader, smart card and SAM slots, fuel gauge and firmware flashing. Each request builds a frame
 * and sends it. The frame holds a two-byte header, a channel byte, an opcode byte, a two-byte
 * little-endian length, and a payload from byte 6. The request then polls the volatile
 * isDataRecieved flag, which onDataReceived sets when the adapter delivers a reply. Replies land
 * in the shared recievedData buffer, where byte 3 is the status (0 for success) and the payload
 * starts at byte 6; no reply yields a device-specific timeout code. Payloads too large for one
 * frame go out in 4096-byte pieces, with ED FE on frames that have more to follow and AD DE on the
 * last, and because every method shares the one flag and buffer, only one request may be in flight
 * at a time.
 */
package com.cyvovel.mach.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.cyvovel.mach.MACHFPS;
import com.cyvovel.mach.MACHFlash;
import com.cyvovel.mach.MACHFuel;
import com.cyvovel.mach.MACHMSR;
import com.cyvovel.mach.MACHPrinter;
import com.cyvovel.mach.MACHSAM;
import com.cyvovel.mach.MACHSCR;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;

import slickdevlabs.apps.usb2seriallib.USB2SerialAdapter;

/**
 * Receives replies through the DataListener callback. Every request method clears isDataRecieved
 * around its send and then reads recievedData once the flag turns true, so a reply is matched to a
 * request only by timing.
 */
public class MACHDriver implements USB2SerialAdapter.DataListener{
	/**
	 * Every frame goes out through this adapter's sendData.
	 */
	private USB2SerialAdapter mSelectedAdapter = null;
	private Context context = null;
	/**
	 * Never changed from 0. It is only passed back when a method re-runs onDataReceived on the
	 * stored frame, and onDataReceived ignores it.
	 */
	private int adapterID = 0;
	/**
	 * Volatile, so a set made in onDataReceived on another thread is seen by the polling loops
	 * without locking.
	 */
	protected volatile boolean isDataRecieved = false;
	/**
	 * Set true by the multi-packet captures when their closing packet arrives; nothing in this
	 * class sets it back to false.
	 */
	protected boolean isFEEDCompleted = false;
	/**
	 * Copy of the latest reply frame: bytes 0 and 1 are the header, byte 3 the status (0 is
	 * success), and bytes from 6 on the payload. Each callback replaces the field with a new
	 * array, so an array a method already holds keeps its contents.
	 */
	protected byte[] recievedData = null;
//	Smart card related variable

	byte PWR_UP_flag = 0;	
	/**
	 * smartcard_init, both power-up wrappers on success and both power-down methods on success set
	 * df_flag and ef_flag to 0.
	 */
	byte df_flag = 0;
	byte ef_flag = 0;
	/**
	 * Mode records the voltage mode of the last successful power up, card or SAM, and
	 * smartcard_init resets it to 0.
	 */
	byte Mode = 0;
	byte[] Sel_EFID = new byte[2];
	
	String TAG="mach_driver";
	BufferedOutputStream bos =null;
	FileOutputStream fos = null;
	
	/**
	 * Registers this driver as the adapter's data listener, so every reply lands in
	 * onDataReceived; a null adapter throws NullPointerException here.
	 */
	public MACHDriver(USB2SerialAdapter mSelectedAdapter,Context context){
		this.mSelectedAdapter=mSelectedAdapter;
		this.context = context;
		this.mSelectedAdapter.setDataListener(this);
	}

	
	public MACHDriver getInstance(){
		return this;
	}
	/**
	 * Called by the adapter with each incoming frame. It copies the frame, so the stored frame
	 * does not depend on the array the adapter passed in; a null frame throws NullPointerException
	 * before the flag is set.
	 */
	@Override
	public void onDataReceived(int adapterId, byte[] data) {
		this.recievedData= new byte[data.length];
			for (int i = 0; i < data.length; i++) {
				recievedData[i]=data[i];
			}
		// set after the copy, so a waiting call never reads the frame before it is whole
		isDataRecieved=true;
		Log.d(TAG,"Received length : "+recievedData.length);
	}

	
	
	/**
	 * Sends the mode to channel 2, opcode 1. Returns 0 only when the reply has status 0 and the AD
	 * DE header, otherwise byte 3 of the reply, or the fingerprint timeout code if nothing came.
	 */
	public byte fingerprint_init(byte mode){
		isDataRecieved=false;
		byte status=-1;
		
		// The frame is one byte longer than header plus payload: 6 header bytes, 1 payload byte
		// and a trailing byte left at zero, and all 8 are sent.
		byte[] dataFrame = new byte[8];
		dataFrame[0] = (byte)0xAD;	// HEADER
		dataFrame[1] = (byte)0xDE;
		dataFrame[2] = 0x02;	// CID
		dataFrame[3] = 0x01;	// OC
		dataFrame[4] = 0x01; 	// Length
		dataFrame[5] = 0x00; 	
		dataFrame[6] = mode;		// Parameter = mode
		
		mSelectedAdapter.sendData(dataFrame);
		
		// The counter grows by 10 per 100 ms sleep, so the 5000 limit allows 500 sleeps, roughly
		// 50 seconds, before the timeout code is returned.
		long timeout = 5000;
		long counter = 0;
		
		while(counter < timeout)
		{
			if(isDataRecieved==false)
			{		
				try {
					counter=counter+10;
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}		
			}
			else
			{	
				break;
			}
		}
		
		if(isDataRecieved==true)
		{
			// Re-running the callback on the stored frame replaces recievedData with a copy of
			// itself and leaves the flag true, so the bytes read below are unchanged.
			onDataReceived(adapterID , recievedData);
			if( (recievedData[3]==(byte)0x00) &&(recievedData[0]==(byte)0xAD)&& (recievedData[1]==(byte)0xDE) )
			{
				status=(byte)0x00;
			}
			else
			{
				status=recievedData[3];
			}
		}
		else
		{
			status = MACHFPS.FPS_TIMEOUT_APP;
		}
		return status;
	}

	/**
	 * Asks channel 2, opcode 2, for a capture with a device-side timeout. On success it returns
	 * the reply payload, bytes 6 onward; on an error reply or a timeout it returns one byte
	 * holding the status or the timeout code.
	 */
	public byte[] fingerprint_enroll(int timeout){
		Log.d(TAG,"Fingerprint capture started ");
		isDataRecieved=false;
		byte[] status = new byte[1];
		status[0] = MACHFPS.FPS_TIMEOUT_APP;
		
		byte[] dataFrame = new byte[9];
		dataFrame[0] = (byte)0xAD;	//HEADER
		dataFrame[1] = (byte)0xDE;
		dataFrame[2] = 0x02;	//CID
		dataFrame[3] = 0x02;	//OC
		dataFrame[4] = 0x02;	//Length
		dataFrame[5] = 0x00;
		// The timeout goes out low byte first: 45 is sent as 0x2D, 0x00 and 1000 as 0xE8, 0x03.
		// Values above 65535 lose their high bits.
		dataFrame[6] = (byte)timeout;		//Timeout
		dataFrame[7] = (byte)(timeout>>8);
		
		String frame ="";
		for(int i=0;i<dataFrame.length;i++){
			frame += " "+dataFrame[i];
		}
		mSelectedAdapter.sendData(dataFrame);
		// The floor of 30 is applied after the frame is sent, so it only lengthens the local wait;
		// the device still gets the caller's value. The wait is (timeout + 5) seconds, so 10 gives
		// 35000 units and 60 gives 65000, at 10 units per 10 ms sleep.
		if(timeout<30){
			timeout = 30;
		}
		timeout = (timeout + 5) *1000;
		long counter = 0;
		while(counter < timeout)
		{
			if(isDataRecieved==false)
			{		
				try {
					counter=counter+10;
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}		
			}
			else
			{	Log.d(TAG,"Packet Received");
				break;
			}
		}
		
		if(isDataRecieved==true)
		{
			onDataReceived(adapterID , recievedData);
			frame ="";
			for(int i=0;i<recievedData.length;i++){
				frame += " "+recievedData[i];
			}
			// Success needs status 0 and the AD DE header. A status-0 reply with any other header
			// falls to the else branch and comes back as the one-byte array [0].
			if( (recievedData[3]==(byte)0x00) &&(recievedData[0]==(byte)0xAD)&& (recievedData[1]==(byte)0xDE))
			{
				// Strips the 6-byte header. A reply shorter than 6 bytes makes this size negative
				// and throws NegativeArraySizeException.
				byte[] received_data = new byte[recievedData.length - 6];
				for (int i = 6, j = 0; i < recievedData.length; i++, j++) {
					received_data[j] = recievedData[i];
				}
				return received_data;
			}
			else
			{
				status[0] = recievedData[3];
			}
		}
		else
		{
			Log.d(TAG,"Can't wait anymore. Timed out: ");
			status[0] = MACHFPS.FPS_TIMEOUT_APP;
		}
		Log.d(TAG,"Fingerprint Capture Finished ");
		
		return status;
	}
	
	/**
	 * Sends the code image to channel 7, opcode 1, in as many frames as needed, then waits about
	 * 65 seconds for one reply. Returns its status byte, where 0 is success; the header is not
	 * checked here.
	 */
	public byte mach_flashing(byte[] code){
		byte status=-1;
		long timeout = 60000;
		isDataRecieved=false;
		
		byte[] data = code;
		int count=code.length;
		
		// One buffer is reused for all frames: 6 header bytes plus up to 4096 payload bytes.
		byte[] dataFrame = new byte[4102];
		
		int headerLength = 6;
		int frameLength = 4096;
		// frameCount is the number of 4096-byte pieces, rounded up. 10000 bytes give 10000/4096 +
		// 1 = 3, and 8192 give 2 + 1 - 1 = 2 because there is no remainder. An empty image gives
		// 0, so no frame is sent and the method only waits.
		int frameCount = (data.length / (frameLength)) + 1;
		
		if (data.length % (frameLength) == 0)
			frameCount --;
		
		int j = 0;
		for (int i = 0; i < frameCount; i++) {

			// The first frame is marked ED FE and the last AD DE. With a single frame the second
			// test overrides the first, so it goes out as AD DE. Middle frames keep ED FE from the
			// earlier pass because the buffer is reused.
			if (i == 0) {
				dataFrame[0] = (byte) 0xED;
				dataFrame[1] = (byte) 0xFE;
			}

			if (i == frameCount - 1) {
				dataFrame[0] = (byte) 0xAD;
				dataFrame[1] = (byte) 0xDE;
			}
			dataFrame[2] = (byte) 0x07;
			
			dataFrame[3] = (byte) (0x01);
			
			// The length field holds the bytes in this frame: 4096 for full frames, and for a
			// 10000-byte image the third frame gets 10000 - 2*4096 = 1808.
			if ((i == frameCount - 1))
				count = data.length - i * (frameLength);
			else
				count = frameLength;

			dataFrame[4] = (byte) count;
			dataFrame[5] = (byte) (count >> 8);

			// j runs across frames, so each pass continues where the last one stopped. All 4102
			// bytes are sent each time; in a short last frame the bytes past its payload still
			// hold the previous frame's data, and only the length field marks the end.
			for (int k = headerLength; k < dataFrame.length && j < data.length; k++, j++) {
				dataFrame[k] = data[j];
			}
			
			String frame ="";
			for(int x=0;x<dataFrame.length;x++){
				frame = frame +" "+dataFrame[x];
			}
			Log.d(TAG,"Packet Sent: "+frame);
			mSelectedAdapter.sendData(dataFrame);
		}
		
		// 60000 + 5000 units at 10 per 10 ms sleep is about 65 seconds.
		long timeout1 = timeout + 5000;
		long counter = 0;
		Log.d(TAG,"Wait period of " + timeout + " ms set");
		while(counter < timeout1)
		{
			if(isDataRecieved==false)
			{		
				try {
					Log.d(TAG,"Waiting.."+counter);
					counter=counter+10;
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}		
			}
			else
			{
				Log.d(TAG,"Packet Recieved");
				break;
			}
		}
		
		if(isDataRecieved==true)
		{
			onDataReceived(adapterID , recievedData);
			String frame ="";
			for(int i=0;i<recievedData.length;i++){
				frame = frame +" "+recievedData[i];
			}
			
			Log.d(TAG,"----> "+frame);
			if( (recievedData[3]==(byte)0x00) )
			{
				status= 0x00;
			}
			else
			{
				status=recievedData[3];
				Log.d(TAG,"Neither Success nor failure ! Status Byte is "+status);
			}
			
		}
		else
		{
			Log.d(TAG,"Can't wait anymore. Timed out"+status);
			status = MACHFlash.FLSHING_TIMEOUT_APP;
		}
		return status;
	}
	
	/**
	 * Sends a template with the timeout appended to channel 2, opcode 3, framed the same way as
	 * mach_flashing. A status-0 reply whose byte 7 is 1 gives the verify success code, and any
	 * other byte 7 the failure code. A nonzero status is returned as it stands.
	 */
	public byte fingerprint_verify(byte[] minute_data, int timeout){
		Log.d(TAG,"Fingerprint Verification Started ");
		byte status = -1;
		isDataRecieved=false;

		String template="";
		// The payload is the template followed by the two timeout bytes, so a 500-byte template
		// becomes 502 bytes and fits in one frame.
		byte[] minute_data_timeout = appendTimeout(minute_data, timeout);

		byte[] data = minute_data_timeout;
		int count=minute_data_timeout.length;

		byte[] dataFrame = new byte[4102];

		int headerLength = 6;
		int frameLength = 4096;
		int frameCount = (data.length / (frameLength)) + 1;

		if (data.length % (frameLength) == 0)
			frameCount --;

		int j = 0;
		for (int i = 0; i < frameCount; i++) {

			if (i == 0) {
				dataFrame[0] = (byte) 0xED;
				dataFrame[1] = (byte) 0xFE;
			}

			if (i == frameCount - 1) {
				dataFrame[0] = (byte) 0xAD;
				dataFrame[1] = (byte) 0xDE;
			}
			dataFrame[2] = (byte) 0x02;
			
			dataFrame[3] = (byte) (0x03);
			
			if ((i == frameCount - 1))
				count = data.length - i * (frameLength);
			else
				count = frameLength;

			dataFrame[4] = (byte) count;
			dataFrame[5] = (byte) (count >> 8);


			for (int k = headerLength; k < dataFrame.length && j < data.length; k++, j++) {
				dataFrame[k] = data[j];
			}

			mSelectedAdapter.sendData(dataFrame);
		}
		// The host waits 5 seconds past the device timeout: 20 gives 20*1000 + 5000 = 25000 units.
		long timeout1 = timeout * 1000 + 5000;
		long counter = 0;
		Log.d(TAG,"Wait period of " + timeout + " seconds set");
		while(counter < timeout1)
		{
			if(isDataRecieved==false)
			{		
				try {
					Log.d(TAG,"Waiting.."+counter);
					counter=counter+10;
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}		
			}
			else
			{
				Log.d(TAG,"Packet Recieved");
				break;
			}
		}

		if(isDataRecieved==true)
		{
			onDataReceived(adapterID , recievedData);
			String frame ="";
			for(int i=0;i<recievedData.length;i++){
				frame = frame +" "+recievedData[i];
			}
			Log.d(TAG,"----> "+frame);
			if( (recievedData[3]==(byte)0x00))
			{
				// Byte 7 is the second payload byte. A status-0 reply shorter than 8 bytes throws
				// ArrayIndexOutOfBoundsException here.
				int returnVal = recievedData[7];
				if(returnVal == 0x01){
					Log.d(TAG,"Verify Success");
					status=MACHFPS.FPS_VERIFY_SUCCESS;
				}else{
					Log.d(TAG,"Verify Failure");
					status=MACHFPS.FPS_VERIFY_FAILURE;
				}
				Log.d(TAG,"Verification Completed");
				return status;
			}
			else
			{
				status=recievedData[3];
				Log.d(TAG,"Neither Success nor failure ! Status Byte is "+status);

			}
		}
		else
		{
			Log.d(TAG,"Can't wait anymore. Timed out"+status);
			Log.d(TAG,"Verification Completed");
			status = MACHFPS.FPS_TIMEOUT_APP;
		}
		return status;

	}
	
	/**
	 * Compares two templates on the device. It sends template 1, template 2 and the two timeout
	 * bytes as one payload to channel 2, opcode 4, and reads the result from byte 7 the same way
	 * verify does.
	 */
	public byte fingerprint_compare(byte[] minute_data1, byte[] minute_data2, int timeout){
		Log.d(TAG,"Fingerprint Comparision Started ");
		byte status = -1;
		isDataRecieved=false;
		
		// The payload is template 1, then template 2, then the timeout bytes: templates of 400 and
		// 450 bytes give 852 bytes, which is one frame.
		byte[] minute_data = mergeByteArrays(minute_data1, minute_data2);
		byte[] minute_data_timeout = appendTimeout(minute_data, timeout);

		byte[] data = minute_data_timeout;
		int count=minute_data_timeout.length;

		byte[] dataFrame = new byte[4102];

		int headerLength = 6;
		int frameLength = 4096;
		int frameCount = (data.length / (frameLength)) + 1;

		if (data.length % (frameLength) == 0)
			frameCount --;

		int j = 0;
		for (int i = 0; i < frameCount; i++) {

			if (i == 0) {
				dataFrame[0] = (byte) 0xED;
				dataFrame[1] = (byte) 0xFE;
			}

			if (i == frameCount - 1) {
				dataFrame[0] = (byte) 0xAD;
				dataFrame[1] = (byte) 0xDE;
			}
			dataFrame[2] = (byte) 0x02;
			
			dataFrame[3] = (byte) (0x04);
			
			if ((i == frameCount - 1))
				count = data.length - i * (frameLength);
			else
				count = frameLength;

			dataFrame[4] = (byte) count;
			dataFrame[5] = (byte) (count >> 8);

			for (int k = headerLength; k < dataFrame.length && j < data.length; k++, j++) {
				dataFrame[k] = data[j];
			}

			Log.d(TAG,"Packet Sent.");
			mSelectedAdapter.sendData(dataFrame);
		}
		
		// The parameter is reused as the wait: 15 becomes 15*1000 + 5000 = 20000 units.
		timeout = timeout * 1000 + 5000;
		long counter= 0;
		Log.d(TAG,"Wait Response of "+timeout+" set");

		while(counter < timeout)
		{
			if(isDataRecieved==false)
			{		
				try {
					Log.d(TAG,"Waiting..");
					counter=counter+10;
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}		
			}
			else
			{
				Log.d(TAG,"Response Packet Received.");
				break;
			}
		}

		if(isDataRecieved==true)
		{
			onDataReceived(adapterID , recievedData);
			String frame ="";
			for(int i=0;i<recievedData.length;i++){
				frame = frame +" "+recievedData[i];
			}
			Log.d(TAG,"----> "+frame);
			if( (recievedData[3]==(byte)0x00))
			{
				int returnVal = recievedData[7];
				if(returnVal == 0x01){
					Log.d(TAG,"Templates are matching");
					status=MACHFPS.FPS_VERIFY_SUCCESS;
				}else{
					Log.d(TAG,"Templates are not matching");
					status=MACHFPS.FPS_VERIFY_FAILURE;
				}
				Log.d(TAG,"Fingerprint Comparision Job Completed");
				return status;
			}
			else
			{
				status=recievedData[3];
				Log.d(TAG,"Not a good response. RC = "+status);
			}
		}
		else
		{
			Log.d(TAG,"Can't wait anymore. Timed Out.");
			status = MACHFPS.FPS_TIMEOUT_APP;
		}
		Log.d(TAG,"Fingerprint Comparision Job Completed");
		return status;
	}
	
	/**
	 * Captures a raw image that arrives as several packets. Any header other than 0xAD 0xDE marks
	 * a packet with more to follow, and 0xAD 0xDE marks the last one. Returns the fixed
	 * 104000-byte buffer, in which bytes past the copied count stay zero, or the one byte 0xFF
	 * when no packet came before the wait ended.
	 */
	byte[] fingerprint_raw(){
		Log.d(TAG,"RAW Image capture has been started");
		isDataRecieved=false;
		byte[] status = new byte[1];
		status[0] = MACHFPS.FPS_TIMEOUT_APP;
		byte[] dataFrame = new byte[8];
		
		dataFrame[0] = (byte)0xAD;	// HEADER
		dataFrame[1] = (byte)0xDE;
		dataFrame[2] = (byte)0x02;	// CID
		dataFrame[3] = (byte)0x06;	// Opcode
		
		dataFrame[4] = (byte)0x01;
		dataFrame[5] = (byte)0x00;
		
		dataFrame[6] = (byte)0x03;
		
		mSelectedAdapter.sendData(dataFrame);
		
		// The counter grows by 10 per 100 ms sleep, so 300000 allows 30000 sleeps, about 50
		// minutes, shared across all packets.
		long timeout = 300000;
		long counter = 0;
		
		boolean isMemoryAlloc = false;
		byte[] raw_data = null;
		// i is the write position in raw_data and carries across packets; packet only numbers the
		// log lines.
		int i = 0, j = 0;
		int packet =1;
		
		Log.d(TAG,"Timeout : "+ timeout);
		
		while(counter < timeout)
		{
			
			// Sleeps before each check, so a reply that is already in is read only after 100 ms.
			// An interrupt ends the wait at once.
			try {
				counter=counter+10;
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
			
			if(isDataRecieved==true)
			{
				Log.d(TAG,"Data Received : Packet # " + packet);
				// A packet with a nonzero status is skipped: nothing is copied, the flag is
				// cleared below, and the loop waits for the next packet.
				if(recievedData[3]==(byte)0x00)
				{
					Log.d(TAG,"Packet status is OK");
					if(recievedData[0]==(byte)0xAD && recievedData[1]==(byte)0xDE){
						// When the closing packet is the first one seen, the buffer is made here.
						// isMemoryAlloc stays false, which has no effect because the loop ends
						// below.
						if(!isMemoryAlloc){
							Log.d(TAG," DEAD Packet, No More packets to look for");
							raw_data = new byte[104000];
							Log.d(TAG,"Memory allocated : ");
						}
						
						Log.d(TAG," DEAD Packet, No More packets to look for");
						Log.d(TAG,"Copying data to local memory");
						// length is read from byte 5 (high) and byte 6 (low) only for the log. The
						// copy below takes every byte from 6 to the end of the packet, capped at
						// the buffer size.
						int length =  (

								((recievedData[6] & 0xFF) << (0 * 8)) |
								((recievedData[5] & 0xFF) << (1 * 8))
								);
						Log.d(TAG,"Length : "+ length);
						
						for(j=6; j <recievedData.length && i < raw_data.length; j++){
							raw_data[i] = recievedData[j];
							i++;
						}
						Log.d(TAG,"Copy finished, latest value : "+i);
						// break leaves the wait loop and skips the flag-clearing lines below, so
						// isDataRecieved is still true on return.
						isFEEDCompleted = true;
						break;
					}
					else{
						Log.d(TAG, "HEADER === "+ recievedData[0] + " |||||| " + recievedData[1]);
						Log.d(TAG," FEED Packet. There are few packets to come");
						if(!isMemoryAlloc){
							raw_data = new byte[104000];
							isMemoryAlloc = true;
							Log.d(TAG," Memory Allocated");
						}
						Log.d(TAG,"Copying data to local memory");
						
						// A continuing packet contributes at most bytes 6 to 1026, which is 1021
						// bytes. 104000 bytes hold 101 full packets, and the i < raw_data.length
						// cap stops the copy after that.
						for(j=6; j<1027 && j < recievedData.length && i < raw_data.length; j++){
							raw_data[i] = recievedData[j];
							i++;
						}
						Log.d(TAG,"Copy finished, latest value : "+i);
						// Clearing the flag lets the next packet's callback be seen; it is cleared
						// again just below, with the same effect.
						isDataRecieved = false;
						packet++;
					}
				}
				else
				{
					Log.d(TAG,"waiting for the response");
				}
				Log.d(TAG,"Setting Datareceived false");
				isDataRecieved = false;
			}
		}
		if(raw_data == null)
			return status;	// no packet before the wait ended: 0xFF
		Log.d(TAG,"Finished, the length of raw data is : "+ " "+raw_data.length);
		return raw_data;		
	}
	
	/**
	 * Captures a compressed image over several packets on channel 2, opcode 7. The buffer size is
	 * the first packet's length field plus 8000 bytes. Returns that buffer, or a single timeout
	 * byte if no packet came.
	 */
	byte[] fingerprint_raw_compressed(){
		Log.d(TAG,"RAW Image capture has been started");
		isDataRecieved=false;
		byte[] status = new byte[1];
		status[0] = MACHFPS.FPS_TIMEOUT_APP;
		byte[] dataFrame = new byte[8];
		
		dataFrame[0] = (byte)0xAD;	// HEADER
		dataFrame[1] = (byte)0xDE;
		dataFrame[2] = (byte)0x02;	// CID
		dataFrame[3] = (byte)0x07;	// Opcode
		
		dataFrame[4] = (byte)0x01;
		dataFrame[5] = (byte)0x00;
		
		dataFrame[6] = (byte)0x03;
		
		mSelectedAdapter.sendData(dataFrame);
		
		// 200000 units at 10 per 100 ms sleep allow 20000 sleeps, about 33 minutes.
		long timeout = 1000 * 200;
		long counter = 0;
		
		boolean isMemoryAlloc = false;
		byte[] raw_data = null;
		int i = 0, j = 0;
		int packet =1;
		
		int size = 1;
		Log.d(TAG,"Timeout : "+ timeout);
		
		File myFile = new File("/sdcard/myrawfile.txt");
		FileOutputStream fOut = null;
		OutputStreamWriter myOutWriter = null;
		
		try {
			myFile.createNewFile();
			fOut = new FileOutputStream(myFile, true);
			myOutWriter = new OutputStreamWriter(fOut);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		while(counter < timeout)
		{
			try {
				counter=counter+10;
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
			
			if(isDataRecieved==true)
			{
				Log.d(TAG,"Data Received : Packet # " + packet);
				if(recievedData[3]==(byte)0x00)
				{
					Log.d(TAG,"Packet status is OK");
					if(recievedData[0]==(byte)0xAD && recievedData[1]==(byte)0xDE){
						if(!isMemoryAlloc){
							Log.d(TAG," DEAD Packet, No More packets to look for");
							// The size is read from byte 5 (high) and byte 6 (low): 0x1F at 5 and
							// 0x40 at 6 give 0x1F40 = 8000, so the buffer is 16000 bytes.
							size = (

									((recievedData[6] & 0xFF) << (0 * 8)) |
									((recievedData[5] & 0xFF) << (1 * 8))
									);
							Log.d(TAG,"Length of the raw bytes : "+ size);
						
							raw_data = new byte[size +  8000];							
							Log.d(TAG,"Memory allocated : ");
						}
						Log.d(TAG," DEAD Packet, No More packets to look for");
						Log.d(TAG,"Copying data to local memory");
						
						for(j=6; j <recievedData.length && i < raw_data.length; j++){
							raw_data[i] = recievedData[j];
							i++;
						}
						Log.d(TAG,"Copy finished, latest value : "+i);
						isFEEDCompleted = true;
						break;
					}
					else{
						Log.d(TAG, "HEADER === "+ recievedData[0] + " |||||| " + recievedData[1]);
						Log.d(TAG," FEED Packet. There are few packets to come");
						if(!isMemoryAlloc){
							size = (

									((recievedData[6] & 0xFF) << (0 * 8)) |
									((recievedData[5] & 0xFF) << (1 * 8))
									);
							
							Log.d(TAG," Length of the raw bytes : "+ size);
							raw_data = new byte[size + 8000];
							isMemoryAlloc = true;
							Log.d(TAG," Memory Allocated");
						}
					
					
						Log.d(TAG,"Copying data to local memory");
						
						// A continuing packet contributes at most bytes 6 to 3089, which is 3084
						// bytes.
						for(j=6; j<3090 && j < recievedData.length && i < raw_data.length; j++){
							raw_data[i] = recievedData[j];
							i++;
						}
						Log.d(TAG,"Copy finished, latest value : "+i);
						isDataRecieved = false;
						packet++;
					}
				}
				else
				{
					Log.d(TAG,"waiting for the response");
				}
				Log.d(TAG,"Setting Datareceived false");
				isDataRecieved = false;
			}
		}

		try {
			if(myOutWriter != null)
				myOutWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(raw_data == null)
			return status;	// no packet before the wait ended: 0xFF
		Log.d(TAG,"Finished, the length of raw data is : "+ " "+raw_data.length);
		return raw_data;		
	}
	
	/**
	 * Returns a copy of bytes with the timeout appended as two bytes, low byte first, so 300
	 * adds 0x2C, 0x01. Bits above 16 are dropped.
	 */
	private byte[] appendTimeout(byte[] bytes, int timeout){
		int m =0;
		// A null array throws NullPointerException; an empty one yields just the two timeout
		// bytes.
		byte[] minute_data_timeout = new byte[bytes.length +2];
		for(byte b : bytes){
			minute_data_timeout[m] = b;
			m++;
		}
		minute_data_timeout[m] = (byte)timeout;
		m++;
		minute_data_timeout[m] = (byte)(timeout >> 8);
		
		return minute_data_timeout;
	}

	/**
	 * Returns template 1 followed by template 2 in a new array. i carries on from the end of the
	 * first array, so lengths 3 and 2 fill indices 0-2, then 3-4.
	 */
	private byte[] mergeByteArrays(byte[] minute_data1, byte[] minute_data2){
		int totalLength = minute_data1.length + minute_data2.length;
		byte[] mergedArr = new byte[totalLength];

		int i = 0;
		for(i =0; i < minute_data1.length; i++){
			mergedArr[i] = minute_data1[i];
		}
		
		int k = 0;
		for(; i < totalLength; i++, k++){
			mergedArr[i] = minute_data2[k];
		}
		
		return mergedArr;
	}

	/**
	 * Sends channel 5, opcode 1 with no payload, the same bytes as fuelguage_getBatterySOC, and
	 * waits about 100 ms: 10 units per 10 ms sleep up to 100. Returns the reply payload on status
	 * 0, otherwise one byte.
	 */
	protected byte[] mach_reconnect(){

		isDataRecieved = false;
		byte[] status = new byte[1];
		status[0] = MACHFuel.FG_TIMEOUT_APP;
		byte[] dataFrame = new byte[9];

		dataFrame[0] = (byte)0xAD;	// HEADER
		dataFrame[1] = (byte)0xDE;
		dataFrame[2] = (byte)0x05;	// CID
		dataFrame[3] = (byte)0x01;	// Opcode

		dataFrame[4] = (byte)0x00;
		dataFrame[5] = (byte)0x00;

		mSelectedAdapter.sendData(dataFrame);

		long timeout = 100;
		long counter = 0;

		// Here the flag is part of the loop test, so the loop ends as soon as a reply arrives.
		while(counter < timeout && isDataRecieved==false)
		{  
			try {
				counter=counter+10;
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}		
		}
		if(isDataRecieved==true)
		{
			onDataReceived(adapterID , recievedData);
			if( (recievedData[3]==(byte)0x00))
			{
				status = new byte[(recievedData.length - 6)];
				for (int i = 0, j = 6; j < recievedData.length && i < status.length; i++, j++) {
					status[i] = recievedData[j];
				}
			}
			else
			{
				status[0] = recievedData[3];
			}
		}
		else
		{
			status[0] = MACHFuel.FG_TIMEOUT_APP;
		}
		return status;
	}
	
	
	/**
	 * Reads channel 5, opcode 2. On status 0 it returns the payload from byte 6; otherwise it
	 * returns one byte holding the status or the fuel gauge timeout code.
	 */
	public byte[] fuelguage_soc_voltage(){
		isDataRecieved = false;
		Log.d(TAG,"Fuel Gauge Voltage Retrieval Started ");
		byte[] status = new byte[1];
		status[0] = MACHFuel.FG_TIMEOUT_APP;
		byte[] dataFrame = new byte[9];

		dataFrame[0] = (byte)0xAD;	//HEADER
		dataFrame[1] = (byte)0xDE;
		dataFrame[2] = (byte)0x05;	//CID
		dataFrame[3] = (byte)0x02;	//OC

		dataFrame[4] = (byte)0x00;
		dataFrame[5] = (byte)0x00;
		
		//Display data Frame
		String frame = "";
		for(int i = 0;i < dataFrame.length; i++){
			frame += " " + dataFrame[i];
		}
		Log.d(TAG,"Packet sent : " + frame );
		
		mSelectedAdapter.sendData(dataFrame);

		long timeout = 5000;
		long counter = 0;
		Log.d(TAG,"Wait period of " + (timeout) + " seconds set");
		while(counter < timeout)
		{
			if(isDataRecieved==false)
			{		
				try {
					Log.d(TAG,"Waiting.. : "+counter);
					counter=counter+10;
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}		
			}
			else
			{
				Log.d(TAG,"Packet Received.");
				break;
			}
		}
		
		if(isDataRecieved==true)
		{
			onDataReceived(adapterID , recievedData);
			frame = "";
			for(int i = 0;i < recievedData.length; i++){
				frame += " " + recievedData[i];
			}
			Log.d(TAG," ----> " + frame );
			if( (recievedData[3]==(byte)0x00)){
				status = new byte[(recievedData.length - 6)];
				for (int i = 0, j = 6; j < recievedData.length && i < status.length; i++, j++) {
					status[i] = recievedData[j];
				}
			}
			else{
				status[0] = recievedData[3];
			}
		}
		else
		{
			Log.d(TAG,"Can't wait anymore. Timeout Out. "+frame);
			status[0] = MACHFuel.FG_TIMEOUT_APP;
		}
		
		// Only the first returned byte is logged. A status-0 reply with no payload makes status a
		// zero-length array, and this line then throws ArrayIndexOutOfBoundsException.
		Log.d(TAG,"Fuel Gauge Retrieval Finished. Battery Voltage : " + status[0]);
		return status;
	}
	
	/**
	 * Same request and parsing as mach_reconnect, with a wait of about 5 seconds. The device's
	 * fuel gauge timeout status is turned into FuelGuage_TimeOut_TJ instead of being passed
	 * through.
	 */
	public byte[] fuelguage_getBatterySOC(){

		isDataRecieved = false;
		Log.d(TAG,"Fuel Gauge Status Retrieval Started ");
		byte[] status = new byte[1];
		status[0] = MACHFuel.FG_TIMEOUT_APP;
		byte[] dataFrame = new byte[9];

		dataFrame[0] = (byte)0xAD;	//HEADER
		dataFrame[1] = (byte)0xDE;
		dataFrame[2] = (byte)0x05;	//CID
		dataFrame[3] = (byte)0x01;	//OC

		dataFrame[4] = (byte)0x00;
		dataFrame[5] = (byte)0x00;
		
		
		
		//Display data Frame
				String frame = "";
				for(int i = 0;i < dataFrame.length; i++){
					frame += " " + dataFrame[i];
				}
		
		Log.d(TAG,"Packet sent : " + frame );
		
		mSelectedAdapter.sendData(dataFrame);

		long timeout = 5000;
		long counter = 0;
		Log.d(TAG,"Wait period of " + (timeout) + " seconds set");
		while(counter < timeout)
		{
			if(isDataRecieved==false)
			{		
				try {
					Log.d(TAG,"Waiting.."+counter);
					counter=counter+10;
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}		
			}
			else
			{
				Log.d(TAG,"Response Packet Received");
				break;
			}
		}
		if(isDataRecieved==true)
		{
			onDataReceived(adapterID , recievedData);
			frame = "";
			for(int i = 0;i < recievedData.length; i++){
				frame += " " + recievedData[i];
			}
			Log.d(TAG,"---->" + frame );
			if( (recievedData[3]==(byte)0x00)){
				status = new byte[(recievedData.length - 6)];
				for (int i = 0, j = 6; j < recievedData.length && i < status.length; i++, j++) {
					status[i] = recievedData[j];
				}
				
			}
			else if( recievedData[3] == MACHFuel.FG_TIMEOUT)
			{
				status[0]  = MACHFuel.FuelGuage_TimeOut_TJ;			// status 0x01 is reported as 0xFE
			}
			else
			{
				status[0] = recievedData[3];
			}
		}
		else
		{
			Log.d(TAG, "Can't wait anymore. Timed Out ");
			status[0] = MACHFuel.FG_TIMEOUT_APP;
		}
		Log.d(TAG,"Fuel Gauge Retrieval Finished. Battery Status : " + status[0]);
		return status;
	}
	/**
	 * Sends channel 3, opcode 1 with no payload and returns byte 3 of the reply as it stands, with
	 * no header check. If nothing comes within 8000 units, about 8 seconds, it returns the reader
	 * timeout code.
	 */
	public byte magnetic_init(){

		isDataRecieved = false;
		byte status = -1;
		byte[] dataFrame = new byte[9];

		dataFrame[0] = (byte)0xAD;	// HEADER
		dataFrame[1] = (byte)0xDE;
		dataFrame[2] = (byte)0x03;	// CID
		dataFrame[3] = (byte)0x01;	// Opcode

		dataFrame[4] = (byte)0x000;	//Length = 0
		dataFrame[5] = (byte)0x000;

		mSelectedAdapter.sendData(dataFrame);

		long timeout = 8000;
		long counter = 0;

		while(counter < timeout)
		{
			if(isDataRecieved==false)
			{		
				try {
					counter=counter+10;
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}		
			}
			else
			{
				break;
			}
		}
		if(isDataRecieved==true)
		{
			onDataReceived(adapterID , recievedData);
			status=recievedData[3];
		}
		else
		{
			status = MACHMSR.MSR_TIMEOUT_APP;
		}

		return status;
	}

	/**
	 * Asks channel 3, opcode 3, to read a card within the given timeout. On status 0 it returns
	 * the whole reply frame, header included, where most methods here strip the first 6 bytes.
	 * Otherwise it returns one byte with the status or the timeout code.
	 */
	public byte[] readTrack(int timeout){
		Log.d(TAG,"Magentic Read Track Started ");
		
		byte[] dataFrame = new byte[9];
		isDataRecieved = false;
		byte[] status = new byte[1];
		status[0] = MACHMSR.MSR_TIMEOUT_APP;
		dataFrame[0] = (byte)0xAD;	
		dataFrame[1] = (byte)0xDE;
		dataFrame[2] = (byte)0x03;	
		dataFrame[3] = (byte)0x03;	
		dataFrame[4] = (byte)0x02;	
		dataFrame[5] = (byte)0x00;
		dataFrame[6] = (byte)timeout;		
		dataFrame[7] = (byte)(timeout>>8);
		
		String frame ="";
		for(int i=0;i<dataFrame.length;i++){
			frame = frame +" "+dataFrame[i];
		}
		Log.d(TAG,"Data Frame sent : "+frame);

		mSelectedAdapter.sendData(dataFrame);
		// The host waits 8 seconds past the device timeout: 20 gives 28000 units, about 28
		// seconds.
		long timeout1 = timeout * 1000 + 8000 ;
		long counter = 0;
		Log.d(TAG,"Wait period of " + timeout + " seconds set");
		while(counter < timeout1)
		{
			if(isDataRecieved==false)
			{		
				try {
					Log.d(TAG,"Waiting.."+counter);
					counter=counter+10;
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}		
			}
			else
			{
				Log.d(TAG,"Data Recieved");
				break;
			}
		}
		

		if(isDataRecieved==true)
		{
			
			onDataReceived(adapterID , recievedData);
			frame = "";
			for(int i =0; i< recievedData.length;i++){
				frame = frame +" "+recievedData[i];
			}
			Log.d(TAG,"---->"+frame);
			if( (recievedData[3]==(byte)0x00))
			{
				Log.d(TAG,"MSR OK ");
				// This is the array held by the field. The next callback assigns a new array to
				// the field, so the array returned here keeps its contents.
				return recievedData;
			}
			else
			{
				status[0] = recievedData[3];
				Log.d(TAG,"Not a good response from Controller. RC = "+status[0]);
			}
		}
		else
		{
			Log.d(TAG,"Can't wait anymore. Timed Out ");
			status[0] = MACHMSR.MSR_TIMEOUT_APP;
		}
		
		Log.d(TAG,"Magnetic Read Track Task Completed : ");
		return status;
	}

	/**
	 * Clears the card state flags and the mode without talking to the device; always returns 0.
	 */
	public byte smartcard_init(){ 
		PWR_UP_flag = 0;
		df_flag = 0x00;
		ef_flag = 0x00;
		Mode = 0;
		return 0;
	}

	/**
	 * Powers the card on channel 4, opcode 3, with the voltage mode as payload. Returns the
	 * payload from byte 6 on success, otherwise one byte holding the status or the timeout code.
	 * smartcard_powerup wraps it and keeps the state flags.
	 */
	public byte[] smartcard_powerup_basic(byte mode){
		Log.d(TAG,"Smartcard Power Up Operation Started");

		byte[] statusdata= new byte[1];
		statusdata[0] = MACHSCR.SCR_TIMEOUT_APP;

		byte[] dataFrame = new byte[8];
		dataFrame[0] = (byte)0xAD;	//HEADER
		dataFrame[1] = (byte)0xDE;
		dataFrame[2] = (byte)0x04;	//CID
		dataFrame[3] = (byte)0x03;  	//OC
		dataFrame[4] = 0x01;	// LENGTH
		dataFrame[5] = 0x00;
		dataFrame[6] = mode;	//PARAMETERS / PAYLOAD : VOLTAGE MODE
		
		isDataRecieved = false;
		
		String frame = "";
		for(int i = 0; i<dataFrame.length;i++){
			frame = frame + " "+dataFrame[i];
		}
		Log.d(TAG,"Data Frame sent : "+frame);
		
		mSelectedAdapter.sendData(dataFrame);

		// 10000 units at 10 per 10 ms sleep is about 10 seconds.
		long timeout = 10000;
		long counter = 0;
		Log.d(TAG,"Wait period of "+timeout+" seconds set");
		while(counter < timeout)
		{
			if(isDataRecieved==false)
			{		
				try {
					Log.d(TAG,"Waiting for the response.."+counter);
					counter=counter+10;
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}		
			}
			else
			{
				Log.d(TAG,"Data Received");
				break;
			}
		}
		if(isDataRecieved==true)
		{
			onDataReceived(adapterID , recievedData);
			frame = "";
			for(int i =0; i< recievedData.length;i++){
				frame = frame +" "+recievedData[i];
			}

			Log.d(TAG,"---->"+frame);
			if( (recievedData[3]==(byte)0x00))
			{
				statusdata = new byte[(recievedData.length - 6)];
				for (int i = 0, j = 6; j < recievedData.length && i < statusdata.length; i++, j++) {
					statusdata[i] = recievedData[j];
				}
			}
			else
			{
				statusdata[0] = recievedData[3];
				Log.d(TAG,"Not a good response from Controller. RC = "+statusdata[0]);
			}
		}
		else
		{
			Log.d(TAG,"Can't wait anymore. Timed Out");
			statusdata[0] = MACHSCR.SCR_TIMEOUT_APP;
		}
		
		Log.d(TAG,"Smartcard Power up Operation Finished");
		return statusdata;
	}

	/**
	 * Decides success by length alone. More than one returned byte counts as powered up: it sets
	 * PWR_UP_flag and Mode and returns 0. Otherwise PWR_UP_flag is cleared and the single byte is
	 * returned, which includes a success reply carrying exactly one payload byte.
	 */
	public byte smartcard_powerup(byte mode){
		
	isDataRecieved = false;
	byte[] up_status = smartcard_powerup_basic(mode);
	byte status = -1;
	// The flag is forced true after the call, so the outcome rests only on the returned array;
	// isDataRecieved is left true for whatever runs next.
	isDataRecieved = true;
	if(isDataRecieved==true)
	{
			if(up_status.length > 1 )
			{
				df_flag=0x00;
				ef_flag=0x00;
				PWR_UP_flag = 0x01;
				Mode = mode;
				status = 0x00;
				System.out.println("i am here Return from smartcard :::: "+status);
			}
			else
			{
				PWR_UP_flag = 0x00;
				status = up_status[0];
				System.out.println("Return from smartcard :::: "+status);
			}
		}
		else
		{
			status = MACHSCR.SCR_TIMEOUT_APP;
		}

		return status;	
	}
	
	/**
	 * Powers the card down on channel 4, opcode 4. Only a status-0 reply clears PWR_UP_flag and
	 * the file flags; on an error or a timeout they keep their values.
	 */
	public byte smartcard_powerdown(byte mode) {
		byte status = -1;
		Log.d(TAG,"Smartcard Powerdown Operation Started");
		byte[] dataFrame = new byte[8];
		dataFrame[0] = (byte)0xAD;	//HEADER
		dataFrame[1] = (byte)0xDE;
		dataFrame[2] = (byte)0x04;	//CID
		dataFrame[3] = (byte)0x04;	   	//OC
		dataFrame[4] = 0x01;	// LENGTH
		dataFrame[5] = 0x00;
		dataFrame[6] = mode;	//PARAMETERS / PAYLOAD : VOLTAGE MODE

		String frame = "";
		for(int i=0;i<dataFrame.length;i++){
			frame += " "+dataFrame[i];
		}
		Log.d(TAG,"Data Frame sent : "+frame);
		
		isDataRecieved = false;
		mSelectedAdapter.sendData(dataFrame);	// sending data frame

		long timeout = 5000;
		long counter = 0;
		Log.d(TAG,"Wait period of "+timeout+" seconds set");
		while(counter < timeout)
		{
			if(isDataRecieved==false)
			{		
				try {
					Log.d(TAG,"Waiting for the response.."+counter);
					counter=counter+10;
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}		
			}
			else
			{
				Log.d(TAG,"Data Received");
				break;
			}
		}
		
		if(isDataRecieved==true)
		{
			onDataReceived(adapterID , recievedData);
			frame = "";
			for(int i =0; i< recievedData.length;i++){
				frame = frame +" "+recievedData[i];
			}

			Log.d(TAG,"---->"+frame);
			if( (recievedData[3]==(byte)0x00))
			{
				status = 0x00;
				PWR_UP_flag = 0x00;
				df_flag=0x00;
				ef_flag=0x00;
			}
			else
			{
				status = recievedData[3];
				Log.d(TAG,"Not a good response from Controller. RC = "+status);
			}
		}
		else
		{
			Log.d(TAG,"Can't wait anymore. Timed out");
			status = MACHSCR.SCR_TIMEOUT_APP;
		}
		Log.d(TAG,"Smartcard Powerd Down Operation Finished ");
		return status;
	}
	
	/**
	 * Sends an APDU to the card on channel 4, opcode 5, in 4096-byte frames as mach_flashing does,
	 * then waits about 10 seconds for one reply. Returns the reply payload on status 0, otherwise
	 * a single byte with the status or the card timeout code; every branch assigns the result, so
	 * it is never null.
	 */
	byte[] execute_apdu(byte[] apdu_commands){
		
		Log.d(TAG,"Smartcard APDU Execution Started");
		byte[] apdu_response = null;
		String apdu ="";
		for(int i=0;i<apdu_commands.length;i++){
			apdu = apdu + " "+apdu_commands[i];
		}
		Log.d(TAG,"APDU to be sent : "+apdu);
		
		byte[] data = apdu_commands;
		int count=apdu_commands.length;

		byte[] dataFrame = new byte[4102];
		int headerLength = 6;
		int frameLength = 4096;
		// An empty APDU gives frameCount 0, so no frame is sent and the flag is not cleared in
		// this method before the wait.
		int frameCount = (data.length / frameLength) + 1;
		
		if (data.length % frameLength == 0)
			frameCount --;
		
		int j = 0;
		
		for (int i = 0; i < frameCount; i++) {

			if (i == 0) {
				dataFrame[0] = (byte) 0xED;
				dataFrame[1] = (byte) 0xFE;
			}

			if (i == frameCount - 1) {
				dataFrame[0] = (byte) 0xAD;
				dataFrame[1] = (byte) 0xDE;
			}
			dataFrame[2] = (byte) 0x04;
			
			dataFrame[3] = (byte) (0x05);
			
			if ((i == frameCount - 1))
				count = apdu_commands.length - i * (frameLength);
			else
				count = frameLength;

			dataFrame[4] = (byte) count;
			dataFrame[5] = (byte) (count >> 8);

			for (int k = headerLength; k < dataFrame.length && j < apdu_commands.length; k++, j++) {
				dataFrame[k] = apdu_commands[j];
			}
		String frame ="";
		for(int h=0;h<dataFrame.length;h++){
			frame+=" "+dataFrame[h];
		}
		Log.d(TAG,"Data Frame sent : "+frame);
		// The flag is cleared before every frame, so only a reply that comes after the last frame
		// is sent ends the wait.
		isDataRecieved = false;
		mSelectedAdapter.sendData(dataFrame);
		}

		long timeout = 10000;
		long counter = 0;
		Log.d(TAG,"Wait period of " + timeout + " seconds set");
		while(counter < timeout)
		{
			if(isDataRecieved==false)
			{		
				try {
					Log.d(TAG,"Waiting for the response... "+counter);
					counter=counter+10;
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}		
			}
			else
			{
				Log.d(TAG,"Data Received");
				break;
			}
		}
		
		// if data received
		if(isDataRecieved==true)
		{
			onDataReceived(adapterID , recievedData);
			
			String frame ="";
			for(int i =0; i< recievedData.length;i++){
				frame = frame +" "+recievedData[i];
			}
			Log.d(TAG,"---->"+frame);
			if( (recievedData[3]==(byte)0x00))
			{
				apdu_response = new byte[(recievedData.length - 6)];
				for (int i = 0, z = 6; z < recievedData.length && i < apdu_response.length; i++, z++) {
					apdu_response[i] = recievedData[z];
				}
			}
			else
			{
				apdu_response = new byte[1];
				apdu_response[0] = recievedData[3];
			}
		}
		// if data not received
		else
		{
			Log.d(TAG,"Can't wait anymore. Timed Out ");
			apdu_response = new byte[1];
			apdu_response[0] = MACHSCR.SCR_TIMEOUT_APP;
		}
		Log.d(TAG,"Execute APDU Operation Finished");
		return apdu_response;
	}
	
	/**
	 * Resets the card state through smartcard_init, then asks channel 4, opcode 1, whether a card
	 * is present. Returns the payload on status 0, otherwise one byte with the status or, after
	 * about 5 seconds, the timeout code.
	 */
	public byte[] smartcard_presence(){

		smartcard_init();
		byte[] status = new byte[1];
		status[0] = MACHSCR.SCR_TIMEOUT_APP;
		byte[] dataFrame = new byte[9];
		dataFrame[0] = (byte)0xAD;
		dataFrame[1] = (byte)0xDE;
		dataFrame[2] = (byte)0x04;
		dataFrame[3] = (byte)0x01;
		dataFrame[4] = 0x00;
		dataFrame[5] = 0x00;
		
		isDataRecieved = false;
		mSelectedAdapter.sendData(dataFrame);

		long timeout = 5000;
		long counter = 0;

		while(counter < timeout)
		{ 
			if(isDataRecieved==false)
			{		
				try {
					counter=counter+10;
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}		
			}
			else
			{
				break;
			}
		}
		if(isDataRecieved==true)
		{
			onDataReceived(adapterID , recievedData);
			if( (recievedData[3]==(byte)0x00)){
				status = new byte[(recievedData.length - 6)];
				for (int i = 0, j = 6; j < recievedData.length && i < status.length; i++, j++) {
					status[i] = recievedData[j];
				}
			}
			else{
				status[0] = recievedData[3];
			}
		}
		else{
			
			status[0] = MACHSCR.SCR_TIMEOUT_APP;
		}
		return status;
	}

	/**
	 * Asks channel 4, opcode 2, about the card slot with the given mode. PWR_UP_flag is cleared
	 * before sending, whatever the answer.
	 */
	public byte smartcard_isCardInserted(byte mode){

		byte status = -1;
		PWR_UP_flag = 0x00;
		
		byte[] statusdata= new byte[1];
		
		byte[] dataFrame = new byte[8];
		dataFrame[0] = (byte)0xAD;	// HEADER
		dataFrame[1] = (byte)0xDE;
		dataFrame[2] = (byte)0x04;	// CID 	
		dataFrame[3] = (byte)0x02;	// OC
		dataFrame[4] = (byte)0x01;
		dataFrame[5] = (byte)0x00;
		dataFrame[6] = mode;

		isDataRecieved = false;
		mSelectedAdapter.sendData(dataFrame);

		long timeout = 5000;
		long counter = 0;

		while(counter < timeout)
		{  
			if(isDataRecieved==false)
			{		
				try {
					counter=counter+10;
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}		
			}
			else
			{
				break;
			}
		}

		if(isDataRecieved==true)
		{
			onDataReceived(adapterID,recievedData);
			if( (recievedData[3]==(byte)0x00)){
				statusdata = new byte[(recievedData.length - 6)];
				// Every payload byte is checked, and the last 0 or 1 decides: 0 gives
				// SCR_CARD_NOT_AVAILABLE, 1 gives 0, and other values leave status unchanged.
				// Payload [1] gives 0; an empty payload leaves -1.
				for (int i = 0, z = 6; z < recievedData.length && i < statusdata.length; i++, z++) {
					statusdata[i] = recievedData[z];
					if( statusdata[i] == 0x00 ){ 
					status = MACHSCR.SCR_CARD_NOT_AVAILABLE;
					PWR_UP_flag = 0x00;
					}
					
					else if( statusdata[i] == 0x01)
						status = 0x00;				}
			}
			else{
				status = recievedData[3];
			}
			
		}
		else{
			status = MACHSCR.SCR_TIMEOUT_APP;
		}
		return status;
	}
	
	/**
	 * Sends channel 1, opcode 2 with no payload. Returns 0 on status 0, the status byte otherwise,
	 * or the printer timeout code after about 8 seconds.
	 */
	public byte check_printer_status(){
		
		Log.d(TAG,"Print Check Started");
		
		isDataRecieved = false;
		byte status=-1;
		// Eight bytes are sent: the 6-byte header with a zero length, then two zero bytes.
		byte[] dataFrame = new byte[8];
		
		dataFrame[0] = (byte)0xAD;	// HEADER
		dataFrame[1] = (byte)0xDE;
		dataFrame[2] = (byte)0x01;	// CID
		dataFrame[3] = (byte)0x02;	// Opcode
		dataFrame[4] = (byte)0x00;
		dataFrame[5] = (byte)0x00;
		
		String packet = "";
		
		for(int i=0 ;i< dataFrame.length;i++){
			packet += " "+dataFrame[i];
		}
		Log.d(TAG,"Packet : "+packet);
		
		mSelectedAdapter.sendData(dataFrame);
		
		long timeout = 8000;
		long counter = 0;
		
		Log.d(TAG,"Wait Response of "+timeout+" set");
		
		while(counter < timeout)
		{
			if(isDataRecieved==false)
			{		
				try {
					Log.d(TAG,"Waiting..."+counter);
					counter=counter+10;
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else
			{
				Log.d(TAG,"Response Packet Received.");
				break;
			}
		}
		if(isDataRecieved==true)
		{
			onDataReceived(adapterID , recievedData);
			
			packet = "";
			for(int i=0 ;i< recievedData.length;i++){
				packet += " "+recievedData[i];
			}
			Log.d(TAG,"Packet Recieved : "+packet);
			
			if( (recievedData[3]==(byte)0x00))
			{
				Log.d(TAG,"Printer Status OK");
				status = 0;
			}
			else
			{
				status = recievedData[3];
				Log.d(TAG,"Not a good response. RC = "+status);
			}
		}
		else
		{
			status = MACHPrinter.THERMALPRINTER_TIMEOUT_APP;
			Log.d(TAG,"Can't wait anymore. Timed Out from Application = ");
		}
		Log.d(TAG,"Printer Check Completed");
		return status;
	}
		
	/**
	 * Sends channel 1, opcode 1 in a 7-byte frame, one trailing zero after the header, and maps
	 * the reply the same way as check_printer_status, without logging.
	 */
	public byte printer_init(){
		
		isDataRecieved = false;
		byte status=-1;
		byte[] dataFrame = new byte[7];
		
		dataFrame[0] = (byte)0xAD;	// HEADER
		dataFrame[1] = (byte)0xDE;
		dataFrame[2] = (byte)0x01;	// CID
		dataFrame[3] = (byte)0x01;	// OC
		dataFrame[4] = (byte)0x000;
		dataFrame[5] = (byte)0x000;
		
		mSelectedAdapter.sendData(dataFrame);
		
		long timeout = 8000;
		long counter = 0;
		
		while(counter < timeout)
		{
			if(isDataRecieved==false)
			{		
				try {
					counter=counter+10;
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else
			{
				break;
			}
		}
		if(isDataRecieved==true)
		{
			onDataReceived(adapterID , recievedData);
			if( (recievedData[3]==(byte)0x00))
			{
				status = 0x00;
			}
			else
			{
				status = recievedData[3];
			}
		}
		else
		{
			status = MACHPrinter.THERMALPRINTER_TIMEOUT_APP;
		}
		return status;
	}
	/**
	 * Prints text on channel 1, opcode 3. Each char becomes one byte. The first frame carries 7
	 * print parameters at bytes 6 to 12, byte 13 stays zero, and the text starts at byte 14.
	 */
	public byte write(byte[] parameter, String stringData){
		
		Log.d(TAG,"Print Job Started");
		isDataRecieved = false;
		byte status = -1;
		// A null string throws NullPointerException here. parameter must hold at least 7 bytes, or
		// the copy below throws ArrayIndexOutOfBoundsException.
		char[] c = stringData.toCharArray();
		int size=c.length;
		byte[] data =new byte[size];
		for(int i=0;i<size;i++){
			// Newlines go out as byte 126. Every other char keeps only its low byte, so U+00E9 is
			// sent as 0xE9 and chars above U+00FF lose their high byte.
			if(c[i] == '\n'){
				data[i] = (byte) (126 & 0xFF) ;
			}else{
				data[i] = (byte)(c[i] & 0xFF);
			}
		}
		
		int count=(data.length);

		byte[] dataFrame = new byte[4102];
		
		int headerLength = 6;
		int frameLength = 4096;
		// the text starts at byte 14, so a frame holds frameLength - 8 bytes of it
		int frameCount = (data.length / (frameLength - 8)) + 1;
		
		// At 4088 text bytes per frame, 5000 chars give 5000/4088 + 1 = 2 frames, and exactly 4088
		// give 1 frame.
		if (data.length % (frameLength - 8) == 0)
			frameCount --;
		
		int j = 0;

		for (int i = 0; i < frameCount; i++) {

			// Every frame starts as ED FE and only the last is switched to AD DE, so a single
			// frame goes out as AD DE.
			dataFrame[0] = (byte) 0xED;
			dataFrame[1] = (byte) 0xFE;

			
			if (i == frameCount - 1) {
				dataFrame[0] = (byte) 0xAD;
				dataFrame[1] = (byte) 0xDE;
			}
			dataFrame[2] = (byte) 0x01;
			
			dataFrame[3] = (byte) (0x03);
			
			// Every frame carries the same length field: the whole text length plus 8 for the
			// parameter area. 5000 chars give 5008, sent as 0x90, 0x13.
			count = data.length +8;

			dataFrame[4] = (byte) count;
			dataFrame[5] = (byte) (count >> 8);
					
			// first frame carries the 7 print parameters
			if (i == 0) {
				for (int k = headerLength,x = 0; x < 7; k++, x++) {
					dataFrame[k] = parameter[x];
					Log.d(TAG,"DataFrame : "+dataFrame[k]);
					Log.d(TAG,"Parameter : "+parameter[x]);
				}
			}
			
			// j carries on across frames, and each frame takes up to 4102 - 14 = 4088 text bytes.
			// On later frames bytes 6 to 12 still hold the parameters, because the buffer is
			// reused and they are written only when i is 0.
			for (int k = headerLength + 8; k < dataFrame.length && j < data.length; k++, j++) {
				dataFrame[k] = data[j];
			}
			for(int h =0;h< dataFrame.length;h++){
				Log.i("Printer_DataFrame","dataFrame : "+dataFrame[h]+" n: "+h);
			}
			mSelectedAdapter.sendData(dataFrame);
		}
		// 80000 units at 10 per 10 ms sleep is about 80 seconds for the reply.
		long timeout = 80000;
		long counter = 0;
		Log.d(TAG,"Wait Response of "+timeout+" set");
		while(counter < timeout)
		{
			if(isDataRecieved==false)
			{		
				try {
					Log.d(TAG,"Waiting..."+counter);
					counter=counter+10;
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else
			{
				Log.d(TAG,"Response Packet Received.");
				break;
			}
		}
		if(isDataRecieved==true)
		{
			onDataReceived(adapterID , recievedData);
			String packet = "";
			for(int i=0 ;i< recievedData.length;i++){
				packet += " "+recievedData[i];
			}
			Log.d(TAG,"Packet Recieved : "+packet);
			if( (recievedData[3]==(byte)0x00))
			{
				Log.d(TAG,"Print JOB OK");
				status = 0x00;
			}
			else
			{
				status = recievedData[3];
				Log.d(TAG,"Not a good response. RC = "+status);
			}
		}
		else
		{
			Log.d(TAG,"Can't wait anymore. Timed Out from Application");
			status = MACHPrinter.THERMALPRINTER_TIMEOUT_APP;
		}
		Log.d(TAG,"Print Job Completed");
		return status;
	}

	/**
	 * Decodes an image and turns it into 1-bit rows for a 384-dot line, sent on channel 1, opcode
	 * 0x0B. Returns 0 on a status-0 reply, the status otherwise, the empty-image code for null,
	 * empty or undecodable input, or the timeout code.
	 */
	public byte testPrint(byte[ ] imageByteArray) {
		
		Log.d(TAG,"Print Test Job Started");
		isDataRecieved = false;
		byte status =-1;
		
		if(imageByteArray == null){
			Log.d(TAG,"Image not set");
			Log.d(TAG,"Print Image Job Completed");
			return MACHPrinter.THERMALPRINTER_IMAGE_EMPTY;
		}
		if(imageByteArray.length == 0){
			Log.d(TAG,"Image not set");
			Log.d(TAG,"Print Image Job Completed");
			return MACHPrinter.THERMALPRINTER_IMAGE_EMPTY;
		}
		
		// decodeByteArray returns null for data it can't decode: no image to print.
		Bitmap image = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
		if(image == null){
			Log.d(TAG,"Image not decodable");
			return MACHPrinter.THERMALPRINTER_IMAGE_EMPTY;
		}

		int  imageWidth = image.getWidth();
		int  imageHeight = image.getHeight();
		Log.d(TAG,"Image Width : "+imageWidth+" Pixels");
		Log.d(TAG,"Image Height : "+imageHeight+" Pixels");
		Log.d(TAG,"Image OK. Converting to greyscale");
		// Rows are 48 bytes, which is 384 pixels. Pixels past the 384th of a row are left out.
		// Example: a 200-row image gives 9600 bytes.
		int printerImageDataLength = 48*imageHeight;
		byte printerImageData[] = new byte[printerImageDataLength];
		int printerImageDataIndex = 0, printerImageDataIndexBitPosition = 0;
		for(int yIndex=0;yIndex<imageHeight;++yIndex) {
			int rowStart = yIndex*48;
			for(int pixelIndex=0;pixelIndex<imageWidth && pixelIndex<384;++pixelIndex) {
				int color = image.getPixel(pixelIndex, yIndex);
				// The test is on the brightness, 0 to 255, of red, green and blue weighed as the
				// eye sees them. A set bit marks a dark pixel.
				color = brightness(color);
				// The threshold 0x44 is 68 of 255: a mid-grey of 128 stays blank and black prints.
				if (color < 0x44) {
					// Bits go most significant first: pixel 10 of row 2 lands in byte 2*48 + 10/8
					// = 97, bit 7 - 10%8 = 5. Pixels 0-7 fill one byte from left to right.
					printerImageDataIndex = (pixelIndex / 8) + rowStart;
					printerImageDataIndexBitPosition = 7 - (pixelIndex % 8);
					printerImageData[printerImageDataIndex] |= 1 << printerImageDataIndexBitPosition;
				}	
			}
		}
		Log.d(TAG,"Greyscale Convertion Completed");
		
		byte[] data = printerImageData;
		int count=printerImageData.length;

		byte[] dataFrame = new byte[4102];

		int headerLength = 6;
		int frameLength = 4096;
		// 9600 bytes make 9600/4096 + 1 = 3 frames, carrying 4096, 4096 and 1408 bytes.
		int frameCount = (data.length / (frameLength)) + 1;
		if (data.length % (frameLength) == 0)
			frameCount --;
		int j = 0;

		for (int i = 0; i < frameCount; i++) {

			if (i == 0) {
				dataFrame[0] = (byte) 0xED;
				dataFrame[1] = (byte) 0xFE;
			}

			if (i == frameCount - 1) {
				dataFrame[0] = (byte) 0xAD;
				dataFrame[1] = (byte) 0xDE;
			}
			dataFrame[2] = (byte) 0x01;
			dataFrame[3] = (byte) (0x0B);
			
			// The length field holds the whole image size in every frame: a 200-row image gives
			// 9600, sent as 0x80, 0x25.
			count = data.length;

			dataFrame[4] = (byte) count;
			dataFrame[5] = (byte) (count >> 8);

			for (int k = headerLength; k < dataFrame.length && j < data.length ; k++, j++) {
				dataFrame[k] = data[j];
			}
			
			mSelectedAdapter.sendData(dataFrame);
		}

		long timeout = 90000;
		long counter = 0;
		Log.d(TAG,"Wait Response of "+timeout+" set");

		while(counter < timeout)
		{
			if(isDataRecieved==false)
			{		
				try {
					Log.d(TAG,"Waiting.."+counter);
					counter=counter+10;
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
			else
			{
				Log.d(TAG,"Response Packet Received.");
				break;
			}
		}
		
		if(isDataRecieved==true)
		{
			onDataReceived(adapterID , recievedData);
			String packet = "";
			for(int i=0 ;i< recievedData.length;i++){
				packet += " "+recievedData[i];
			}
			
			Log.d(TAG,"Packet Received : "+packet);
			if( (recievedData[3]==(byte)0x00))
			{
				Log.d(TAG,"Packet Status OK ");
				status = 0x00;
			}
			else
			{
				status = recievedData[3];
				Log.d(TAG,"Not a good Response. RC =  "+status);
			}
		}
		else
		{
			Log.d(TAG,"Can't wait anymore. Timed Out.");
			status = MACHPrinter.THERMALPRINTER_TIMEOUT_APP;
		}
		Log.d(TAG,"Print Image Job Completed");
		return status;
	}
	
	/**
	 * Does the same conversion as testPrint but sends on opcode 0x04. It sets the header on each
	 * frame: ED FE for all but the last, AD DE for the last.
	 */
	public byte writeImage(byte[] imageByteArray) {
		
		Log.d(TAG,"Print Image Job Started");
		isDataRecieved = false;
		byte status =-1;
		
		if(imageByteArray == null){
			Log.d(TAG,"Image not set");
			Log.d(TAG,"Print Image Job Completed");
			return MACHPrinter.THERMALPRINTER_IMAGE_EMPTY;
		}
		if(imageByteArray.length == 0){
			Log.d(TAG,"Image not set");
			Log.d(TAG,"Print Image Job Completed");
			return MACHPrinter.THERMALPRINTER_IMAGE_EMPTY;
		}
		
		Bitmap image = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
		if(image == null){
			Log.d(TAG,"Image not decodable");
			return MACHPrinter.THERMALPRINTER_IMAGE_EMPTY;
		}

		int  imageWidth = image.getWidth();
		int  imageHeight = image.getHeight();
		Log.d(TAG,"Image Width : "+imageWidth+" Pixels");
		Log.d(TAG,"Image Height : "+imageHeight+" Pixels");
		Log.d(TAG,"Image OK. Converting to greyscale");
		int printerImageDataLength = 48*imageHeight;
		byte printerImageData[] = new byte[printerImageDataLength];
		int printerImageDataIndex = 0, printerImageDataIndexBitPosition = 0;
		for(int yIndex=0;yIndex<imageHeight;++yIndex) {
			int rowStart = yIndex*48;
			for(int pixelIndex=0;pixelIndex<imageWidth && pixelIndex<384;++pixelIndex) {
				int color = image.getPixel(pixelIndex, yIndex);
				color = brightness(color);
				if (color < 0x44) {
					printerImageDataIndex = (pixelIndex / 8) + rowStart;
					printerImageDataIndexBitPosition = 7 - (pixelIndex % 8);
					printerImageData[printerImageDataIndex] |= 1 << printerImageDataIndexBitPosition;
				}	
			}
		}
		Log.d(TAG,"Greyscale Convertion Completed");
		
		byte[] data = printerImageData;
		int count=printerImageData.length;

		byte[] dataFrame = new byte[4102];

		int headerLength = 6;
		int frameLength = 4096;
		int frameCount = (data.length / (frameLength)) + 1;
		Log.d(TAG,"framecount : "+frameCount + " length : "+data.length);
		if (data.length % (frameLength) == 0)
			frameCount --;
		int j = 0;

		for (int i = 0; i < frameCount; i++) {

			if (i == frameCount - 1) {
				dataFrame[0] = (byte) 0xAD;
				dataFrame[1] = (byte) 0xDE;
			}else{
				dataFrame[0] = (byte) 0xED;
				dataFrame[1] = (byte) 0xFE;
			}
			
			dataFrame[2] = (byte) 0x01;
			dataFrame[3] = (byte) (0x04);
			
			count = data.length;

			dataFrame[4] = (byte) count;
			dataFrame[5] = (byte) (count >> 8);

			for (int k = headerLength; k < dataFrame.length && j < data.length ; k++, j++) {
				dataFrame[k] = data[j];
			}
			
			mSelectedAdapter.sendData(dataFrame);
		}

		long timeout = 80000;
		long counter = 0;
		Log.d(TAG,"Wait Response of "+timeout+" set");

		while(counter < timeout)
		{
			if(isDataRecieved==false)
			{		
				try {
					Log.d(TAG,"Waiting.."+counter);
					counter=counter+10;
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
			else
			{
				Log.d(TAG,"Response Packet Received.");
				break;
			}
		}
		
		if(isDataRecieved==true)
		{
			onDataReceived(adapterID , recievedData);
			String packet = "";
			for(int i=0 ;i< recievedData.length;i++){
				packet += " "+recievedData[i];
			}
			
			Log.d(TAG,"Packet Received : "+packet);
			if( (recievedData[3]==(byte)0x00))
			{
				Log.d(TAG,"Packet Status OK ");
				status = 0x00;
			}
			else
			{
				status = recievedData[3];
				Log.d(TAG,"Not a good Response. RC =  "+status);
			}
		}
		else
		{
			Log.d(TAG,"Can't wait anymore. Timed Out.");
			status = MACHPrinter.THERMALPRINTER_TIMEOUT_APP;
		}
		Log.d(TAG,"Print Image Job Completed");
		return status;
	}
	
	/**
	 * Sends the caller's bytes as they are, with no decoding or dot conversion, on channel 1,
	 * opcode 0x04 like writeImage. The caller supplies the printer data itself.
	 */
	public byte write_Large_Images(byte[] imageByteArray) {
		
		Log.d(TAG,"Print Image Job Started");
		isDataRecieved = false;
		byte status =-1;
		
		if(imageByteArray == null){
			Log.d(TAG,"Image not set");
			Log.d(TAG,"Print Image Job Completed");
			return MACHPrinter.THERMALPRINTER_IMAGE_EMPTY;
		}
		if(imageByteArray.length == 0){
			Log.d(TAG,"Image not set");
			Log.d(TAG,"Print Image Job Completed");
			return MACHPrinter.THERMALPRINTER_IMAGE_EMPTY;
		}
		
		byte[] data = imageByteArray;
		int count=imageByteArray.length;

		byte[] dataFrame = new byte[4102];

		int headerLength = 6;
		int frameLength = 4096;
		int frameCount = (data.length / (frameLength)) + 1;
		Log.d(TAG,"framecount : "+frameCount + " length : "+data.length);
		if (data.length % (frameLength) == 0)
			frameCount --;
		int j = 0;

		for (int i = 0; i < frameCount; i++) {

			if (i == frameCount - 1) {
				dataFrame[0] = (byte) 0xAD;
				dataFrame[1] = (byte) 0xDE;
			}else{
				dataFrame[0] = (byte) 0xED;
				dataFrame[1] = (byte) 0xFE;
			}
			
			dataFrame[2] = (byte) 0x01;
			dataFrame[3] = (byte) (0x04);
			
			count = data.length;

			// The length field keeps only the low 16 bits of the array length: 70000 is sent as
			// 0x70, 0x11.
			dataFrame[4] = (byte) count;
			dataFrame[5] = (byte) (count >> 8);

			for (int k = headerLength; k < dataFrame.length && j < data.length ; k++, j++) {
				dataFrame[k] = data[j];
			}
			
			mSelectedAdapter.sendData(dataFrame);
		}

		long timeout = 80000;
		long counter = 0;
		Log.d(TAG,"Wait Response of "+timeout+" set");

		while(counter < timeout)
		{
			if(isDataRecieved==false)
			{		
				try {
					Log.d(TAG,"Waiting.."+counter);
					counter=counter+10;
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
			else
			{
				Log.d(TAG,"Response Packet Received.");
				break;
			}
		}
		
		if(isDataRecieved==true)
		{
			onDataReceived(adapterID , recievedData);
			String packet = "";
			for(int i=0 ;i< recievedData.length;i++){
				packet += " "+recievedData[i];
			}
			
			Log.d(TAG,"Packet Received : "+packet);
			if( (recievedData[3]==(byte)0x00))
			{
				Log.d(TAG,"Packet Status OK ");
				status = 0x00;
			}
			else
			{
				status = recievedData[3];
				Log.d(TAG,"Not a good Response. RC =  "+status);
			}
		}
		else
		{
			Log.d(TAG,"Can't wait anymore. Timed Out.");
			status = MACHPrinter.THERMALPRINTER_TIMEOUT_APP;
		}
		Log.d(TAG,"Print Image Job Completed");
		return status;
	}
	
	/**
	 * Reads the file line by line into one string, adding a newline after every line including the
	 * last, and passes it to writeFile(parameter, String). A missing file, or any exception while
	 * reading, returns THERMALPRINTER_FILE_EMPTY; an existing empty file passes an empty string
	 * on.
	 */
	public byte writeFile (byte[] parameter, File file){
		String text = "";
		try {
			if(!file.exists()){
				Log.d(TAG,"File is empty or doesn't exist");
				Log.d(TAG,"Print File Job Completed");
				return MACHPrinter.THERMALPRINTER_FILE_EMPTY;
			}
			// try-with-resources closes the reader on every path out of the block.
			try (BufferedReader br = new BufferedReader(new FileReader(file))) {
		    String line;

		    while ((line = br.readLine()) != null) {
		       text +=line;
		       text +="\n";
		    }
			}
		} catch (FileNotFoundException fe) {
			Log.d(TAG,"File is empty or doesn't exist");
			Log.d(TAG,"Print File Job Completed");
			return MACHPrinter.THERMALPRINTER_FILE_EMPTY;
		}catch (Exception e) {
			Log.d(TAG,"File is empty or doesn't exist");
			Log.d(TAG,"Print File Job Completed");
			return MACHPrinter.THERMALPRINTER_FILE_EMPTY;
		}
		return writeFile(parameter, text);
	}
	
	/**
	 * Same framing as write, on opcode 0x05: the 7 parameters go in the first frame, the text
	 * starts at byte 14, and every frame carries the total length plus 8. Newlines go out as byte
	 * 10, where write sends them as 126.
	 */
	public byte writeFile(byte[] parameter, String stringData) {
		
		Log.d(TAG,"Print File Job Started");
		isDataRecieved = false;
		byte status = -1;
		char[] c = stringData.toCharArray();
		int size=c.length;
		byte[] data =new byte[size];
		for(int i=0;i<size;i++){
			data[i] = (byte)(c[i] & 0xFF);
		}

		int count=(data.length);

		byte[] dataFrame = new byte[4102];
		
		int headerLength = 6;
		int frameLength = 4096;
		// the text starts at byte 14, so a frame holds frameLength - 8 bytes of it
		int frameCount = (data.length / (frameLength - 8)) + 1;
		
		// Empty text gives 0 frames, so nothing is sent, and the method then waits up to 50
		// seconds for a reply.
		if (data.length % (frameLength - 8) == 0)
			frameCount --;
		
		int j = 0;
		
		for (int i = 0; i < frameCount; i++) {

			dataFrame[0] = (byte) 0xED;
			dataFrame[1] = (byte) 0xFE;

			
			if (i == frameCount - 1) {
				dataFrame[0] = (byte) 0xAD;
				dataFrame[1] = (byte) 0xDE;
			}
			dataFrame[2] = (byte) 0x01;
			
			dataFrame[3] = (byte) (0x05);
			
			count = data.length +8;

			dataFrame[4] = (byte) count;
			dataFrame[5] = (byte) (count >> 8);

			// first frame carries the 7 print parameters
			if (i == 0) {
				for (int k = headerLength,x = 0; x < 7; k++, x++) {
					dataFrame[k] = parameter[x];
				}
			}
			
			for (int k = headerLength + 8; k < dataFrame.length && j < data.length; k++, j++) {
				dataFrame[k] = data[j];
			}
			
			String packet = "";
		
			for(int h=0 ;h< dataFrame.length;h++){
				packet += " "+dataFrame[h];
			}
			Log.d(TAG,"Packet Sent : "+packet);
			
			mSelectedAdapter.sendData(dataFrame);
		
		}
		long timeout = 50000;
		long counter = 0;
		Log.d(TAG,"Wait Response of "+timeout+" set");
		while(counter < timeout)
		{
			if(isDataRecieved==false)
			{		
				try {
					Log.d(TAG,"Waiting..."+counter);
					counter=counter+10;
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else
			{
				Log.d(TAG,"Response Packet Received");
				break;
			}
		}
		if(isDataRecieved==true)
		{
			onDataReceived(adapterID , recievedData);
			
			String packet = "";
			
			for(int i=0 ;i< recievedData.length;i++){
				packet += " "+recievedData[i];
			}
			
			Log.d(TAG,"Packet Received : "+packet);
			if( (recievedData[3]==(byte)0x00))
			{
				Log.d(TAG,"Packet Status OK");
				status = 0x00;
			}
			else
			{
				status = recievedData[3];
				Log.d(TAG,"Not a good response. RC = "+status);
			}
		}
		else
		{
			Log.d(TAG,"Can't wait anymore. Timed Out");
			status = MACHPrinter.THERMALPRINTER_TIMEOUT_APP;
		}
		Log.d(TAG,"Print File Job Completed");
		return status;
	}
	
	/**
	 * Sends channel 1, opcode 0x09 with the line count in the length field and no payload. The
	 * full 4102-byte buffer is sent; everything past the header is zero.
	 */
	public byte lineFeed(int no_of_lines) {
		
		Log.d(TAG,"Line feed to printer Started");
		Log.d(TAG,"No of line feed requested = "+no_of_lines);
		isDataRecieved = false;
		byte status = -1;
		
		int count;

		byte[] dataFrame = new byte[4102];
		
		int frameCount = 1;
		
		int j = 0;
		
		for (int i = 0; i < frameCount; i++) {

			dataFrame[0] = (byte) 0xED;
			dataFrame[1] = (byte) 0xFE;

			
			if (i == frameCount - 1) {
				dataFrame[0] = (byte) 0xAD;
				dataFrame[1] = (byte) 0xDE;
			}
			dataFrame[2] = (byte) 0x01;
			
			dataFrame[3] = (byte) (0x09);
			
			// The count goes low byte first: 3 lines give 0x03, 0x00, and 300 give 0x2C, 0x01.
			count = no_of_lines;

			dataFrame[4] = (byte) count;
			dataFrame[5] = (byte) (count >> 8);

			String packet = "";
		
			// This loop reuses i and leaves it at 4102, so the outer loop ends after this pass;
			// frameCount is 1 in any case.
			for(i=0 ;i< dataFrame.length;i++){
				packet += " "+dataFrame[i];
			}
		Log.d(TAG,"Packet Sent : "+packet);
		
		mSelectedAdapter.sendData(dataFrame);
		
		}
		long timeout = 50000;
		long counter = 0;
		Log.d(TAG,"Wait Response of "+timeout+" set");
		while(counter < timeout)
		{
			if(isDataRecieved==false)
			{		
				try {
					Log.d(TAG,"Waiting..."+counter);
					counter=counter+10;
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else
			{
				Log.d(TAG,"Response Packet Received");
				break;
			}
		}
		if(isDataRecieved==true)
		{
			onDataReceived(adapterID , recievedData);
			
			String packet = "";
			for(int i=0 ;i< recievedData.length;i++){
				packet += " "+recievedData[i];
			}
			
			Log.d(TAG,"Packet Received : "+packet);
			if( (recievedData[3]==(byte)0x00))
			{
				Log.d(TAG,"Packet Status OK");
				status = 0x00;
			}
			else
			{
				status = recievedData[3];
				Log.d(TAG,"Not a good response. RC = "+status);
			}
		}
		else
		{
			Log.d(TAG,"Can't wait anymore. Timed Out");
			status = MACHPrinter.THERMALPRINTER_TIMEOUT_APP;
		}
		Log.d(TAG,"Line feed to printer finished");
		return status;
	}
	
	/**
	 * Sends the text on channel 1 with barcode_format as the opcode byte, and each char keeps only
	 * its low 8 bits. Returns 0 on status 0, the status otherwise, or the printer timeout code
	 * after about 80 seconds, with no logging.
	 */
	public byte writeBarcode(String stringData, byte barcode_format) {
		
		isDataRecieved = false;
		byte status = -1;
		char[] c = stringData.toCharArray();
		int size=c.length;
		byte[] data =new byte[size];
		for(int i=0;i<size;i++){
			data[i] = (byte)(c[i] & 0xFF);
		}
		
		int count=(data.length);

		byte[] dataFrame = new byte[4102];
		
		int headerLength = 6;
		int frameLength = 4096;
		int frameCount = (data.length / (frameLength)) + 1;
		
		if (data.length % (frameLength) == 0)
			frameCount --;
		
		int j = 0;
		
		for (int i = 0; i < frameCount; i++) {

			if (i == 0) {
				dataFrame[0] = (byte) 0xED;
				dataFrame[1] = (byte) 0xFE;
			}

			if (i == frameCount - 1) {
				dataFrame[0] = (byte) 0xAD;
				dataFrame[1] = (byte) 0xDE;
			}
			dataFrame[2] = (byte) 0x01;
			
			dataFrame[3] = barcode_format;
			
			// Every frame carries the total text length, as in testPrint.
			count = data.length;

			dataFrame[4] = (byte) count;
			dataFrame[5] = (byte) (count >> 8);

			for (int k = headerLength; k < dataFrame.length && j < data.length; k++, j++) {
				dataFrame[k] = data[j];
			}
			
			mSelectedAdapter.sendData(dataFrame);
		
		}
		long timeout = 80000;
		long counter = 0;
		
		while(counter < timeout)
		{
			if(isDataRecieved==false)
			{		
				try {
					counter=counter+10;
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else
			{
				break;
			}
		}
		if(isDataRecieved==true)
		{
			onDataReceived(adapterID , recievedData);
			
			if( (recievedData[3]==(byte)0x00))
			{
				status = 0x00;
			}
			else
			{
				status = recievedData[3];
			}
		}
		else
		{
			status = MACHPrinter.THERMALPRINTER_TIMEOUT_APP;
		}
		
		return status;
	}
	/**
	 * Same exchange as execute_apdu but on channel 7 with the SAM timeout code. Each frame is also
	 * logged through Arrays.toString.
	 */
	byte[] sam_execute_apdu(byte[] apdu_commands){
		
		Log.d(TAG,"SAM APDU Execution Started");
		// Left unassigned here; each branch below assigns it before the return.
		byte[] apdu_response;
		String apdu ="";
		for(int i=0;i<apdu_commands.length;i++){
			apdu = apdu + " "+apdu_commands[i];
		}
		Log.d(TAG,"APDU to be sent : "+apdu);
		
		byte[] data = apdu_commands;
		int count=apdu_commands.length;

		byte[] dataFrame = new byte[4102];
		int headerLength = 6;
		int frameLength = 4096;
		int frameCount = (data.length / frameLength) + 1;
		
		if (data.length % frameLength == 0)
			frameCount --;
		
		int j = 0;
		
		for (int i = 0; i < frameCount; i++) {

			if (i == 0) {
				dataFrame[0] = (byte) 0xED;
				dataFrame[1] = (byte) 0xFE;
			}

			if (i == frameCount - 1) {
				dataFrame[0] = (byte) 0xAD;
				dataFrame[1] = (byte) 0xDE;
			}
			dataFrame[2] = (byte) 0x07;
			
			dataFrame[3] = (byte) (0x05);
			
			if ((i == frameCount - 1))
				count = apdu_commands.length - i * (frameLength);
			else
				count = frameLength;

			dataFrame[4] = (byte) count;
			dataFrame[5] = (byte) (count >> 8);

			for (int k = headerLength; k < dataFrame.length && j < apdu_commands.length; k++, j++) {
				dataFrame[k] = apdu_commands[j];
			}
		String frame ="";
		for(int h=0;h<dataFrame.length;h++){
			frame+=" "+dataFrame[h];
		}
		Log.d(TAG,"Data Frame sent : "+frame);
		isDataRecieved = false;
		Log.d(TAG,Arrays.toString(dataFrame));
		mSelectedAdapter.sendData(dataFrame);
		}

		long timeout = 10000;
		long counter = 0;
		Log.d(TAG,"Wait period of " + timeout + " seconds set");
		while(counter < timeout)
		{
			if(isDataRecieved==false)
			{		
				try {
					Log.d(TAG,"Waiting for the response... "+counter);
					counter=counter+10;
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}		
			}
			else
			{
				Log.d(TAG,"Data Received");
				break;
			}
		}
		
		// if data received
		if(isDataRecieved==true)
		{
			onDataReceived(adapterID , recievedData);
			
			String frame ="";
			for(int i =0; i< recievedData.length;i++){
				frame = frame +" "+recievedData[i];
			}
			Log.d(TAG,"---->"+frame);
			if( (recievedData[3]==(byte)0x00))
			{
				apdu_response = new byte[(recievedData.length - 6)];
				for (int i = 0, z = 6; z < recievedData.length && i < apdu_response.length; i++, z++) {
					apdu_response[i] = recievedData[z];
				}
			}
			else
			{
				apdu_response = new byte[1];
				apdu_response[0] = recievedData[3];
			}
		}
		// if data not received
		else
		{
			Log.d(TAG,"Can't wait anymore. Timed Out ");
			apdu_response = new byte[1];
			apdu_response[0] = MACHSAM.SAM_TIMEOUT_APP;
		}
		Log.d(TAG,"Execute APDU Operation Finished");
		return apdu_response;
	}
	
	/**
	 * Channel 7 form of smartcard_isCardInserted, using the same payload scan, where the last 0 or
	 * 1 byte decides, with SAM codes. It clears the same PWR_UP_flag the card methods use.
	 */
	public byte sam_isCardInserted(byte mode){

		byte status = -1;
		PWR_UP_flag = 0x00;
		
		byte[] statusdata;
		
		byte[] dataFrame = new byte[8];
		dataFrame[0] = (byte)0xAD;	// HEADER
		dataFrame[1] = (byte)0xDE;
		dataFrame[2] = (byte)0x07;	// CID 	
		dataFrame[3] = (byte)0x02;	// OC
		dataFrame[4] = (byte)0x01;
		dataFrame[5] = (byte)0x00;
		dataFrame[6] = mode;

		isDataRecieved = false;
		mSelectedAdapter.sendData(dataFrame);

		long timeout = 5000;
		long counter = 0;

		while(counter < timeout)
		{  
			if(isDataRecieved==false)
			{		
				try {
					counter=counter+10;
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}		
			}
			else
			{
				break;
			}
		}

		if(isDataRecieved==true)
		{
			onDataReceived(adapterID,recievedData);
			if( (recievedData[3]==(byte)0x00)){
				statusdata = new byte[(recievedData.length - 6)];
				for (int i = 0, z = 6; z < recievedData.length && i < statusdata.length; i++, z++) {
					statusdata[i] = recievedData[z];
					if( statusdata[i] == 0x00 ){ 
					status = MACHSAM.SAM_CARD_NOT_AVAILABLE;
					PWR_UP_flag = 0x00;
					}
					
					else if( statusdata[i] == 0x01)
						status = 0x00;				}
			}
			else{
				status = recievedData[3];
			}
			
		}
		else{
			status = MACHSAM.SAM_TIMEOUT_APP;
		}
		return status;
	}
	
	/**
	 * Channel 7 version of smartcard_powerup_basic, with a wait of about 5 seconds where the card
	 * version waits 10.
	 */
	public byte[] sam_powerup_basic(byte mode){
		Log.d(TAG,"SAM Power Up Operation Started");

		byte[] statusdata= new byte[1];
		statusdata[0] = MACHSAM.SAM_TIMEOUT_APP;

		byte[] dataFrame = new byte[8];
		dataFrame[0] = (byte)0xAD;	//HEADER
		dataFrame[1] = (byte)0xDE;
		dataFrame[2] = (byte)0x07;	//CID
		dataFrame[3] = (byte)0x03;  	//OC
		dataFrame[4] = 0x01;	// LENGTH
		dataFrame[5] = 0x00;
		dataFrame[6] = mode;	//PARAMETERS / PAYLOAD : VOLTAGE MODE
		
		isDataRecieved = false;
		String frame="";
		for(int i=0;i<dataFrame.length;i++){
			frame = frame + " "+dataFrame[i];
		}
		Log.d(TAG,"Data Frame sent : "+frame);
		mSelectedAdapter.sendData(dataFrame);

		long timeout = 5000;
		long counter = 0;
		Log.d(TAG,"Wait period of "+timeout+" seconds set");
		while(counter < timeout)
		{
			if(isDataRecieved==false)
			{		
				try {
					Log.d(TAG,"Waiting for the response.."+counter);
					counter=counter+10;
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}		
			}
			else
			{
				Log.d(TAG,"Data Received");
				break;
			}
		}
		if(isDataRecieved==true)
		{
			onDataReceived(adapterID , recievedData);
			
			frame = "";
			for(int i =0; i< recievedData.length;i++){
				frame = frame +" "+recievedData[i];
			}

			Log.d(TAG,"---->"+frame);
			if( (recievedData[3]==(byte)0x00))
			{
				statusdata = new byte[(recievedData.length - 6)];
				for (int i = 0, z = 6; z < recievedData.length && i < statusdata.length; i++, z++) {
					statusdata[i] = recievedData[z];
				}
			}
			else
			{
				statusdata[0] = recievedData[3];
				Log.d(TAG,"Not a good response from Controller. RC = "+statusdata[0]);
			}
		}
		else
		{
			Log.d(TAG,"Can't wait anymore. Timed Out");
			statusdata[0] = MACHSAM.SAM_TIMEOUT_APP;
		}
		Log.d(TAG,"SAM Power up Operation Finished");
		return statusdata;
	}

	/**
	 * Wraps sam_powerup_basic with the same length test as smartcard_powerup. It writes the same
	 * PWR_UP_flag, file flags and Mode fields as the card methods, so card and SAM calls overwrite
	 * each other's state.
	 */
	public byte sam_powerup(byte mode){
		
	isDataRecieved = false;
	byte[] up_status = sam_powerup_basic(mode);
	byte status = -1;
	isDataRecieved = true;
	if(isDataRecieved==true)
	{
			if(up_status.length > 1 )
			{
				df_flag=0x00;
				ef_flag=0x00;
				PWR_UP_flag = 0x01;
				Mode = mode;
				status = 0x00;
			}
			else
			{
				PWR_UP_flag = 0x00;
				status = up_status[0];
			}
		}
		else
		{
			status = MACHSAM.SAM_TIMEOUT_APP;
		}

		return status;
	}
	
	/**
	 * Powers the SAM down on channel 7, opcode 4; a status-0 reply clears the same shared flags
	 * that smartcard_powerdown clears.
	 */
	public byte sam_powerdown(byte mode) {
		byte status = -1;
		Log.d(TAG,"SAM Powerdown Operation Started");
		byte[] dataFrame = new byte[8];
		dataFrame[0] = (byte)0xAD;	//HEADER
		dataFrame[1] = (byte)0xDE;
		dataFrame[2] = (byte)0x07;	//CID
		dataFrame[3] = (byte)0x04;	   	//OC
		dataFrame[4] = 0x01;	// LENGTH
		dataFrame[5] = 0x00;
		dataFrame[6] = mode;	//PARAMETERS / PAYLOAD : VOLTAGE MODE
		
		String frame = "";
		for(int i=0;i<dataFrame.length;i++){
			frame += " "+dataFrame[i];
		}
		Log.d(TAG,"Data Frame sent : "+frame);

		isDataRecieved = false;
		mSelectedAdapter.sendData(dataFrame);	// sending data frame

		long timeout = 5000;
		long counter = 0;
		Log.d(TAG,"Wait period of "+timeout+" seconds set");
		while(counter < timeout)
		{
			if(isDataRecieved==false)
			{		
				try {
					Log.d(TAG,"Waiting for the response.."+counter);
					counter=counter+10;
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}		
			}
			else
			{
				Log.d(TAG,"Data Received");
				break;
			}
		}
		
		if(isDataRecieved==true)
		{
			onDataReceived(adapterID , recievedData);
			
			frame = "";
			for(int i =0; i< recievedData.length;i++){
				frame = frame +" "+recievedData[i];
			}

			Log.d(TAG,"---->"+frame);
			if( (recievedData[3]==(byte)0x00))
			{
				status = 0x00;
				PWR_UP_flag = 0x00;
				df_flag=0x00;
				ef_flag=0x00;
			}
			else
			{
				status = recievedData[3];
				Log.d(TAG,"Not a good response from Controller. RC = "+status);
			}
		}
		else
		{
			Log.d(TAG,"Can't wait anymore. Timed out");
			status = MACHSAM.SAM_TIMEOUT_APP;
		}
		Log.d(TAG,"SAM Power Down Operation Finished ");
		return status;
	}
	
	/**
	 * Calls smartcard_init first, so a SAM presence query also resets the card flags and Mode. It
	 * then asks channel 7, opcode 1, and parses the reply as smartcard_presence does.
	 */
	public byte[] sam_presence(){

		smartcard_init();
		byte[] status = new byte[1];
		status[0] = MACHSAM.SAM_TIMEOUT_APP;
		byte[] dataFrame = new byte[9];
		dataFrame[0] = (byte)0xAD;	// HEADER
		dataFrame[1] = (byte)0xDE;
		dataFrame[2] = (byte)0x07;	// CID
		dataFrame[3] = (byte)0x01;	// OC
		dataFrame[4] = 0x00;
		dataFrame[5] = 0x00;
		
		isDataRecieved = false;
		String frame ="";
		for(int i=0;i<dataFrame.length;i++){
			frame = frame +" "+dataFrame[i];
		}
		Log.d(TAG,"Packet sent : "+frame);
		
		mSelectedAdapter.sendData(dataFrame);

		long timeout = 5000;
		long counter = 0;

		while(counter < timeout)
		{ 
			if(isDataRecieved==false)
			{		
				try {
					counter=counter+10;
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}		
			}
			else
			{
				break;
			}
		}
		if(isDataRecieved == true)
		{
			onDataReceived(adapterID , recievedData);
			
			frame = "";
			for(int i =0; i< recievedData.length;i++){
				frame = frame +" "+recievedData[i];
			}
			Log.d(TAG," ----> " + frame );
			if( (recievedData[3]==(byte)0x00)){
				status = new byte[(recievedData.length - 6)];
				for (int i = 0, j = 6; j < recievedData.length && i < status.length; i++, j++) {
					status[i] = recievedData[j];
				}
			}
			else{
				status[0] = recievedData[3];
			}
		}
		else{
			Log.d(TAG,"Can't wait anymore. Timeout Out. "+frame);
			status[0] = MACHSAM.SAM_TIMEOUT_APP;
		}
		return status;
	}
	/**
	 * The brightness, 0 to 255, of an ARGB colour: red, green and blue weighed as the eye sees
	 * them, so a grey's brightness is its level.
	 */
	static int brightness(int color){
		// Integer arithmetic: white gives 255*1000/1000 = 255, pure red 255*299/1000 = 76, and
		// pure blue 255*114/1000 = 29. The alpha byte is ignored.
		return (((color >> 16) & 0xFF) * 299 + ((color >> 8) & 0xFF) * 587 + (color & 0xFF) * 114) / 1000;
	}

	/**
	 * Writes two lowercase hex digits per byte, masking to 0-255 first so negative bytes print as
	 * their unsigned value: {0x0A, (byte)0xFF} gives 0aff. An empty array gives an empty string,
	 * and null throws NullPointerException.
	 */
	public static String byteArrayToHex(byte[] bytes){
		StringBuilder sb = new StringBuilder(bytes.length * 2);
        for(byte b : bytes)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
	}
	
	/**
	 * Collects a multi-packet capture on channel 2, opcode 8, the same way as fingerprint_raw but
	 * into an 8000-byte buffer. Returns that buffer, zero-filled past the copied bytes, or a
	 * single timeout byte when no packet came.
	 */
	byte[] fingerprint_wsq(){
		Log.d(TAG,"RAW Image capture has been started");
		isDataRecieved=false;
		byte[] status = new byte[1];
		status[0] = MACHFPS.FPS_TIMEOUT_APP;
		byte[] dataFrame = new byte[8];
		
		dataFrame[0] = (byte)0xAD;	// HEADER
		dataFrame[1] = (byte)0xDE;
		dataFrame[2] = (byte)0x02;	// CID
		dataFrame[3] = (byte)0x08;	// Opcode
		
		dataFrame[4] = (byte)0x01;
		dataFrame[5] = (byte)0x00;
		
		dataFrame[6] = (byte)0x03;
		
		mSelectedAdapter.sendData(dataFrame);
		
		// Same 300000-unit wait as fingerprint_raw, about 50 minutes at 10 units per 100 ms sleep.
		long timeout = 1000 * 300;
		long counter = 0;
		
		boolean isMemoryAlloc = false;
		byte[] wsq_data = null;
		int i = 0, j = 0;
		int packet =1;
		
		Log.d(TAG,"Timeout : "+ timeout);
		
		while(counter < timeout)
		{
			
			try {
				counter=counter+10;
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
			
			if(isDataRecieved==true)
			{
				Log.d(TAG,"Data Received : Packet # " + packet);
				if(recievedData[3]==(byte)0x00)
				{
					Log.d(TAG,"Packet status is OK");
					if(recievedData[0]==(byte)0xAD && recievedData[1]==(byte)0xDE){
						if(!isMemoryAlloc){
							Log.d(TAG," DEAD Packet, No More packets to look for");
							wsq_data = new byte[8000];
							Log.d(TAG,"Memory allocated : ");
						}
						
						Log.d(TAG," DEAD Packet, No More packets to look for");
						Log.d(TAG,"Copying data to local memory");
						int length =  (

								((recievedData[6] & 0xFF) << (0 * 8)) |
								((recievedData[5] & 0xFF) << (1 * 8))
								);
						Log.d(TAG,"Length : "+ length);
						
						for(j=6; j <recievedData.length && i < wsq_data.length; j++){
							wsq_data[i] = recievedData[j];
							i++;
						}
						Log.d(TAG,"Copy finished, latest value : "+i);
						isFEEDCompleted = true;
						break;
					}
					else{
						Log.d(TAG, "HEADER === "+ recievedData[0] + " |||||| " + recievedData[1]);
						Log.d(TAG," FEED Packet. There are few packets to come");
						if(!isMemoryAlloc){
							wsq_data = new byte[8000];
							isMemoryAlloc = true;
							Log.d(TAG," Memory Allocated");
						}
						Log.d(TAG,"Copying data to local memory");
						
						// Up to 1021 bytes per continuing packet, so 8000 bytes fill after 7 full
						// packets and 853 bytes of an 8th. Bytes after that are dropped by the i <
						// length cap.
						for(j=6; j<1027 && j < recievedData.length && i < wsq_data.length; j++){
							wsq_data[i] = recievedData[j];
							i++;
						}
						Log.d(TAG,"Copy finished, latest value : "+i);
						isDataRecieved = false;
						packet++;
					}
				}
				else
				{
					Log.d(TAG,"waiting for the response");
				}
				Log.d(TAG,"Setting Datareceived false");
				isDataRecieved = false;
			}
		}
		if(wsq_data == null)
			return status;	// no packet before the wait ended: 0xFF
		Log.d(TAG,"Finished, the length of raw data is : "+ " "+wsq_data.length);
		return wsq_data;		
	}
	
	/**
	 * Like fingerprint_wsq but on opcode 0x09. The buffer is 13000 bytes when a continuing packet
	 * comes first, and 8000 when the first packet seen is the closing one.
	 */
	byte[] fingerprint_wsq_fmr(){
		Log.d(TAG,"RAW Image capture has been started");
		isDataRecieved=false;
		byte[] status = new byte[1];
		status[0] = MACHFPS.FPS_TIMEOUT_APP;
		byte[] dataFrame = new byte[8];
		
		dataFrame[0] = (byte)0xAD;	// HEADER
		dataFrame[1] = (byte)0xDE;
		dataFrame[2] = (byte)0x02;	// CID
		dataFrame[3] = (byte)0x09;	// Opcode
		
		dataFrame[4] = (byte)0x01;
		dataFrame[5] = (byte)0x00;
		
		dataFrame[6] = (byte)0x03;
		
		mSelectedAdapter.sendData(dataFrame);
		
		long timeout = 1000 * 300;
		long counter = 0;
		
		boolean isMemoryAlloc = false;
		byte[] wsq_data = null;
		int i = 0, j = 0;
		int packet =1;
		
		Log.d(TAG,"Timeout : "+ timeout);
		
		while(counter < timeout)
		{
			
			try {
				counter=counter+10;
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
			
			if(isDataRecieved==true)
			{
				Log.d(TAG,"Data Received : Packet # " + packet);
				if(recievedData[3]==(byte)0x00)
				{
					Log.d(TAG,"Packet status is OK");
					if(recievedData[0]==(byte)0xAD && recievedData[1]==(byte)0xDE){
						if(!isMemoryAlloc){
							Log.d(TAG," DEAD Packet, No More packets to look for");
							wsq_data = new byte[8000];
							Log.d(TAG,"Memory allocated : ");
						}
						
						Log.d(TAG," DEAD Packet, No More packets to look for");
						Log.d(TAG,"Copying data to local memory");
						int length =  (

								((recievedData[6] & 0xFF) << (0 * 8)) |
								((recievedData[5] & 0xFF) << (1 * 8))
								);
						Log.d(TAG,"Length : "+ length);
						
						for(j=6; j <recievedData.length && i < wsq_data.length; j++){
							wsq_data[i] = recievedData[j];
							i++;
						}
						Log.d(TAG,"Copy finished, latest value : "+i);
						isFEEDCompleted = true;
						break;
					}
					else{
						Log.d(TAG, "HEADER === "+ recievedData[0] + " |||||| " + recievedData[1]);
						Log.d(TAG," FEED Packet. There are few packets to come");
						if(!isMemoryAlloc){
							// 13000 bytes hold 12 full 1021-byte packets and 748 bytes of a 13th.
							wsq_data = new byte[13000];
							isMemoryAlloc = true;
							Log.d(TAG," Memory Allocated");
						}
						Log.d(TAG,"Copying data to local memory");
						
						for(j=6; j<1027 && j < recievedData.length && i < wsq_data.length; j++){
							wsq_data[i] = recievedData[j];
							i++;
						}
						Log.d(TAG,"Copy finished, latest value : "+i);
						isDataRecieved = false;
						packet++;
					}
				}
				else
				{
					Log.d(TAG,"waiting for the response");
				}
				Log.d(TAG,"Setting Datareceived false");
				isDataRecieved = false;
			}
		}
		if(wsq_data == null)
			return status;	// no packet before the wait ended: 0xFF
		Log.d(TAG,"Finished, the length of raw data is : "+ " "+wsq_data.length);
		return wsq_data;		
	}
	/**
	 * Same channel 7, opcode 5 exchange as sam_execute_apdu, with a wait of about 5 seconds
	 * instead of 10 and without the Arrays.toString log.
	 */
	byte[] execute_apdu_sam(byte[] apdu_commands){
		
		Log.d(TAG,"SAM APDU Execution Started");
		byte[] apdu_response = null;
		String apdu ="";
		for(int i=0;i<apdu_commands.length;i++){
			apdu = apdu + " "+apdu_commands[i];
		}
		Log.d(TAG,"APDU to be sent : "+apdu);
		
		byte[] data = apdu_commands;
		int count=apdu_commands.length;

		byte[] dataFrame = new byte[4102];
		int headerLength = 6;
		int frameLength = 4096;
		int frameCount = (data.length / frameLength) + 1;
		
		if (data.length % frameLength == 0)
			frameCount --;
		
		int j = 0;
		
		for (int i = 0; i < frameCount; i++) {

			if (i == 0) {
				dataFrame[0] = (byte) 0xED;
				dataFrame[1] = (byte) 0xFE;
			}

			if (i == frameCount - 1) {
				dataFrame[0] = (byte) 0xAD;
				dataFrame[1] = (byte) 0xDE;
			}
			dataFrame[2] = (byte) 0x07;
			
			dataFrame[3] = (byte) (0x05);
			
			if ((i == frameCount - 1))
				count = apdu_commands.length - i * (frameLength);
			else
				count = frameLength;

			dataFrame[4] = (byte) count;
			dataFrame[5] = (byte) (count >> 8);

			for (int k = headerLength; k < dataFrame.length && j < apdu_commands.length; k++, j++) {
				dataFrame[k] = apdu_commands[j];
			}
		String frame ="";
		for(int h=0;h<dataFrame.length;h++){
			frame+=" "+dataFrame[h];
		}
		Log.d(TAG,"Data Frame sent : "+frame);
		isDataRecieved = false;
		mSelectedAdapter.sendData(dataFrame);
		}

		long timeout = 5000;
		long counter = 0;
		Log.d(TAG,"Wait period of " + timeout + " seconds set");
		while(counter < timeout)
		{
			if(isDataRecieved==false)
			{		
				try {
					Log.d(TAG,"Waiting for the response... "+counter);
					counter=counter+10;
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}		
			}
			else
			{
				Log.d(TAG,"Data Received");
				break;
			}
		}
		
		// if data received
		if(isDataRecieved==true)
		{
			onDataReceived(adapterID , recievedData);
			
			String frame ="";
			for(int i =0; i< recievedData.length;i++){
				frame = frame +" "+recievedData[i];
			}
			Log.d(TAG,"---->"+frame);
			if( (recievedData[3]==(byte)0x00))
			{
				apdu_response = new byte[(recievedData.length - 6)];
				for (int i = 0, z = 6; z < recievedData.length && i < apdu_response.length; i++, z++) {
					apdu_response[i] = recievedData[z];
				}
			}
			else
			{
				apdu_response = new byte[1];
				apdu_response[0] = recievedData[3];
			}
		}
		// if data not received
		else
		{
			Log.d(TAG,"Can't wait anymore. Timed Out ");
			apdu_response = new byte[1];
			apdu_response[0] = MACHSAM.SAM_TIMEOUT_APP;
		}
		Log.d(TAG,"Execute APDU Operation Finished");
		return apdu_response;
	}
	
	
	/**
	 * Sends only the low 8 bits of the argument, as the one payload byte, with opcode 0x09, the
	 * same as fingerprint_wsq_fmr.
	 */
	public byte fingerprint_orientation_set(long orientation){
		isDataRecieved=false;
		byte status=-1;
		
		byte[] dataFrame = new byte[8];
		dataFrame[0] = (byte)0xAD;	// HEADER
		dataFrame[1] = (byte)0xDE;
		dataFrame[2] = (byte)0x02;	// CID
		dataFrame[3] = (byte)0x09;	// OC
		dataFrame[4] = (byte)0x01; 	// Length
		dataFrame[5] = (byte)0x00; 	
		dataFrame[6] = (byte)orientation;		// Parameter
		
		mSelectedAdapter.sendData(dataFrame);
		
		// The counter grows by 10 per 100 ms sleep, so the wait is about 50 seconds, as in
		// fingerprint_init.
		long timeout = 5000;
		long counter = 0;
		
		while(counter < timeout)
		{
			if(isDataRecieved==false)
			{		
				try {
					counter=counter+10;
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}		
			}
			else
			{	
				break;
			}
		}
		
		if(isDataRecieved==true)
		{
			onDataReceived(adapterID , recievedData);
			// Success needs status 0 and the AD DE header, as in fingerprint_init.
			if( (recievedData[3]==(byte)0x00) &&(recievedData[0]==(byte)0xAD)&& (recievedData[1]==(byte)0xDE) )
			{
				status=(byte)0x00;
			}
			else
			{
				status=recievedData[3];
			}
		}
		else
		{
			status = MACHFPS.FPS_TIMEOUT_APP;
		}
		return status;
	}
}
