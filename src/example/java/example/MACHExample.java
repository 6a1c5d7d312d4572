/*
 * Runs an app's session with the MACH peripheral, attached through MachPeripheral. Answers for the
 * battery and the card reader are queued on the peripheral before the calls that ask for them. A
 * MACHServices object is then initialized, connected, queried for the battery, asked for the card
 * track, asked to print, and released. Release comes before the peripheral is detached, the same
 * order the tests' tearDown uses.
 */
package example;

import android.content.Context;

import com.cyvovel.mach.tools.MACHServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.MachPeripheral;

/**
 * An app's use of the SDK, on Robolectric, against the MACH peripheral stand-in:
 * mvn -q test -Dtest=MACHExample
 */
@RunWith(RobolectricTestRunner.class)
public class MACHExample {

	@Test
	public void run() {
		Context context = RuntimeEnvironment.getApplication();
		new File("/storage/sdcard0").mkdirs(); // the device's storage, where the print count is kept

		MachPeripheral mach = MachPeripheral.attach();
		mach.answer(0x05, 0x01, 0, (byte) 87); // battery at 87 %
		byte[] track = "%B4111111111111111^DOE/JOHN^2712101?".getBytes(StandardCharsets.US_ASCII);
		mach.answer(0x03, 0x03, 0, track); // a swiped card

		MACHServices services = new MACHServices(context);
		services.mach_initialize(context);
		System.out.println("mach_connect     : " + services.mach_connect());
		System.out.println("get_bat_status   : " + Arrays.toString(services.get_bat_status()));
		byte[] read = services.getMSRTrackData(20);
		// The reply carries six bytes ahead of the track itself, so the track text is decoded from
		// offset 6 to the end.
		System.out.println("getMSRTrackData  : " + new String(read, 6, read.length - 6, StandardCharsets.US_ASCII));
		System.out.println("print_text       : " + services.print_text("Hello from the MACH SDK", (byte) 0, (byte) 1,
				true, (byte) 1, false, false, (byte) 0));
		// printed() gives the text as the peripheral received it, so this line shows what actually
		// reached the printer.
		System.out.println("the printer got  : " + mach.printed());
		services.mach_release(context);
		mach.detach();
	}
}
