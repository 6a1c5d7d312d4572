/*
 * Drives a Morpho fingerprint sensor over USB: open() finds and opens the first attached device,
 * then capture() reads a fingerprint through MorphoDevice, while capture_wsq_fmr and
 * capture_wsq_fmr2 enroll through a MorphoUser taken from the shared static MorphoDatabase. Each
 * capture leaves its results in fmrTemplate and in wsqTemplate or rawImage, which callers read
 * back through the getters. verifyMatch compares two ISO FMR templates on the device,
 * getBitmapFromRawImage turns grayscale bytes into a displayable bitmap, and release closes the
 * device. open() must run first, because capture, verifyMatch and release dereference
 * morphoDevice, which stays null until then.
 */
package com.cyvovel.mach.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.morpho.android.usb.USBManager;
import com.morpho.morphosmart.sdk.CallbackMask;
import com.morpho.morphosmart.sdk.Coder;
import com.morpho.morphosmart.sdk.CompressionAlgorithm;
import com.morpho.morphosmart.sdk.DetectionMode;
import com.morpho.morphosmart.sdk.EnrollmentType;
import com.morpho.morphosmart.sdk.LatentDetection;
import com.morpho.morphosmart.sdk.MorphoDatabase;
import com.morpho.morphosmart.sdk.MorphoDevice;
import com.morpho.morphosmart.sdk.MorphoImage;
import com.morpho.morphosmart.sdk.MorphoUser;
import com.morpho.morphosmart.sdk.Template;
import com.morpho.morphosmart.sdk.TemplateFVPType;
import com.morpho.morphosmart.sdk.TemplateList;
import com.morpho.morphosmart.sdk.TemplateType;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Observable;
import java.util.Observer;

@SuppressLint("UseValueOf")
public class MACHOPTFPHelper implements Observer {

	/**
	 * Tag for the error logs written by capture and cancelLiveAcquisition.
	 */
	private static final String TAG = MACHOPTFPHelper.class.getName();

	private ImageView im;
	/**
	 * Holds the bitmap most recently built by getBitmapFromRawImage; each call replaces it.
	 */
	private Bitmap bm = null;

	// SDK variable & parameter
	/**
	 * MorphoDevice object pointer
	 */
	private MorphoDevice morphoDevice = null;

	/**
	 * MorphoDatabase object pointer
	 */
	static MorphoDatabase morphoDatabase = new MorphoDatabase();

	/**
	 * MorphoDevice' open return
	 */
	private int openStatus;

	/**
	 * acquisition timeout in seconds
	 */
	private int timeout = 30;

	/**
	 * quality score acquisition threshold
	 */
	private int acquisitionThreshold = 0;

	/**
	 * advanced security levels required
	 */
	private int advancedSecurityLevelsRequired = 0;

	/**
	 * kind of template type choose by the user
	 */
	private TemplateType templateType = TemplateType.MORPHO_PK_ISO_FMR;

	/**
	 * kind of templateFVP type choose by the user
	 */
	private TemplateFVPType templateFVPType = TemplateFVPType.MORPHO_NO_PK_FVP;

	/**
	 * Max size of template
	 */
	private int maxSizeTemplate = 512;

	/**
	 * Enrollment type
	 */
	private EnrollmentType enrollType = EnrollmentType.ONE_ACQUISITIONS;

	/**
	 * status of Latent detection : Enable/disable
	 */
	private LatentDetection latentDetection = LatentDetection.LATENT_DETECT_ENABLE;

	/**
	 * status of Coder Use for this capture
	 */
	private Coder coderChoice = Coder.MORPHO_DEFAULT_CODER;

	/**
	 * Detect mode bit field : code for Enroll/Verify mode & code for forceFinger
	 * on top
	 */
	private int detectModeChoice = DetectionMode.MORPHO_ENROLL_DETECT_MODE
			.getValue()
			| DetectionMode.MORPHO_FORCE_FINGER_ON_TOP_DETECT_MODE.getValue();

	/**
	 * Active quality and minutiae result for each template
	 */
	private int callbackCmd = CallbackMask.MORPHO_CALLBACK_IMAGE_CMD.getValue()
			^ CallbackMask.MORPHO_CALLBACK_COMMAND_CMD.getValue()
			^ CallbackMask.MORPHO_CALLBACK_CODEQUALITY.getValue()
			^ CallbackMask.MORPHO_CALLBACK_DETECTQUALITY.getValue();

	/**
	 * Variable for the last captured image
	 */
	private byte[] lastImage = null;
	/**
	 * Dimensions of lastImage, updated by capture and reused as the fallback size when a template
	 * comes back without an image.
	 */
	private int lastImageWidth = 0;
	private int lastImageHeight = 0;
	/**
	 * Data of the last template read by capture or capture_wsq_fmr; verifyMatch only logs it.
	 */
	private byte[] templateBuffer = null;
	private String callbackMsg = "";
	
	/**
	 * Capture outputs exposed to callers; nothing resets them, so after a failed capture they
	 * still hold the previous capture's data.
	 */
	private byte[] rawImage;
	private byte[] fmrTemplate;
	private byte[] wsqTemplate;
	
	public byte[] getRawImage() {
		return rawImage;
	}

	public void setRawImage(byte[] rawImage) {
		this.rawImage = rawImage;
	}

	public byte[] getFmrTemplate() {
		return fmrTemplate;
	}

	public void setFmrTemplate(byte[] fmrTemplate) {
		this.fmrTemplate = fmrTemplate;
	}

	public byte[] getWsqTemplate() {
		return wsqTemplate;
	}

	/**
	 * Private, so only the capture methods set the compressed image.
	 */
	private void setWsqTemplate(byte[] wsqTemplate) {
		this.wsqTemplate = wsqTemplate;
	}


	/**
	 * Set by open() and handed to the USB manager to handle the permission response.
	 */
	private Activity activity;

	/**
	 * Only device index 0 is opened, even when several are attached. When none is found, it
	 * returns CONNECT_STATUS.
	 */
	public int open(Activity currentActivity){
		// Every path below overwrites this initial -1.
		int ret = -1;
		activity = currentActivity;
		
		// First of all, instantiate a MorphoDevice Object
		morphoDevice = new MorphoDevice();

		// Initialize the USB Manager to handle the permission response
		USBManager.getInstance().initialize(activity,"com.morpho.morphosample.USB_PERMISSION");
		// Init Usb connection and return number of usb devices
		Integer nbUsbDevice = new Integer(0);
		Log.i("open", "Start initUsbDevicesNameEnum");
		// The status returned here is never itself returned: it is replaced by openUsbDevice's
		// result when a device is counted, or by CONNECT_STATUS when none is.
		ret = morphoDevice.initUsbDevicesNameEnum(nbUsbDevice);
		Log.i("open", "END initUsbDevicesNameEnum");
		if (nbUsbDevice.intValue() > 0) {
			// Get name of the first usb device attached
			String sensorName = morphoDevice.getUsbDeviceName(0);
			Log.i("open", "END getUsbDeviceName");
			// Open device by using this name
			ret = morphoDevice.openUsbDevice(sensorName, 0);
			Log.i("open", "END openUsbDevice");
		} else {
			// Else display message
			Log.i("open", "The device is not detected.");
			// CONNECT_STATUS is read at run time, so this is -3 unless a caller reassigned the
			// public field.
			ret = CONNECT_STATUS;
		}
		
		
		return ret;
	}
	   
	/**
	 * Status codes are public, non-final instance fields, so each helper has its own copy and
	 * callers can overwrite them.
	 */
	public int STATUS_OK    = 0;
	public int TIMEOUT = -19;
	public int USB_DENIED = -97;
	public int CONNECT_STATUS = -3;
	public int SAME_FINGER = -28;
	public int STATUS = -9;
	public int UNAVAILABLE = -72;
	/**
	 * Last enroll result from capture_wsq_fmr2, which returns void, so this field is the only way
	 * to see whether it succeeded.
	 */
	public int returnErr;
	/**
	 * Notifications are ignored, even though this helper passes itself as the observer to enroll
	 * and capture.
	 */
	@Override
	public void update(Observable arg0, Object arg1) {
	}

	/**
	 * Enrolls one finger for user "idUser" with empty names and keeps template 0 and its image;
	 * returns 0 on success or the first failing SDK status, since each step runs only while ret is
	 * still 0.
	 */
	public int capture_wsq_fmr(){
		String idUser = "idUser";
		String firstName = "";
		String lastName = "";
		byte[] wsq_data= null;
		
		int ret = 0;// Variable to have the global returned value
		
		CompressionAlgorithm compressAlgo = CompressionAlgorithm.MORPHO_COMPRESS_WSQ;
		int compressRate = 0;
		if (compressAlgo.equals(CompressionAlgorithm.MORPHO_COMPRESS_WSQ)) {
			// compressAlgo is fixed to WSQ above, so this branch always runs and the rate is
			// always 15.
			compressRate = 0x0F; // compress image at ratio 15:1
		}
		
		
		// Instanciate a TemplateList
		TemplateList templateList = new TemplateList();

		// Ask latent image
		boolean l_activateFullImageRetrieve = true;
		// Must be set before enroll, so that templateList carries the full image that is read back
		// after the call.
		templateList.setActivateFullImageRetrieving(l_activateFullImageRetrieve);

		if (ret == 0) {
			MorphoUser morphoUser = new MorphoUser();

			// The user record comes from the static morphoDatabase shared by every helper
			// instance.
			ret = morphoDatabase.getUser(idUser, morphoUser);

			if (ret == 0) {
				ret = morphoUser.putField(1, firstName); // firstname
			}
			if (ret == 0) {
				ret = morphoUser.putField(2, lastName); // lastname
			}

			boolean exportMinutiae = true;
			int fingerNumber = 1; // 1 corresponding to index finger of the right
									// hand

			Coder coder = Coder.MORPHO_DEFAULT_CODER; // FFI coder option

			boolean saveRecord = false; // force saving PK to MSO file

			Log.d("I am here","beofre enroll");
			if (ret == 0) {
				ret = morphoUser.setEnrollmentType(enrollType);
			}
			if (ret == 0) {
				ret = morphoUser.enroll(timeout, acquisitionThreshold,
					advancedSecurityLevelsRequired,compressAlgo,compressRate, exportMinutiae,
					fingerNumber, templateType,
					templateFVPType, saveRecord, coder, detectModeChoice,
					templateList, callbackCmd, this);
			}
			
			Log.d("I am here",ret+"");


			// Re-read after enroll, because the image is fetched only if the flag is still set.
			l_activateFullImageRetrieve = templateList
					.isActivateFullImageRetrieving();
			int i = 0; // template index into templateList
			try {
				// Only index 0 is read, even if templateList holds more than one template.
				if (ret == 0
						&& templateType != TemplateType.MORPHO_NO_PK_FP) {

						if (ret == 0 && l_activateFullImageRetrieve) {
							Template t = templateList.getTemplate(i);
							templateBuffer = t.getData();
							setFmrTemplate(templateBuffer);
							// The compressed image is stored for WSQ or V1; any other algorithm
							// stores the uncompressed pixels in rawImage instead.
							if (compressAlgo.equals(CompressionAlgorithm.MORPHO_COMPRESS_WSQ)
									|| compressAlgo.equals(CompressionAlgorithm.MORPHO_COMPRESS_V1) ) {
								wsq_data  = templateList.getImage(i).getCompressedImage();
								setWsqTemplate(wsq_data);
							} 
							else {
								wsq_data  = templateList.getImage(i).getImage();
								setRawImage(wsq_data);
							}
						}
					}

			} catch (Exception e) {
				// An exception here leaves ret unchanged, so the method can still return 0 without
				// having stored the image.
				System.out.println("Exception Exception " + e.getMessage());
				Log.i("ENROLL", String.valueOf(e.getMessage()));

			}

		}
		return 	 ret;
	
	}
	
	
	
	
	/**
	 * Performs the same enrollment as capture_wsq_fmr, then also writes the template and the image
	 * to files under the relative path "sdcard/". The result is reported only through returnErr.
	 */
	public void capture_wsq_fmr2() {
		System.out.println("Capture cliked");
		
		String idUser = "idUser";
		String firstName = "";
		String lastName = "";
		
		
		
		int ret = 0;// Variable to have the global returned value
		String l_FullFileName = "";
		String message = "";
		
		CompressionAlgorithm compressAlgo = CompressionAlgorithm.MORPHO_COMPRESS_WSQ;
		int compressRate = 0;
		if (compressAlgo.equals(CompressionAlgorithm.MORPHO_COMPRESS_WSQ)) {
			compressRate = 0x0F; // compress image at ratio 15:1
		}
		
		
		// Instanciate a TemplateList
		TemplateList templateList = new TemplateList();

		// Ask latent image
		boolean l_activateFullImageRetrieve = true;
		templateList.setActivateFullImageRetrieving(l_activateFullImageRetrieve);

		if (ret == 0) {
			MorphoUser morphoUser = new MorphoUser();

			ret = morphoDatabase.getUser(idUser, morphoUser);

			if (ret == 0) {
				ret = morphoUser.putField(1, firstName); // firstname
			}
			if (ret == 0) {
				ret = morphoUser.putField(2, lastName); // lastname
			}
	

			boolean exportMinutiae = true;
			int fingerNumber = 1; // 1 corresponding to index finger of the right
									// hand

			Coder coder = Coder.MORPHO_DEFAULT_CODER; // FFI coder option

			boolean saveRecord = false; // force saving PK to MSO file

			Log.d("I am here","beofre enroll");
			if (ret == 0) {
				ret = morphoUser.setEnrollmentType(enrollType);
			}
			if (ret == 0) {
				ret = morphoUser.enroll(timeout, acquisitionThreshold,
					advancedSecurityLevelsRequired,compressAlgo,compressRate, exportMinutiae,
					fingerNumber, templateType,
					templateFVPType, saveRecord, coder, detectModeChoice,
					templateList, callbackCmd, this);
			}
			// Stored before the result is checked, so a failed enroll leaves its status here.
			returnErr = ret;
			System.out.println("After Capture "+ret);
			Log.d("I am here",ret+"");


			l_activateFullImageRetrieve = templateList
					.isActivateFullImageRetrieving();
			int i = 0; // template index into templateList
			FileOutputStream fos = null;
			try {
				if (ret == 0
						&& templateType != TemplateType.MORPHO_NO_PK_FP) {
					// With i = 0 this builds "sdcard/TemplateFP_idUser_finger0_1" followed by the
					// template type's extension.
					l_FullFileName = "sdcard/TemplateFP_" + idUser + "_finger" + i
							+ "_" + (i + 1) + templateType.getExtension();

					// If this open fails, the catch below ends the try, so the image file is not
					// written either.
					fos = new FileOutputStream(l_FullFileName);

					Template t = templateList.getTemplate(i);
					byte[] data = t.getData();
					setFmrTemplate(data);
					fos.write(data);
					fos.close();
					message += "Finger #" + (i + 1)
							+ " - FP Template successfully exported in file ["
							+ l_FullFileName + "]\n";
					System.out.println("Template saving : l_activateFullImageRetrieve"+l_activateFullImageRetrieve);
				}

				// Runs even when the template block was skipped for MORPHO_NO_PK_FP, as long as
				// enroll succeeded.
				if (ret == 0 && l_activateFullImageRetrieve) {
					// With i = 0 this builds "sdcard/Image_idUser_1" followed by the compression
					// extension.
					l_FullFileName = "sdcard/Image_" + idUser + "_" + (i + 1)
							+ compressAlgo.getExtension();

					fos = new FileOutputStream(l_FullFileName);

					byte[] data;
					if (compressAlgo
							.equals(CompressionAlgorithm.MORPHO_COMPRESS_WSQ)
							|| compressAlgo
									.equals(CompressionAlgorithm.MORPHO_COMPRESS_V1)) {
						data = templateList.getImage(i)
								.getCompressedImage();
						setWsqTemplate(data);
						System.out.println("Image saving : MORPHO_COMPRESS_WSQ");
					} else {
						data = templateList.getImage(i).getImage();
						setRawImage(data);
						System.out.println("Image saving : MORPHO_COMPRESS_Raw");
					}
					fos.write(data);
					fos.close();

					message += "Finger #" + (i + 1)
							+ " - Image successfully exported in file ["
							+ l_FullFileName + "]\n";

				}

			} catch (FileNotFoundException e) {
				System.out.println("Exception Caught:FileNotFoundException ");
				Log.i("ENROLL", String.valueOf(e.getMessage()));

			} catch (IOException e) {
				System.out.println("Exception IOException ");
				Log.i("ENROLL", String.valueOf(e.getMessage()));

			} catch (Exception e) {
				System.out.println("Exception Exception " + e.getMessage());
				Log.i("ENROLL", String.valueOf(e.getMessage()));

			} finally {
				// fos points to whichever stream was opened last; closing one that is already
				// closed has no effect.
				try {
					if (fos != null)
						fos.close();	// closing a closed stream does nothing
				} catch (IOException e) {
				}
			}

		}

	}
	
	/**
	 * Captures through the opened device and returns 1, not 0, once a template and its image are
	 * stored; otherwise it returns the SDK status. Because the loop returns on its first
	 * successful pass, only one template is kept. An exception skips to the next index, and if no
	 * template succeeds the SDK's 0 is returned.
	 */
	public int capture() {
		// Instanciate a templateList
		TemplateList templateList = new TemplateList();

		// Ask latent image
		boolean l_activateFullImageRetrieve = true;
		templateList.setActivateFullImageRetrieving(l_activateFullImageRetrieve);

		int ret = morphoDevice.capture(timeout/* in sec */,
				acquisitionThreshold, advancedSecurityLevelsRequired, 1, templateType,
				templateFVPType, maxSizeTemplate, enrollType, latentDetection,
				coderChoice, detectModeChoice, templateList, callbackCmd,
				this
		/* in observer */);

		if (ret == 0 && templateType != TemplateType.MORPHO_NO_PK_FP) {
			int nb = templateList.getNbTemplate();
			for (int i = 0; i < nb; i++) {
				MorphoImage morphoImage = null;
				Template t = templateList.getTemplate(i);
				templateBuffer = t.getData();
				setFmrTemplate(templateBuffer);
				morphoImage = templateList.getImage(i);
				
				try {

					// These start as the previous image and size and are used as they are when
					// getImage returns null.
					int dataWidth = lastImageWidth;

					int dataHeight = lastImageHeight;

					byte[] imageData = lastImage;

					if (morphoImage != null) {
						imageData = morphoImage.getImage();
						dataWidth = morphoImage.getMorphoImageHeader()
								.getNbColumn();
						dataHeight = morphoImage.getMorphoImageHeader()
								.getNbRow();
					}
					rawImage  = imageData;
					lastImage = imageData;
					lastImageWidth = dataWidth;
					lastImageHeight = dataHeight;
					setRawImage(rawImage);
					// A success value of 1 lets callers tell a stored image apart from a plain
					// status of 0.
					return 1;
				} catch (Exception e) {
					Log.e(TAG, "startCapture", e);
				}
			}
		}
		return ret;
	}

	/**
	 * Both templates are tagged ISO FMR whatever templateType is set to. The SDK status is
	 * returned and matchingScore is never read back.
	 */
	public int verifyMatch(byte[] searchData, byte[] referenceData) {
		Integer matchingScore = new Integer(0);
		TemplateList listSearch = new TemplateList();
		TemplateList listRef = new TemplateList();
		Template tmpl1 = new Template();
		Template tmpl2 = new Template();

		tmpl1.setData(searchData);
		tmpl1.setDataIndex(0);
		tmpl1.setTemplateType(TemplateType.MORPHO_PK_ISO_FMR);
		// Concatenating byte arrays logs their object references, not their contents.
		Log.v("", "temp  " + "\t" + templateBuffer + "  arg " + searchData);
		
		tmpl2.setData(referenceData);
		tmpl2.setDataIndex(0);
		tmpl2.setTemplateType(TemplateType.MORPHO_PK_ISO_FMR);

		listSearch.putTemplate(tmpl1);
		listRef.putTemplate(tmpl2);
		
		return morphoDevice.verifyMatch(5, listSearch, listRef, matchingScore);
	}
	
	/**
	 * Expands each grayscale byte to an RGBA pixel, for example 0x80 becomes (128,128,128,255).
	 * The bitmap size is fixed at 256x400, so the input needs at least 102,400 bytes for
	 * copyPixelsFromBuffer to fill it.
	 */
	public Bitmap getBitmapFromRawImage(byte[] rawImage) {
		byte[] pixels = new byte[rawImage.length * 4];

		for (int i = 0; i < rawImage.length; i++) {
			pixels[i * 4 + 2] = pixels[i * 4 + 1] = pixels[i * 4] = rawImage[i];
			// -1 as a signed byte is 0xFF, which makes the pixel fully opaque.
			pixels[i * 4 + 3] = -1;// 0xff, that's the alpha.
		}

		bm = Bitmap.createBitmap(256, 400, Bitmap.Config.ARGB_8888);
		bm.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
		return bm;
	}

	/**
	 * Cancel live acquisition
	 */
	public void cancelLiveAcquisition() {
		// Any exception is logged rather than thrown, including the NullPointerException raised
		// when open() has not run yet.
		try {
			morphoDevice.cancelLiveAcquisition();
		} catch (Exception e) {
			Log.e(TAG, "cancelLiveAcquisition", e);
		}

	}
	
	/* this function is for the scanner
	 * close the device
	 */
	public void release()
	{
		// morphoDevice keeps its reference after closing, so open() must run again to create a new
		// one before the next capture.
		morphoDevice.closeDevice();
	}
}
