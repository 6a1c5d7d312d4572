/*
 * Stand-in for the USB-serial adapter library (slickdevlabs usb2seriallib), written for this
 * SDK's build and tests: how SlickUSB2Serial reports a connection or its failure.
 */
package slickdevlabs.apps.usb2seriallib;

public interface AdapterConnectionListener {

	void onAdapterConnected(USB2SerialAdapter adapter);

	void onAdapterConnectionError(int errCode, String errMsg);
}
