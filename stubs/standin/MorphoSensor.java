/*
 * Stand-in for a Morpho USB fingerprint sensor (a device, not rebuilt here): the SDK stand-in in
 * com.morpho.morphosmart.sdk reads it. The finger on it is what its caller placed, and its state
 * can be read back.
 */
package standin;

public class MorphoSensor {

	private static volatile MorphoSensor attached;

	private byte[] template;
	private byte[] image;
	private int imageWidth;
	private int imageHeight;
	private byte[] wsqImage;
	public boolean open;
	public boolean acquisitionCancelled;

	public static MorphoSensor attach() {
		attached = new MorphoSensor();
		return attached;
	}

	public static MorphoSensor attached() {
		return attached;
	}

	public void detach() {
		if (attached == this)
			attached = null;
	}

	/** Places a finger: its template, its grey image and that image compressed as WSQ. */
	public synchronized void place(byte[] template, byte[] image, int imageWidth, int imageHeight, byte[] wsqImage) {
		this.template = template.clone();
		this.image = image.clone();
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.wsqImage = wsqImage.clone();
	}

	public synchronized boolean hasFinger() {
		return template != null;
	}

	public synchronized byte[] template() {
		return template.clone();
	}

	public synchronized byte[] image() {
		return image.clone();
	}

	public synchronized int imageWidth() {
		return imageWidth;
	}

	public synchronized int imageHeight() {
		return imageHeight;
	}

	public synchronized byte[] wsqImage() {
		return wsqImage.clone();
	}
}
