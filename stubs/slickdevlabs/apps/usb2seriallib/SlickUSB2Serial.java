/*
 * Stand-in for the USB-serial adapter library (slickdevlabs usb2seriallib), written for this
 * SDK's build and tests: finds the adapter attached (standin.MachPeripheral stands at its far
 * end) and reports through the listener, on the caller's thread. A Prolific adapter answers
 * error 4 to autoConnect, and connectProlific connects it, or reports error 3 where the
 * Prolific driver cannot open it.
 */
package slickdevlabs.apps.usb2seriallib;

import android.content.Context;

import standin.MachPeripheral;

public final class SlickUSB2Serial {

	private static final int ERROR_NOT_INITIALIZED = 1;
	private static final int ERROR_NO_ADAPTER = 2;
	private static final int ERROR_OPEN_FAILED = 3;
	private static final int ERROR_PROLIFIC_ADAPTER = 4;

	private static Context context;
	private static USB2SerialAdapter connected;

	private SlickUSB2Serial() {
	}

	public static void initialize(Context appContext) {
		context = appContext;
	}

	public static void autoConnect(AdapterConnectionListener listener) {
		connect(listener, false);
	}

	public static void connectProlific(AdapterConnectionListener listener) {
		connect(listener, true);
	}

	private static void connect(AdapterConnectionListener listener, boolean prolificDriver) {
		MachPeripheral device = MachPeripheral.attached();
		if (context == null) {
			listener.onAdapterConnectionError(ERROR_NOT_INITIALIZED, "Library not initialized");
		} else if (device == null || (prolificDriver && !device.onProlificAdapter())) {
			listener.onAdapterConnectionError(ERROR_NO_ADAPTER, "No USB serial adapter attached");
		} else if (prolificDriver && device.prolificDriverFails()) {
			listener.onAdapterConnectionError(ERROR_OPEN_FAILED, "The Prolific driver cannot open the adapter");
		} else if (device.onProlificAdapter() && !prolificDriver) {
			listener.onAdapterConnectionError(ERROR_PROLIFIC_ADAPTER, "Prolific adapter: connect it with connectProlific");
		} else {
			closeConnected();
			connected = new USB2SerialAdapter(device);
			listener.onAdapterConnected(connected);
		}
	}

	/** Replies are handed on as the far end sends them, so there is no endpoint to poll. */
	public static void setPollingInterval(int milliseconds) {
	}

	public static void cleanup(Context appContext) {
		closeConnected();
		context = null;
	}

	private static void closeConnected() {
		if (connected != null)
			connected.close();
		connected = null;
	}
}
