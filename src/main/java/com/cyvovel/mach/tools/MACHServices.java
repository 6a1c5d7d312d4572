package com.cyvovel.mach.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.cyvovel.database.MACHDatabaseSource;
import com.cyvovel.database.StatisticsTableHolder;
import com.cyvovel.mach.MACHPrinter;
import com.cyvovel.mach.MACHSCR;

import java.io.File;
import java.util.ArrayList;

import slickdevlabs.apps.usb2seriallib.AdapterConnectionListener;
import slickdevlabs.apps.usb2seriallib.SlickUSB2Serial;
import slickdevlabs.apps.usb2seriallib.USB2SerialAdapter;

/**
 * This is the API Class to access all the functionalities of MACHApp
 * 
 * MACHServices mService = new MACHServices(context);
 * mService.mach_connect() : Should be called before accessing the
 * functionalities of MACH Peripherial. This API will try to make
 * the connection to MACH Peripherials
 * 
 * mService.isMachActive(): Returns true if the MACH is connected 
 * 
 */

public class MACHServices {
	
	private USB2SerialAdapter mSelectedAdapter;
	private ArrayList<USB2SerialAdapter> mDeviceAdapters = new ArrayList<USB2SerialAdapter>();
	private ArrayList<String> mDeviceOutputs = new ArrayList<String>();	
	/**
	 * This is null until an adapter connects and again after mach_release, so every pass-through
	 * method below throws then.
	 */
	private MACHDriver peripheralAPI;
	boolean isAdapterConnected = false;
	boolean isAdapterPuggedIn = false;
	Context context = null;

	public static final int IMPROPER_PRINTER_COUNT_VALUE = -1;
	public static final byte MACH_ACTIVE = 0;
	public static final byte MACH_CONNECTION_FAILURE = 1;
	public static final byte MACH_ADAPTER_NOT_PLUGGED_IN = 2;
	public static final byte MACH_UNKNOWN_ERROR = 3;
	static boolean  isPSCInitialized= false;
	static boolean  isSSCInitialized= false;
	
	String TAG ="MACH_SDK_MACH_SERVICE";
	
	public MACHServices(Context context){
		this.context = context;
		
	}

	/**
	 * Function to connect to MACH Peripherals
	 */
	public int mach_connect(){
		AdapterConnectionListener acl = new AdapterConnectionListener() {  
			@Override  
			public void onAdapterConnected(USB2SerialAdapter adapter) {
				
				Log.d(TAG, "USB Adapater Connected");
				// The lists start empty; mach_initialize creates them anew.
				mDeviceAdapters.add(adapter);
				mDeviceOutputs.add("");
				mSelectedAdapter = adapter;
				if(mSelectedAdapter != null){
					peripheralAPI = new MACHDriver(adapter,context);
					peripheralAPI.mach_reconnect();
					isAdapterPuggedIn = true;
					isAdapterConnected = true;
				}else{
					isAdapterPuggedIn = false;
				}
		}
			@Override
			public void onAdapterConnectionError(int errCode,String errMsg){

				Log.d(TAG, "USB Adapater Connection Error");
				// error code 4: retry with the Prolific driver
				if(errCode == 4)
				{
					// A Prolific adapter is plugged in; the retry's own callback tells whether it
					// connected.
					SlickUSB2Serial.connectProlific(this);
					isAdapterPuggedIn = true;
				}
				else
				{
					isAdapterConnected =false;
				}
				
			}
		};  
		
		    // The flags are read right after autoConnect, so the result reflects only the
		    // callbacks that have run by then. The flags are instance fields and keep values from
		    // earlier calls until mach_release.
		    SlickUSB2Serial.autoConnect(acl);
		    SlickUSB2Serial.setPollingInterval(100);  
		    if(isAdapterConnected && isAdapterPuggedIn){
		    	Log.d(TAG, "USB Adapater Active");
		    	mach_initialize(context);
		    	return MACH_ACTIVE;
		    }	
		    else if(!isAdapterConnected){    	
		    	Log.d(TAG, "USB Adapater Connection Error");
		    	return MACH_CONNECTION_FAILURE;
		    }
		    else if(!isAdapterPuggedIn){
		    	Log.d(TAG, "USB Adapater not plugged in");
		    	return MACH_ADAPTER_NOT_PLUGGED_IN;
		    }
		    return MACH_UNKNOWN_ERROR;
	}
	
	/**
	 * Function to check whether MACH is connected
	 */
	public boolean isMachActive(){
		// mach_release clears mSelectedAdapter, so this returns false after a release.
		if(mSelectedAdapter!= null){
			System.out.println("Adapter product ID : "+mSelectedAdapter.getProductId() + " vendor ID : "+mSelectedAdapter.getVendorId()+ " Device ID : "+ mSelectedAdapter.getDeviceId() );
			Log.d(TAG, "MACH is ACTIVE");
		return true;
		}
		Log.d(TAG, "MACH is not ACTIVE");
		return false;
	}
	
	public void mach_initialize(Context context){
		 mDeviceAdapters = new ArrayList<USB2SerialAdapter>();
		 mDeviceOutputs = new ArrayList<String>();
		 SlickUSB2Serial.initialize(context);
	}
	
	public void mach_release(Context context){
		Log.d(TAG, "USB Adapater Connection Released");
		isAdapterConnected = false;
		isAdapterPuggedIn = false;
		mSelectedAdapter = null;
		peripheralAPI = null;
		SlickUSB2Serial.cleanup(context);
	
	}
	
	public byte fingerprint_setMode(byte mode){
		Log.d(TAG, "Fingerprint attempting to the set the mode " + mode);
		return peripheralAPI.fingerprint_init(mode);	
	}
	
	public byte[] fingerprint_capture(int value){
		return peripheralAPI.fingerprint_enroll(value);
	}
	
	public byte fingerprint_orientation_set(long value){
		return peripheralAPI.fingerprint_orientation_set(value);
	}

	
	public byte[] fingerprint_raw(boolean rawCompressed){
		
		if(rawCompressed)
			return peripheralAPI.fingerprint_raw_compressed();
		else
			return peripheralAPI.fingerprint_raw();
	}
	
	public byte[] fingerprint_wsq(){
		
		return peripheralAPI.fingerprint_wsq();
		
	}
	
	public byte[] fingerprint_wsq_fmr(){
		
		return peripheralAPI.fingerprint_wsq_fmr();
		
	}
	
	public byte fingerprint_verify(byte[] data, int value){
		return peripheralAPI.fingerprint_verify(data,value);
	}
	
	
	public byte mach_flashing(byte[] data){
		return peripheralAPI.mach_flashing(data);
	}
	
	/**
	 * Fingerprint compare
	 */
	
	public byte fingerprint_compare(byte[] fmr1, byte[] fmr2, int value){
		return peripheralAPI.fingerprint_compare(fmr1, fmr2, value);
	}

	/**
	 * Battery Status
	 */
	
	public byte[] get_bat_status(){
		return peripheralAPI.fuelguage_getBatterySOC();
	}

	/**
	 * Battery Voltage
	 */
	
	public byte[] get_bat_voltage(){
		return peripheralAPI.fuelguage_soc_voltage();
	}
	
	/**
	 * MSR Track Data
	 * @param value timeout
	 */
	
	public byte[] getMSRTrackData(int value){
		return peripheralAPI.readTrack(value);
	}
	
	/**
	 * Smartcard related 
	 * @param cardType
	 */
		
	public byte smartcard_powerup(byte cardType){
			return peripheralAPI.smartcard_powerup(cardType);
	}

	public byte[] isSmartCardModulePresent()
	{
		return peripheralAPI.smartcard_presence();
	}

	
	/**
	 * return's 0x00 if card is present
	 * @param cardType
	 */
	public byte isSmartCardInserted(byte cardType){
		return peripheralAPI.smartcard_isCardInserted(cardType);
	}
		
	public byte[] execute_apdu(byte cardType, byte[] data){

		
		byte[] apdu_response = new byte[1];
		
		// don't run any command without getting proper card status or if card is in good state
		byte card_status = peripheralAPI.smartcard_isCardInserted(cardType);
		
		// Status 0x00 runs the APDU. A low battery is returned as a one-byte array, and any other
		// status becomes the single byte SCR_CARD_NOT_AVAILABLE.
		if(card_status == MACHSCR.SCR_OK)
		{
			apdu_response = peripheralAPI.execute_apdu(data);
			return apdu_response;
		}
		else if(card_status == MACHSCR.SCR_BAT_LOW_ERROR)
		{
			
			apdu_response[0]= card_status;
			return apdu_response;
		}
		else
		{
			apdu_response[0]= MACHSCR.SCR_CARD_NOT_AVAILABLE;
			return apdu_response;
		}
		 
		
	}
		
	public byte smartcard_powerdown(byte cardType){
		return peripheralAPI.smartcard_powerdown(cardType);
	}
	
	
	
	public byte check_printer_status()
	{	
		return peripheralAPI.check_printer_status();
	}
	
	/**
	 * Inputs : (String data,byte linespacing,byte fontSize,boolean bold,
	 * 			byte alignment,boolean underline,boolean invert_printing,byte language) 
	 *
	 * Each boolean flag is sent to the printer as 0x01 when true and 0x00 when false;
	 * the last configuration byte is always 0x00.
	 */
	
	
	
	public byte print_text(String data,byte linespacing,byte fontSize,boolean bold, byte alignment,boolean underline,boolean invert_printing,byte language){
		
		// Layout: size, language, invert, bold, alignment, line spacing, underline, 0. print_file
		// uses a different order, so the two cannot share one builder.
		byte config[] = new byte[8];
		
		config[0]=fontSize; 	 //fontsize
        config[1]=language;      //language
        if (invert_printing==true)//Invert printing
        	 config[2] = 0x01;
        else 
             config[2] = 0x00;
        
        if (bold==true)     //bold on and off
       		 config[3] = 0x01;
        else 
             config[3] = 0x00;
        
        config[4] = alignment;   //Alignment
        
        config[5] = linespacing;          //linespacing
       
        if (underline==true)        //underline
       		 config[6] = 0x01;
        else 
             config[6] = 0x00;
       
        config[7]=0x00; 
        return countPrint(peripheralAPI.write(config,data));
	}
	
	public byte print_barcode(String barcode,byte barcodeformat){
		return countPrint(peripheralAPI.writeBarcode(barcode,barcodeformat));
	}
	
	public byte print_file(File file,byte linespacing,byte fontSize,boolean bold, byte alignment,boolean underline,boolean background,byte language){
	
			// Layout: size, language, bold, line spacing, alignment, underline, background, 0.
			byte config[] = new byte[8];
			config[0]=fontSize; 	 //fontsize
	         config[1]=language;      //language
			if (bold==true)           //bold on and off
	        	 config[2]=0x01; 
	        else 
	             config[2]=0x00;
			config[3]=linespacing;          //linespacing
	        config[4] = alignment;   //Alignment
	        if (underline==true)        //underline
	        	 config[5]=0x01; 
	        else 
	             config[5]=0x00; 
	        
	        if (background==true)     //background
	       	 	config[6]=0x01; 
	    	   else 
	    		config[6]=0x00; 
	         
			config[7]=0x00; 
			
			return countPrint(peripheralAPI.writeFile(config, file));
	}
	
	
	public byte print_image(byte[] image){
		Log.d(TAG,"image length before grayscale : " + image.length);
		return countPrint(peripheralAPI.writeImage(image));
	}
	private static final int BUFFER_SIZE = 1024 * 4;
	public byte print_large_image(byte[] image){
		byte res=0x00;
		 int frameCount,framesInGroup = 0;
	     byte[] buffer;
	     byte[] img = cal_grayscale_img_size(image);
	     if(img == null)
	    	 return MACHPrinter.THERMALPRINTER_IMAGE_EMPTY;	// no image in the bytes
	     // Frame math example: a 4800-byte image gives frameCount 4800/4096+1 = 2, so one group of
	     // 2 frames (an 8192-byte buffer, first 4800 bytes filled). An exact multiple such as 8192
	     // still gives 3 frames, the last all zero.
	     frameCount = img.length / (BUFFER_SIZE) + 1;
	     // position in img, carried over from frame to frame
	     int offset = 0;
	     
	     // frames are sent in groups of up to 6
	     int lastGroupFrames = frameCount % 6;
		 int groupCount =  frameCount / 6;
		 if(lastGroupFrames > 0){
				 groupCount++; 
	     }
		 framesInGroup = 6;
		 for(int group=0;group<groupCount;group++)
			{
			 if((lastGroupFrames > 0) && (group == groupCount-1))
					framesInGroup = lastGroupFrames;
				buffer = new byte[BUFFER_SIZE*framesInGroup];
				// Once img runs out, the rest of the buffer stays zero. The last group is always
				// padded to whole 4096-byte frames.
				for(int m=0;m<buffer.length;m++,offset++)
					{
					 if(offset >= img.length)
						  break;
					 
					 buffer[m] = img[offset];
					}
				 // Only the result of the last group's write is returned.
				 res= peripheralAPI.write_Large_Images(buffer);
			}
			return countPrint(res);
			
	}

	
	public byte[] cal_grayscale_img_size(byte[] imageBytes)
	{
		int    imageWidth;
		int    imageHeight;
		int yIndex, brightness, xIndex;
		int color;
		int printerImageDataIndex;
		int printerImageDataIndexBitPosition;
		int rowStart;
		// BitmapFactory returns null for bytes it cannot decode, and so does this.
		Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
		if(image == null)
			return null;
		imageWidth  = image.getWidth();
        imageHeight = image.getHeight();
        
    	// Each row gets 48 bytes, which is 384 one-bit pixels. Pixels past the 384th of a row are
    	// left out.
    	byte[] printerImageData = new byte[ 48 * imageHeight];
        
        Log.d(TAG,"Image Width : " + imageWidth + " Pixels");
        Log.d(TAG,"Image Height : " + imageHeight + " Pixels");
        Log.d(TAG,"Image OK. Converting to greyscale");
        
        for (yIndex = 0; yIndex < imageHeight; yIndex++)//For each row
        {
        	rowStart= yIndex*48;
            for (xIndex = 0; xIndex < imageWidth && xIndex < 384; xIndex++)//For each pixel in that row
            {
            	color = image.getPixel( xIndex, yIndex);
            		// brightness, 0 to 255, of red, green and blue weighed as the eye sees them. For
            		// example, 0x444444 and 0x800000 are dark, while 0x00FFFF is not.
            		brightness = MACHDriver.brightness(color);
                    if(brightness<0x45)             //dark pixels are printed
                    {
                    	printerImageDataIndex=(xIndex/8)+ rowStart;
                    	// The leftmost pixel goes into the high bit. Pixel 0 sets bit 7 of byte 0,
                    	// and pixel 9 sets bit 6 of byte 1. The array starts at zero, so light
                    	// pixels stay 0.
                    	printerImageDataIndexBitPosition=7-(xIndex%8);
                    	printerImageData[printerImageDataIndex] = (byte)( printerImageData[printerImageDataIndex] | (1<<printerImageDataIndexBitPosition));    
                    }
            }
         
          }
	return printerImageData;          //returns the image as 1 bit per pixel, 48 bytes per row

    }
	
	public byte test_print(byte[] image){
		return countPrint(peripheralAPI.testPrint(image));
	}
	
	public byte line_feed(int value){
		return peripheralAPI.lineFeed(value);
	}
	
	/**
	 * Strips the header from a fingerprint template; the length is read from bytes 10-11.
	 * @param minute_data
	 */
	public byte[] getTrimmedFPTemplate(byte[] minute_data) {
		
		byte minute_data_final[];
		System.out.println("len before trimming : "+ minute_data.length);
		boolean isNextFilled = false;
		
		// Passing false puts byte 11 first and byte 10 second when the hex string is built.
		int len = getLen(minute_data, 10, isNextFilled);
		minute_data_final = new byte[len];
		System.out.println("len in array : "+ len);
		// The template body starts at byte 12. Input shorter than 12 + len throws here.
		System.arraycopy(minute_data, 12, minute_data_final, 0, len);
		// copying final data in minute_data_final byte array

		System.out.println("len after trimming : "+ minute_data_final.length);
		return minute_data_final;
	}
	
	private static int getLen(byte[] minute_data, int position,
			boolean isNextFilled) {

		byte len[] = new byte[2];
		if (isNextFilled) {
			System.out.println("if statment");
			len[0] = minute_data[position];
			System.out.println("len[0] : " + len[0]);
			len[1] = minute_data[position + 1];
			System.out.println("len[1] : " + len[1]);
		} else {
			System.out.println("if statment");
			len[0] = minute_data[position + 1];
			System.out.println("len[0] : " + len[0]);
			len[1] = minute_data[position];
			System.out.println("len[1] : " + len[1]);
		}
		return Integer.parseInt(MACHDriver.byteArrayToHex(len), 16);
	}
	
	public int getFingerPrintQuality(byte[] minute_data){
		byte score;
		try{
			byte[] fp_minute_data = getTrimmedFPTemplate(minute_data);
		 // This is byte 26 of the trimmed body, which is byte 38 of the input. Any exception, such
		 // as short input, gives a score of 0. The byte is sign-extended, so scores above 127 come
		 // back negative.
		 score = fp_minute_data[26];
		
		}catch(Exception e){
		 score = 0x00;
		}
		return score;
	}
	
	
public byte sam_powerup(byte cardType)
{
	return peripheralAPI.sam_powerup(cardType);
}

	
	
	public byte[] isSAMModulePresent()
	{
		return peripheralAPI.sam_presence();
	}

	public byte isSAMInserted(byte cardType)
	{
		return peripheralAPI.sam_isCardInserted(cardType);
	}
		
		
	public byte[] sam_execute_apdu(byte cardType,byte[] command)
	{	
		// Unlike execute_apdu, the command is sent without checking card status first.
		return peripheralAPI.execute_apdu_sam(command);
	}
	
	public byte sam_powerdown(byte cardType)
	{
		return peripheralAPI.sam_powerdown(cardType);
	}
	
	/**
	 * Records one print in the statistics when the device accepted it (status 0). The print's
	 * status is returned as it is, even when the count can't be written.
	 */
	private byte countPrint(byte status){
		if(status == MACHPrinter.THERMALPRINTER_STATUS_OK)
		{
			try
			{
				MACHDatabaseSource.insertStatistics(context, StatisticsTableHolder.PRINTER);
			}
			catch(Exception e)
			{
				Log.d(TAG, "Print count not stored : " + e.getMessage());
			}
		}
		return status;
	}

	/**
	 * Returns the total number of prints performed by the MACH using the MACHAdapter
	 * @return total number of prints, returns IMPROPER_PRINTER_COUNT_VALUE  (-1) for exceptional cases
	 */
	public int getNoOfPrints()
{
								
		int total_prints = IMPROPER_PRINTER_COUNT_VALUE;	// returned when the print count can't be read
		try
		{
			total_prints = MACHDatabaseSource.getNoOfPrints(context,StatisticsTableHolder.TABLE_STATISTICS);
		}
		catch(Exception e)
		{
				
		}
		return total_prints;
	}
	
}
