/*
 * Drives the MACH peripheral jobs through MACHServices, and a few directly through MACHDriver,
 * against a MachPeripheral that records each frame it receives and answers from what a test
 * queued. Sent frames are read as follows: bytes 0 and 1 tell a first frame from a continuation,
 * byte 2 is the cid, byte 3 the opcode, bytes 4 and 5 the payload length low byte first, and the
 * payload starts at byte 6. A test queues one answer with answer(cid, opcode, status, data),
 * several packets with answerPackets, or no answer with silent. It then calls the service and
 * checks both the result and the frames sent. setUp attaches the peripheral and initializes the
 * library; most tests connect first.
 */
package com.cyvovel.mach.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyvovel.mach.MACHFPS;
import com.cyvovel.mach.MACHFlash;
import com.cyvovel.mach.MACHFuel;
import com.cyvovel.mach.MACHPrinter;
import com.cyvovel.mach.MACHSCR;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import slickdevlabs.apps.usb2seriallib.AdapterConnectionListener;
import slickdevlabs.apps.usb2seriallib.SlickUSB2Serial;
import slickdevlabs.apps.usb2seriallib.USB2SerialAdapter;
import standin.MachPeripheral;

/** The MACH peripheral jobs, through MACHServices, the driver and the adapter, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MACHServicesTest {

	/**
	 * Holds the files given to print_file; JUnit deletes the folder after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private MachPeripheral mach;
	private MACHServices services;

	@Before
	public void setUp() {
		mach = MachPeripheral.attach();
		services = new MACHServices(context);
		services.mach_initialize(context);
	}

	@After
	public void tearDown() {
		services.mach_release(context);
		// A test may already have detached the peripheral itself, leaving attached() null.
		if (MachPeripheral.attached() != null)
			MachPeripheral.attached().detach();
	}

	private void connect() {
		assertEquals(MACHServices.MACH_ACTIVE, services.mach_connect());
	}

	/** A driver of its own on the adapter, for the driver's calls that MACHServices does not pass on. */
	private MACHDriver driver() {
		// The one-element array lets the anonymous listener hand the adapter out. It is read as
		// soon as autoConnect returns, so the listener has to have run during that call, or the
		// driver is built on null.
		USB2SerialAdapter[] adapter = new USB2SerialAdapter[1];
		SlickUSB2Serial.initialize(context);
		SlickUSB2Serial.autoConnect(new AdapterConnectionListener() {
			@Override
			public void onAdapterConnected(USB2SerialAdapter a) {
				adapter[0] = a;
			}

			@Override
			public void onAdapterConnectionError(int errCode, String errMsg) {
			}
		});
		return new MACHDriver(adapter[0], context);
	}

	/**
	 * Keeps the frames in send order, filtered on their cid and opcode bytes, so get(0) is the
	 * first such frame of the test.
	 */
	private List<byte[]> sent(int cid, int opcode) {
		return mach.received().stream().filter(f -> f[2] == (byte) cid && f[3] == (byte) opcode)
				.collect(Collectors.toList());
	}

	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	private static byte[] payload(byte[] frame) {
		// The length is little-endian: bytes 0x2C, 0x01 read as 0x012C = 300, which gives payload
		// frame[6, 306).
		int length = (frame[4] & 0xFF) | (frame[5] & 0xFF) << 8;
		return Arrays.copyOfRange(frame, 6, 6 + length);
	}

	/** A PNG of the given size, white but for the dark pixels (x, y) given in pairs. */
	private static byte[] png(int width, int height, int... dark) throws IOException {
		// A TYPE_INT_RGB image starts all black, hence the white fill before the dark pixels are
		// set.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				image.setRGB(x, y, 0xFFFFFF);
		for (int i = 0; i < dark.length; i += 2)
			image.setRGB(dark[i], dark[i + 1], 0x000000);
		return encode(image);
	}

	/** A PNG one pixel high, of the colours given from left to right. */
	private static byte[] pngRow(int... rgb) throws IOException {
		BufferedImage image = new BufferedImage(rgb.length, 1, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, rgb.length, 1, rgb, 0, rgb.length);
		return encode(image);
	}

	private static byte[] encode(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	// 1. connect

	@Test
	public void connectIsActiveWithTheAdapterAndFailsWithNone() {
		connect();
		assertTrue(services.isMachActive());
		assertEquals(0x05, mach.received().get(0)[2]); // the driver's reconnect request

		services.mach_release(context);
		mach.detach();
		// A second object, initialized but with no peripheral attached, cannot connect.
		MACHServices other = new MACHServices(context);
		other.mach_initialize(context);
		assertEquals(MACHServices.MACH_CONNECTION_FAILURE, other.mach_connect());
	}

	@Test
	public void connectRetriesAProlificAdapterAndReleaseEndsTheConnection() {
		MachPeripheral.attach(true);
		connect();
		assertTrue(services.isMachActive());

		services.mach_release(context);
		assertFalse(services.isMachActive());
		// released: the library must be initialized again before it connects
		assertEquals(MACHServices.MACH_CONNECTION_FAILURE, services.mach_connect());
	}

	@Test
	public void aProlificAdapterThatItsDriverCannotOpenIsNoConnection() {
		MachPeripheral.attach(true).failProlificDriver();
		assertEquals(MACHServices.MACH_CONNECTION_FAILURE, services.mach_connect());
		assertFalse(services.isMachActive());
	}

	@Test
	public void anotherServicesObjectConnectsOnceTheLibraryIsInitialized() {
		// The library's state is shared: setUp's mach_initialize on services is enough for a
		// second object on the same context to connect without an initialize of its own.
		MACHServices other = new MACHServices(context); // services has initialized the library
		assertEquals(MACHServices.MACH_ACTIVE, other.mach_connect());
		assertTrue(other.isMachActive());
	}

	// 2. fingerprint module

	@Test
	public void fingerprintModuleJobs() {
		connect();
		byte[] template = bytes(0x46, 0x4D, 0x52, 0x00, 0x20, 0x32);
		// Answers are queued per cid and opcode before the calls that use them. Capture returns
		// the template, verify answers 0x00 0x01, and compare answers 0x00 0x00.
		mach.answer(0x02, 0x02, 0, template).answer(0x02, 0x03, 0, bytes(0x00, 0x01))
				.answer(0x02, 0x04, 0, bytes(0x00, 0x00));
		assertEquals(MACHFPS.FPS_STATUS_OK, services.fingerprint_setMode(MACHFPS.FPS_FMR_ENROLL));
		assertEquals(MACHFPS.FPS_FMR_ENROLL, payload(sent(0x02, 0x01).get(0))[0]);
		assertArrayEquals(template, services.fingerprint_capture(300));
		// The capture argument 300 goes out as two bytes, low byte first: 0x2C 0x01.
		assertArrayEquals(bytes(0x2C, 0x01), payload(sent(0x02, 0x02).get(0)));
		assertEquals(MACHFPS.FPS_STATUS_OK, services.fingerprint_orientation_set(1));
		assertEquals(MACHFPS.FPS_VERIFY_SUCCESS, services.fingerprint_verify(template, 10));
		// Verify sends the template followed by its second argument, 10, as two little-endian
		// bytes.
		assertArrayEquals(bytes(0x46, 0x4D, 0x52, 0x00, 0x20, 0x32, 10, 0), payload(sent(0x02, 0x03).get(0)));
		assertEquals(MACHFPS.FPS_VERIFY_FAILURE, services.fingerprint_compare(bytes(1, 2), bytes(3), 300));
		// Compare sends both templates back to back, then 300 as 0x2C 0x01. The 0x00 0x00 answer
		// reads as FPS_VERIFY_FAILURE.
		assertArrayEquals(bytes(1, 2, 3, 0x2C, 0x01), payload(sent(0x02, 0x04).get(0)));

		// A non-zero status is passed back as it is. setMode returns it directly; capture returns
		// it as a one-byte array in place of a template.
		mach.answer(0x02, 0x01, MACHFPS.FPS_NO_MODULE).answer(0x02, 0x02, MACHFPS.FPS_COMMAND_TMO);
		assertEquals(MACHFPS.FPS_NO_MODULE, services.fingerprint_setMode(MACHFPS.FPS_PK_ENROLL));
		assertArrayEquals(bytes(MACHFPS.FPS_COMMAND_TMO), services.fingerprint_capture(20));
	}

	// 3. fingerprint images, sent back as several packets

	@Test
	public void fingerprintImagesArriveWholeAndInOrder() {
		connect();
		// The three packets are joined in arrival order into a fixed 104000-byte buffer, and the
		// bytes past the six received stay 0.
		mach.answerPackets(0x02, 0x06, bytes(1, 2, 3), bytes(4, 5), bytes(6));
		byte[] raw = services.fingerprint_raw(false);
		assertEquals(104000, raw.length);
		assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 0), Arrays.copyOf(raw, 7));

		// the compressed image's buffer: its size from the first packet, plus 8000
		mach.answerPackets(0x02, 0x07, bytes(40, 9), bytes(8));
		byte[] compressed = services.fingerprint_raw(true);
		assertEquals(40 + 8000, compressed.length);
		assertArrayEquals(bytes(40, 9, 8, 0), Arrays.copyOf(compressed, 4));

		mach.answer(0x02, 0x08, 0, bytes(7, 7, 7));
		// fingerprint_wsq takes a single answer into an 8000-byte buffer; fingerprint_wsq_fmr
		// below joins packets into 13000 bytes.
		byte[] wsq = services.fingerprint_wsq();
		assertEquals(8000, wsq.length);
		assertArrayEquals(bytes(7, 7, 7, 0), Arrays.copyOf(wsq, 4));

		mach.answerPackets(0x02, 0x09, bytes(9, 8), bytes(7));
		byte[] wsqFmr = services.fingerprint_wsq_fmr();
		assertEquals(13000, wsqFmr.length);
		assertArrayEquals(bytes(9, 8, 7, 0), Arrays.copyOf(wsqFmr, 4));
	}

	@Test
	public void anInterruptedImageCaptureGivesTheTimeoutStatus() throws InterruptedException {
		connect();
		// With no answer, every capture blocks. Each one therefore runs on its own thread and is
		// interrupted after 300 ms. The array carries the result out of the lambda, and within the
		// 5-second join it must be the one-byte 0xFF.
		mach.silent(0x02, 0x06).silent(0x02, 0x07).silent(0x02, 0x08).silent(0x02, 0x09);
		List<Supplier<byte[]>> captures = List.of(() -> services.fingerprint_raw(false),
				() -> services.fingerprint_raw(true), services::fingerprint_wsq, services::fingerprint_wsq_fmr);
		for (Supplier<byte[]> capture : captures) {
			byte[][] image = new byte[1][];
			Thread waiting = new Thread(() -> image[0] = capture.get());
			waiting.start();
			Thread.sleep(300);
			waiting.interrupt();
			waiting.join(5000);
			assertArrayEquals(bytes(0xFF), image[0]);
		}
	}

	// 4. template trim and quality

	@Test
	public void trimmedTemplateAndItsQuality() {
		// Layout the services read: bytes 10 and 11 give the template length low byte first, the
		// template follows from byte 12, and the quality is the template's byte 26, at index 38.
		// The 5 trailing bytes are left out by the trim.
		byte[] template = new byte[12 + 300 + 5];
		template[10] = 0x2C; // 300, low byte first
		template[11] = 0x01;
		for (int i = 0; i < 300; i++)
			template[12 + i] = (byte) i;
		template[12 + 26] = 77;
		byte[] trimmed = services.getTrimmedFPTemplate(template);
		assertArrayEquals(Arrays.copyOfRange(template, 12, 312), trimmed);
		assertEquals(77, services.getFingerPrintQuality(template));

		// too short for its own length, or for the quality byte
		assertEquals(0, services.getFingerPrintQuality(Arrays.copyOf(template, 100)));
		// Cut to 100 bytes, the template falls short of the 312 its length needs. This 14-byte one
		// does hold its declared 2 bytes, but index 38 lies past its end. Both give quality 0.
		assertEquals(0, services.getFingerPrintQuality(bytes(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 1, 2)));
	}

	// 5. firmware

	@Test
	public void flashingSendsTheCodeInFramesOf4096() {
		connect();
		// 5000 bytes split into a full 4096-byte frame marked 0xED 0xFE and a 904-byte
		// continuation marked 0xAD 0xDE. The i * 7 pattern makes any loss or reordering show in
		// the rejoined payloads.
		byte[] code = new byte[4096 + 904];
		for (int i = 0; i < code.length; i++)
			code[i] = (byte) (i * 7);
		assertEquals(0, services.mach_flashing(code));
		List<byte[]> frames = sent(0x07, 0x01);
		assertEquals(2, frames.size());
		assertArrayEquals(bytes(0xED, 0xFE), Arrays.copyOf(frames.get(0), 2));
		assertArrayEquals(bytes(0xAD, 0xDE), Arrays.copyOf(frames.get(1), 2));
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		got.writeBytes(payload(frames.get(0)));
		got.writeBytes(payload(frames.get(1)));
		assertArrayEquals(code, got.toByteArray());

		// A non-zero flashing status from the peripheral is returned unchanged.
		mach.answer(0x07, 0x01, 0x0A);
		assertEquals(0x0A, services.mach_flashing(bytes(1, 2, 3)));
	}

	@Test
	public void flashingWithNoAnswerGivesUpAfterAboutAMinute() throws InterruptedException {
		connect();
		mach.silent(0x07, 0x01);
		byte[] status = new byte[1];
		// A daemon thread, so a call that never returns cannot keep the JVM alive. The 90-second
		// join bounds the test, and by then the call must have ended with FLSHING_TIMEOUT_APP.
		Thread flashing = new Thread(() -> status[0] = services.mach_flashing(bytes(1, 2, 3)));
		flashing.setDaemon(true);
		flashing.start();
		flashing.join(90000);
		assertFalse(flashing.isAlive());
		assertEquals(MACHFlash.FLSHING_TIMEOUT_APP, status[0]);
	}

	// 6. battery

	@Test
	public void batteryStatusAndVoltage() {
		connect();
		// Both calls return the answer's data bytes as they are, for example the two voltage bytes
		// 0x0F, 0xA0.
		mach.answer(0x05, 0x01, 0, bytes(64)).answer(0x05, 0x02, 0, bytes(0x0F, 0xA0));
		assertArrayEquals(bytes(64), services.get_bat_status());
		assertArrayEquals(bytes(0x0F, 0xA0), services.get_bat_voltage());

		// the fuel gauge's own timeout, status 0x01, is given as 0xFE; other statuses as they are
		mach.answer(0x05, 0x01, MACHFuel.FG_TIMEOUT).answer(0x05, 0x02, MACHFuel.BAT_LOW_ERR);
		assertArrayEquals(bytes(0xFE), services.get_bat_status());
		assertArrayEquals(bytes(MACHFuel.BAT_LOW_ERR), services.get_bat_voltage());
	}

	// 7. MSR

	@Test
	public void magneticStripeTrack() {
		connect();
		byte[] track = ";4111111111111111=2712101?".getBytes(StandardCharsets.US_ASCII);
		mach.answer(0x03, 0x03, 0, track);
		// The argument 20 goes out as 20, 0. The reply holds six bytes before the track, which is
		// therefore compared from offset 6.
		byte[] read = services.getMSRTrackData(20);
		assertArrayEquals(track, Arrays.copyOfRange(read, 6, read.length));
		assertArrayEquals(bytes(20, 0), payload(sent(0x03, 0x03).get(0)));

		// A non-zero status replaces the track with that single status byte.
		mach.answer(0x03, 0x03, 0x02);
		assertArrayEquals(bytes(0x02), services.getMSRTrackData(20));

		mach.answer(0x03, 0x01, 0x06);
		// magnetic_init returns the peripheral's status unchanged, here 0x06.
		assertEquals(0x06, driver().magnetic_init());
	}

	// 8. smart card

	@Test
	public void smartCardSession() {
		connect();
		byte[] atr = bytes(0x3B, 0x02, 0x14, 0x50);
		// Queued answers: module present 0x01, an ATR for the power-up, card inserted 0x01, and
		// 0x90 0x00 for the APDU, which is handed back whole.
		mach.answer(0x04, 0x01, 0, bytes(0x01)).answer(0x04, 0x03, 0, atr).answer(0x04, 0x02, 0, bytes(0x01))
				.answer(0x04, 0x05, 0, bytes(0x90, 0x00));
		assertEquals(0x01, services.isSmartCardModulePresent()[0]);
		assertEquals(MACHSCR.SCR_OK, services.smartcard_powerup((byte) 0x01));
		assertEquals(MACHSCR.SCR_OK, services.isSmartCardInserted((byte) 0x01));
		byte[] apdu = bytes(0x00, 0xA4, 0x04, 0x00);
		assertArrayEquals(bytes(0x90, 0x00), services.execute_apdu((byte) 0x01, apdu));
		// The APDU goes out as the payload exactly as given, with nothing added around it.
		assertArrayEquals(apdu, payload(sent(0x04, 0x05).get(0)));
		assertEquals(MACHSCR.SCR_OK, services.smartcard_powerdown((byte) 0x01));

		// a one-byte answer to the power-up is a failure, given as it is
		mach.answer(0x04, 0x03, 0, bytes(0x02)).answer(0x04, 0x02, 0, bytes(0x00));
		assertEquals(0x02, services.smartcard_powerup((byte) 0x01));
		assertEquals(MACHSCR.SCR_CARD_NOT_AVAILABLE, services.isSmartCardInserted((byte) 0x01));
	}

	@Test
	public void apduIsNotSentWithoutAGoodCard() {
		connect();
		// execute_apdu checks the card first and, on any refusal, returns a one-byte status
		// without sending the APDU. No card gives SCR_CARD_NOT_AVAILABLE, a battery error is
		// passed through, and SCR_TIMEOUT is reported as SCR_CARD_NOT_AVAILABLE.
		mach.answer(0x04, 0x02, 0, bytes(0x00));
		assertArrayEquals(bytes(MACHSCR.SCR_CARD_NOT_AVAILABLE), services.execute_apdu((byte) 1, bytes(0, 0xB0)));
		mach.answer(0x04, 0x02, MACHSCR.SCR_BAT_LOW_ERROR);
		assertArrayEquals(bytes(MACHSCR.SCR_BAT_LOW_ERROR), services.execute_apdu((byte) 1, bytes(0, 0xB0)));
		mach.answer(0x04, 0x02, MACHSCR.SCR_TIMEOUT);
		assertArrayEquals(bytes(MACHSCR.SCR_CARD_NOT_AVAILABLE), services.execute_apdu((byte) 1, bytes(0, 0xB0)));
		assertEquals(0, sent(0x04, 0x05).size());
	}

	@Test
	public void aRequestOver4096BytesGoesOutAsSeveralFrames() {
		connect();
		mach.answer(0x04, 0x02, 0, bytes(0x01)).answer(0x04, 0x05, 0, bytes(0x90, 0x00));
		// For 5000 bytes, the first frame's length bytes 0x00 0x10 read 4096 and the second's 0x88
		// 0x03 read 904, 5000 in all. Both frames keep cid 0x04 and opcode 0x05.
		byte[] apdu = new byte[5000];
		for (int i = 0; i < apdu.length; i++)
			apdu[i] = (byte) (i % 251);
		assertArrayEquals(bytes(0x90, 0x00), services.execute_apdu((byte) 1, apdu));
		List<byte[]> frames = sent(0x04, 0x05);
		assertEquals(2, frames.size());
		assertArrayEquals(bytes(0xED, 0xFE, 0x04, 0x05, 0x00, 0x10), Arrays.copyOf(frames.get(0), 6));
		assertArrayEquals(bytes(0xAD, 0xDE, 0x04, 0x05, 0x88, 0x03), Arrays.copyOf(frames.get(1), 6));
		assertArrayEquals(Arrays.copyOfRange(apdu, 4096, 5000), payload(frames.get(1)));
	}

	@Test
	public void noAnswerGivesTheApplicationTimeout() {
		connect();
		// With no answer, the call waits out its own limit and reports SCR_TIMEOUT_APP, a value
		// apart from the reader's SCR_TIMEOUT.
		mach.silent(0x04, 0x02);
		assertEquals(MACHSCR.SCR_TIMEOUT_APP, services.isSmartCardInserted((byte) 1));
	}

	// 9. SAM

	@Test
	public void samSession() {
		connect();
		// The SAM jobs share cid 0x07 with flashing. Queued here are presence 0x01, an ATR,
		// inserted 0x01, and the APDU response 0x61 0x10.
		mach.answer(0x07, 0x01, 0, bytes(0x01)).answer(0x07, 0x03, 0, bytes(0x3B, 0x00)).answer(0x07, 0x02, 0, bytes(0x01))
				.answer(0x07, 0x05, 0, bytes(0x61, 0x10));
		assertEquals(0x01, services.isSAMModulePresent()[0]);
		assertEquals(0, services.sam_powerup((byte) 0x02));
		assertEquals(0, services.isSAMInserted((byte) 0x02));
		assertArrayEquals(bytes(0x61, 0x10), services.sam_execute_apdu((byte) 0x02, bytes(0x80, 0xCA)));
		assertArrayEquals(bytes(0x80, 0xCA), payload(sent(0x07, 0x05).get(0)));
		assertEquals(0, services.sam_powerdown((byte) 0x02));

		// Failures: an inserted answer of 0x00 makes isSAMInserted return 4, the APDU status 0x02
		// comes back as a one-byte array, and the power-down status 0x01 is returned as it is.
		mach.answer(0x07, 0x02, 0, bytes(0x00)).answer(0x07, 0x05, 0x02).answer(0x07, 0x04, 0x01);
		assertEquals(4, services.isSAMInserted((byte) 0x02));
		assertArrayEquals(bytes(0x02), services.sam_execute_apdu((byte) 0x02, bytes(0x80, 0xCA)));
		assertEquals(0x01, services.sam_powerdown((byte) 0x02));
	}

	// 10. printer

	@Test
	public void printerJobs() throws IOException {
		connect();
		// driver() initializes the serial library anew to reach printer_init, so the services
		// connect once more before their own calls.
		assertEquals(MACHPrinter.THERMALPRINTER_STATUS_OK, driver().printer_init());
		connect();
		assertEquals(MACHPrinter.THERMALPRINTER_STATUS_OK, services.check_printer_status());

		assertEquals(0, services.print_text("Total\n12.50", (byte) 2, (byte) 1, true, (byte) 1, false, true, (byte) 3));
		// print_text sends the newline to the printer as ~, while print_file below keeps newlines
		// and ends the text with one.
		assertEquals("Total~12.50", mach.printed());
		// size, language, invert, bold, alignment, line spacing, underline
		assertArrayEquals(bytes(1, 3, 1, 1, 1, 2, 0, 0), Arrays.copyOfRange(sent(0x01, 0x03).get(0), 6, 14));

		assertEquals(0, services.print_barcode("123456", (byte) 0x06));
		// The barcode payload is only the digits' ASCII bytes; the type 0x06 is not part of it.
		assertArrayEquals("123456".getBytes(StandardCharsets.US_ASCII), payload(sent(0x01, 0x06).get(0)));

		File file = folder.newFile("receipt.txt");
		Files.write(file.toPath(), "line one\nline two".getBytes(StandardCharsets.US_ASCII));
		assertEquals(0, services.print_file(file, (byte) 2, (byte) 1, true, (byte) 1, false, true, (byte) 3));
		assertEquals("line one\nline two\n", mach.printed());
		// size, language, bold, line spacing, alignment, underline, background
		assertArrayEquals(bytes(1, 3, 1, 2, 1, 0, 1, 0), Arrays.copyOfRange(sent(0x01, 0x05).get(0), 6, 14));

		assertEquals(0, services.line_feed(3));
		// The frame's length field, bytes 4 and 5, carries the feed count 3.
		assertArrayEquals(bytes(0x03, 0x00), Arrays.copyOfRange(sent(0x01, 0x09).get(0), 4, 6));
	}

	@Test
	public void printerErrors() {
		connect();
		mach.answer(0x01, 0x03, MACHPrinter.THERMALPRINTER_NO_PAPER).answer(0x01, 0x02, MACHPrinter.THERMALPRINTER_NO_PLATEN);
		assertEquals(MACHPrinter.THERMALPRINTER_NO_PAPER,
				services.print_text("x", (byte) 0, (byte) 0, false, (byte) 0, false, false, (byte) 0));
		assertEquals(MACHPrinter.THERMALPRINTER_NO_PLATEN, services.check_printer_status());

		// A missing file returns THERMALPRINTER_FILE_EMPTY before anything is sent, as the
		// unchanged frame count shows.
		int before = mach.received().size();
		assertEquals(MACHPrinter.THERMALPRINTER_FILE_EMPTY, services.print_file(new File(folder.getRoot(), "missing.txt"),
				(byte) 0, (byte) 0, false, (byte) 0, false, false, (byte) 0));
		assertEquals(before, mach.received().size());
	}

	@Test
	public void aTextLongerThanOneFrameIsPrintedWhole() throws IOException {
		connect();
		// 4090 characters plus the eight setting bytes that lead the payload come to 4098, more
		// than one 4096-byte frame, so two frames go out. The final z shows the tail arrives.
		String text = "a".repeat(4089) + "z";
		assertEquals(0, services.print_text(text, (byte) 0, (byte) 0, false, (byte) 0, false, false, (byte) 0));
		assertEquals(text, mach.printed());
		assertEquals(2, sent(0x01, 0x03).size());

		File file = folder.newFile("long.txt");
		Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
		assertEquals(0, services.print_file(file, (byte) 0, (byte) 0, false, (byte) 0, false, false, (byte) 0));
		// print_file splits the same text the same way and adds a newline at the end.
		assertEquals(text + "\n", mach.printed());
	}

	// 11. printer images

	@Test
	public void imagesArePackedOneBitAPixelLeftmostHigh() throws IOException {
		connect();
		// row 0: pixels 0 and 9 dark; row 1: pixel 15 dark; row 2: pixel 0 dark
		byte[] png = png(16, 3, 0, 0, 9, 0, 15, 1, 0, 2);
		byte[] packed = new byte[48 * 3];
		packed[0] = (byte) 0x80;
		packed[1] = 0x40;
		packed[48 + 1] = 0x01;
		packed[96] = (byte) 0x80;

		assertEquals(0, services.print_image(png));
		assertArrayEquals(packed, payload(sent(0x01, 0x04).get(0)));
		assertEquals(0, services.test_print(png));
		assertArrayEquals(packed, payload(sent(0x01, 0x0B).get(0)));
		assertEquals(0, services.print_large_image(png));
		byte[] large = sent(0x01, 0x04).get(1); // one whole 4096-byte frame
		// 6 header bytes plus a whole 4096-byte payload make 4102. The 144 packed bytes come
		// first, padded out to fill the frame.
		assertEquals(4102, large.length);
		assertArrayEquals(bytes(0x00, 0x10), Arrays.copyOfRange(large, 4, 6));
		assertArrayEquals(packed, Arrays.copyOfRange(large, 6, 6 + packed.length));
	}

	@Test
	public void aWholeMultipleOf4096GoesOutAsWholeFrames() throws IOException {
		connect();
		byte[] png = png(384, 256); // packs to 12288 bytes
		assertEquals(0, services.test_print(png));
		// 48 bytes a row times 256 rows is 12288 = 3 × 4096, so the image fills exactly three full
		// frames, with no empty frame after them.
		assertEquals(3, sent(0x01, 0x0B).size());
		assertEquals(0, services.print_image(png));
		assertEquals(3, sent(0x01, 0x04).size());
	}

	/** Prints the image through print_image, test_print and print_large_image, each packing it itself. */
	private void assertEachPackerGives(byte[] packed, byte[] png) {
		assertEquals(0, services.print_image(png));
		assertArrayEquals(packed, payload(sent(0x01, 0x04).get(0)));
		assertEquals(0, services.test_print(png));
		assertArrayEquals(packed, payload(sent(0x01, 0x0B).get(0)));
		assertEquals(0, services.print_large_image(png));
		assertArrayEquals(packed, Arrays.copyOfRange(sent(0x01, 0x04).get(1), 6, 6 + packed.length));
	}

	@Test
	public void anImageWiderThanThePaperIsCutAtItsEdge() throws IOException {
		connect();
		byte[] png = png(500, 2, 390, 0, 499, 1); // both dark pixels lie past the 384 dots of a row
		// Nothing from dot 384 on is packed, so each packer must give two all-zero rows, 96 bytes.
		byte[] packed = new byte[48 * 2];
		assertEachPackerGives(packed, png);
	}

	@Test
	public void aPixelIsDarkByItsBrightnessWhateverItsColour() throws IOException {
		connect();
		// bright green and cyan are light; dark red and black are dark
		byte[] png = pngRow(0x00FF00, 0x00FFFF, 0x800000, 0x000000);
		byte[] packed = new byte[48];
		packed[0] = 0x30;
		assertEachPackerGives(packed, png);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as Android does: bytes that are no image give no bitmap
	public void bytesThatAreNoImageAreRefused() {
		connect();
		int before = mach.received().size();
		// Neither the empty nor the three-byte input decodes to a bitmap. Every packer returns
		// THERMALPRINTER_IMAGE_EMPTY, and no frame is sent.
		for (byte[] notAnImage : new byte[][] { new byte[0], bytes(1, 2, 3) }) {
			assertEquals(MACHPrinter.THERMALPRINTER_IMAGE_EMPTY, services.print_image(notAnImage));
			assertEquals(MACHPrinter.THERMALPRINTER_IMAGE_EMPTY, services.test_print(notAnImage));
			assertEquals(MACHPrinter.THERMALPRINTER_IMAGE_EMPTY, services.print_large_image(notAnImage));
		}
		assertEquals(before, mach.received().size());
	}
}
