/*
 * Stand-in for a DigitalPersona USB fingerprint sensor (a device, not rebuilt here): the driver
 * stand-in in com.digitalpersona.android.ptapi reads it. The image on it is what its caller
 * placed, and its state can be read back.
 */
package standin;

public class PtSensor {

	private static volatile PtSensor attached;

	private final boolean permission;
	private byte[] image;
	private int imageWidth;
	public boolean driverRunning;
	public boolean open;

	private PtSensor(boolean permission) {
		this.permission = permission;
	}

	/** Attaches a sensor; hasPermission tells whether the app already holds its USB permission. */
	public static PtSensor attach(boolean hasPermission) {
		attached = new PtSensor(hasPermission);
		return attached;
	}

	public static PtSensor attached() {
		return attached;
	}

	public void detach() {
		if (attached == this)
			attached = null;
	}

	public boolean hasPermission() {
		return permission;
	}

	/** Places a finger: its grey image, imageWidth pixels a row. */
	public synchronized void place(byte[] image, int imageWidth) {
		this.image = image.clone();
		this.imageWidth = imageWidth;
	}

	public synchronized byte[] image() {
		return image == null ? null : image.clone();
	}

	public synchronized int imageWidth() {
		return imageWidth;
	}
}
