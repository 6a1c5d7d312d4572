/*
 * Exercises MACHDPHelper against a PtSensor. attach(true) starts with USB permission granted, so
 * the helper's session is open from construction; attach(false) leaves the session closed until
 * the permission broadcast arrives. Raw captures read whatever image was last placed on the
 * sensor. FMR and WSQ captures and matching are refused with a "Device not provisioned" toast.
 * Broadcasts go through the application context and are delivered by idling the main looper, so
 * every assertion after broadcast() sees the helper's receivers already run. tearDown detaches any
 * sensor a test attached.
 */
package com.cyvovel.mach.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import standin.PtSensor;

/** The DigitalPersona sensor jobs through MACHDPHelper, against the sensor and engine stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MACHDPHelperTest {

	/**
	 * Must equal the action the helper's permission receiver listens for; otherwise the grant
	 * intent would reach no receiver.
	 */
	private static final String ACTION_USB_PERMISSION = "com.digitalpersona.java.ptapi.dpfpddusbhost.USB_PERMISSION";
	private static final byte[] FINGER = { 10, 20, 30, 40, 50, 60, 70, 80 };

	private final Application context = RuntimeEnvironment.getApplication();
	private PtSensor sensor;

	@After
	public void tearDown() {
		if (sensor != null)
			sensor.detach();
	}

	private MACHDPHelper helperWithFinger() {
		sensor = PtSensor.attach(true);
		sensor.place(FINGER, 4);
		return new MACHDPHelper(context);
	}

	private void broadcast(Intent intent) {
		context.sendBroadcast(intent);
		// Robolectric queues broadcasts on the main looper, so without idling it the receivers
		// would not have run before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rawCaptureGivesTheImageOnTheSensor() {
		MACHDPHelper helper = helperWithFinger();
		assertArrayEquals(FINGER, helper.fingerprint_raw());
		byte[] other = { 1, 2, 3, 4 };
		// A newly placed image replaces the old one, and the helper returns it, so each call reads
		// the sensor afresh rather than reusing the first capture.
		sensor.place(other, 2);
		assertArrayEquals(other, helper.fingerprint_raw());
	}

	@Test
	public void withNoSessionACaptureGivesNothing() {
		sensor = PtSensor.attach(false); // the USB permission is not granted yet
		sensor.place(FINGER, 4);
		MACHDPHelper helper = new MACHDPHelper(context);
		assertNull(helper.fingerprint_raw());
		assertNull(helper.fingerprint_capture());
		assertNull(helper.fingerprint_wsq());
	}

	@Test
	public void fmrAndWsqStopAtTheLicenceCheck() {
		MACHDPHelper helper = helperWithFinger();
		assertNull(helper.fingerprint_capture());
		assertTrue(ShadowToast.showedToast("Device not provisioned"));
		assertNull(helper.fingerprint_wsq());
	}

	@Test
	public void theUnlicensedEngineMatchesNothing() {
		assertFalse(helperWithFinger().fingerprint_match(FINGER, FINGER));
	}

	@Test
	public void permissionGrantOpensTheSessionAndDetachClosesIt() {
		sensor = PtSensor.attach(false);
		sensor.place(FINGER, 4);
		MACHDPHelper helper = new MACHDPHelper(context);
		assertFalse(sensor.open);

		// Android's answer to the permission request
		broadcast(new Intent(ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, Shadow.newInstanceOf(UsbDevice.class))
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		// The session opens only once the grant intent, carrying a UsbDevice and the granted flag,
		// has been handled; captures then work.
		assertTrue(sensor.open);
		assertArrayEquals(FINGER, helper.fingerprint_raw());

		broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		assertFalse(sensor.open);
		assertFalse(sensor.driverRunning);
		assertTrue(ShadowToast.showedToast("Device disconnected"));
	}

	@Test
	public void terminateStopsTheDriver() {
		MACHDPHelper helper = helperWithFinger();
		assertTrue(sensor.driverRunning);
		helper.terminatePtapi();
		assertFalse(sensor.driverRunning);
	}

	@Test
	public void aDriverThatFailsToStartOpensNothing() {
		new MACHDPHelper(context); // no sensor: the driver does not start
		assertTrue(ShadowToast.showedToast("No fingerprint sensor attached"));
		// When the driver fails to start, the helper registers no receivers at all, so no
		// permission or detach broadcast could ever reach it.
		assertTrue(shadowOf(context).getRegisteredReceivers().isEmpty());
	}
}
