/*
 * Stand-in for the USB-serial adapter library (slickdevlabs usb2seriallib), written for this
 * SDK's build and tests: one connected adapter. sendData carries each buffer to the device at
 * the far end; each reply frame goes, whole and in order, to the DataListener from the
 * adapter's own thread.
 */
package slickdevlabs.apps.usb2seriallib;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.MachPeripheral;

public class USB2SerialAdapter {

	public interface DataListener {
		void onDataReceived(int adapterId, byte[] data);
	}

	private static final int ADAPTER_ID = 1;

	private final MachPeripheral farEnd;
	private final ExecutorService reader = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "usb2serial-reader");
		t.setDaemon(true);
		return t;
	});
	private volatile DataListener listener;

	USB2SerialAdapter(MachPeripheral farEnd) {
		this.farEnd = farEnd;
	}

	public void setDataListener(DataListener listener) {
		this.listener = listener;
	}

	public void sendData(byte[] data) {
		List<byte[]> replies = farEnd.receive(data.clone());
		if (!replies.isEmpty())
			reader.execute(() -> handOn(replies));
	}

	private void handOn(List<byte[]> replies) {
		for (int i = 0; i < replies.size(); i++) {
			if (i > 0) {
				try {
					Thread.sleep(MachPeripheral.PACKET_GAP_MS);
				} catch (InterruptedException e) {
					return;
				}
			}
			DataListener l = listener;
			if (l != null)
				l.onDataReceived(ADAPTER_ID, replies.get(i));
		}
	}

	/** PL2303 for a Prolific adapter, FT232R otherwise. */
	public int getVendorId() {
		return farEnd.onProlificAdapter() ? 0x067B : 0x0403;
	}

	public int getProductId() {
		return farEnd.onProlificAdapter() ? 0x2303 : 0x6001;
	}

	public int getDeviceId() {
		return ADAPTER_ID;
	}

	void close() {
		reader.shutdownNow();
	}
}
