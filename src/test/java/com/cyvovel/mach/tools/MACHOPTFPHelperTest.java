/*
 * Exercises MACHOPTFPHelper on a started Activity against a MorphoSensor. setUp attaches a sensor
 * with no finger on it. openWithFinger places a template, a raw image and a WSQ image on the
 * sensor and opens the helper, which has to happen before any capture. capture_wsq_fmr keeps the
 * latest FMR template and WSQ image in the helper. capture_wsq_fmr2 does the same, also writes
 * both to files, and reports its status through returnErr. JUnit builds a fresh helper and
 * Activity for every test, so no capture carries over between tests.
 */
package com.cyvovel.mach.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import standin.MorphoSensor;

/** The Morpho sensor jobs through MACHOPTFPHelper, on an Activity, against the SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MACHOPTFPHelperTest {

	private static final byte[] TEMPLATE_1 = { 0x46, 0x4D, 0x52, 1, 1 };
	private static final byte[] TEMPLATE_2 = { 0x46, 0x4D, 0x52, 2, 2, 2 };
	private static final byte[] IMAGE_1 = { 11, 12, 13, 14, 15, 16 };
	private static final byte[] WSQ_1 = { (byte) 0xFF, (byte) 0xA0, 1 };

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final MACHOPTFPHelper helper = new MACHOPTFPHelper();
	private MorphoSensor sensor;

	@Before
	public void setUp() {
		sensor = MorphoSensor.attach();
	}

	@After
	public void tearDown() {
		sensor.detach();
	}

	private void openWithFinger(byte[] template, byte[] image, byte[] wsq) {
		sensor.place(template, image, 3, 2, wsq);
		assertEquals(0, helper.open(activity));
	}

	@Test
	public void openFindsTheSensorOrSaysItIsNotDetected() {
		assertEquals(0, helper.open(activity));
		assertTrue(sensor.open);

		// A fresh helper meets no sensor. Its open returns that helper's own CONNECT_STATUS value
		// instead of 0 and logs the detection failure under the tag open.
		sensor.detach();
		MACHOPTFPHelper none = new MACHOPTFPHelper();
		assertEquals(none.CONNECT_STATUS, none.open(activity));
		assertTrue(ShadowLog.getLogsForTag("open").stream().anyMatch(l -> l.msg.equals("The device is not detected.")));
	}

	@Test
	public void enrollGivesTheFingersTemplateAndWsqImage() {
		openWithFinger(TEMPLATE_1, IMAGE_1, WSQ_1);
		assertEquals(0, helper.capture_wsq_fmr());
		assertArrayEquals(TEMPLATE_1, helper.getFmrTemplate());
		assertArrayEquals(WSQ_1, helper.getWsqTemplate());

		byte[] wsq2 = { (byte) 0xFF, (byte) 0xA0, 2 };
		sensor.place(TEMPLATE_2, IMAGE_1, 3, 2, wsq2);
		assertEquals(0, helper.capture_wsq_fmr());
		assertArrayEquals(TEMPLATE_2, helper.getFmrTemplate());
		assertArrayEquals(wsq2, helper.getWsqTemplate());
	}

	@Test
	public void withNoFingerEnrollTimesOutAndKeepsTheLastCapture() {
		openWithFinger(TEMPLATE_1, IMAGE_1, WSQ_1);
		assertEquals(0, helper.capture_wsq_fmr());
		// The reattached sensor has no finger on it, and the helper is opened again on it before
		// capturing.
		sensor.detach();
		sensor = MorphoSensor.attach(); // no finger on it
		assertEquals(0, helper.open(activity));
		assertEquals(helper.TIMEOUT, helper.capture_wsq_fmr());
		helper.capture_wsq_fmr2();
		// capture_wsq_fmr2 returns nothing, so its status is read from returnErr; here it is the
		// same TIMEOUT.
		assertEquals(helper.TIMEOUT, helper.returnErr);
		// A timed-out capture leaves the template and WSQ image from the last good capture in
		// place rather than clearing them.
		assertArrayEquals(TEMPLATE_1, helper.getFmrTemplate());
		assertArrayEquals(WSQ_1, helper.getWsqTemplate());
	}

	@Test
	public void enrollToFilesWritesTheTemplateAndTheImage() throws IOException {
		// The files are written under a relative sdcard directory. It must therefore exist in the
		// working directory before capture_wsq_fmr2 writes TemplateFP_idUser_finger0_1.iso-fmr and
		// Image_idUser_1.wsq there.
		new File("sdcard").mkdirs(); // relative to the working directory, as on the device
		openWithFinger(TEMPLATE_2, IMAGE_1, WSQ_1);
		helper.capture_wsq_fmr2();
		assertEquals(0, helper.returnErr);
		assertArrayEquals(TEMPLATE_2, Files.readAllBytes(new File("sdcard/TemplateFP_idUser_finger0_1.iso-fmr").toPath()));
		assertArrayEquals(WSQ_1, Files.readAllBytes(new File("sdcard/Image_idUser_1.wsq").toPath()));
		assertArrayEquals(WSQ_1, helper.getWsqTemplate());
	}

	@Test
	public void captureGivesTheTemplateAndTheRawImage() {
		openWithFinger(TEMPLATE_1, IMAGE_1, WSQ_1);
		// capture reports success as 1, unlike capture_wsq_fmr's 0, and keeps the raw image
		// alongside the template.
		assertEquals(1, helper.capture());
		assertArrayEquals(TEMPLATE_1, helper.getFmrTemplate());
		assertArrayEquals(IMAGE_1, helper.getRawImage());
	}

	@Test
	public void verifyMatchTellsTheSameFingerFromAnother() {
		helper.open(activity);
		// The clone is equal in content but a different array, so the match rests on the bytes and
		// not on the same reference.
		assertEquals(helper.STATUS_OK, helper.verifyMatch(TEMPLATE_1, TEMPLATE_1.clone()));
		assertNotEquals(helper.STATUS_OK, helper.verifyMatch(TEMPLATE_1, TEMPLATE_2));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // lays the pixels out in memory as Android does
	public void rawImageBecomesAGreyBitmap() {
		// Bytes are i * 31 truncated. Pixel (5, 7) is read from index 256 * 7 + 5 = 1797, rows
		// being 256 bytes wide. 1797 * 31 = 55707 keeps 155 in its low byte, so the pixel must be
		// opaque grey 0xFF9B9B9B.
		byte[] raw = new byte[256 * 400];
		for (int i = 0; i < raw.length; i++)
			raw[i] = (byte) (i * 31);
		Bitmap bitmap = helper.getBitmapFromRawImage(raw);
		assertEquals(256, bitmap.getWidth());
		assertEquals(400, bitmap.getHeight());
		int grey = raw[256 * 7 + 5] & 0xFF;
		assertEquals(0xFF000000 | grey << 16 | grey << 8 | grey, bitmap.getPixel(5, 7));
	}

	@Test
	public void cancelAndReleaseReachTheDevice() {
		helper.open(activity);
		// Both calls reach the sensor; after release it is no longer open.
		helper.cancelLiveAcquisition();
		assertTrue(sensor.acquisitionCancelled);
		helper.release();
		assertFalse(sensor.open);
	}
}
