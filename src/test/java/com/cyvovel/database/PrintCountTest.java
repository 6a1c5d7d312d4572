/*
 * Checks that MACHServices counts accepted print jobs in a database kept under /storage/sdcard0,
 * and that printing does not depend on that storage being there. Each test starts with the
 * directory present, no database files, an attached peripheral and connected services. tearDown
 * undoes all of that. It removes the database files before the directories, because File.delete
 * removes only empty directories.
 */
package com.cyvovel.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.cyvovel.mach.MACHPrinter;
import com.cyvovel.mach.tools.MACHServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.MachPeripheral;

/** The print count, kept on the device's storage, /storage/sdcard0, as the device has it. */
@RunWith(RobolectricTestRunner.class)
public class PrintCountTest {

	private static final File STORAGE = new File("/storage");
	private static final File SDCARD = new File(STORAGE, "sdcard0");

	private final Context context = RuntimeEnvironment.getApplication();
	private MachPeripheral mach;
	private MACHServices services;

	@Before
	public void setUp() {
		SDCARD.mkdirs();
		deleteDatabase();
		mach = MachPeripheral.attach();
		services = new MACHServices(context);
		services.mach_initialize(context);
		assertEquals(MACHServices.MACH_ACTIVE, services.mach_connect());
	}

	@After
	public void tearDown() {
		services.mach_release(context);
		mach.detach();
		deleteDatabase();
		SDCARD.delete();
		STORAGE.delete();
	}

	/**
	 * Removes every file whose name starts with the database name, not just the exact name.
	 * listFiles gives null when the directory is missing, as it is after the storage test, hence
	 * the null check.
	 */
	private static void deleteDatabase() {
		File[] files = SDCARD.listFiles((dir, name) -> name.startsWith(MACHDBHelper.DATABASE_NAME));
		if (files != null)
			for (File f : files)
				f.delete();
	}

	private byte printText() {
		return services.print_text("receipt", (byte) 0, (byte) 0, false, (byte) 0, false, false, (byte) 0);
	}

	@Test
	public void eachAcceptedPrintIsCounted() {
		assertEquals(0, printText());
		assertEquals(0, services.print_barcode("4006381333931", (byte) 0x06));
		assertEquals(2, services.getNoOfPrints());

		// A refused job: the no-paper status is passed back to the caller, and the count stays at
		// 2, so only accepted prints are counted.
		mach.answer(0x01, 0x03, MACHPrinter.THERMALPRINTER_NO_PAPER);
		assertEquals(MACHPrinter.THERMALPRINTER_NO_PAPER, printText());
		assertEquals(2, services.getNoOfPrints());
	}

	@Test
	public void withoutTheDeviceStorageAPrintStillSucceeds() {
		// The directories go innermost first, since each must be empty to be deleted. The print
		// still returns 0, and only the count reads as IMPROPER_PRINTER_COUNT_VALUE.
		SDCARD.delete();
		STORAGE.delete();
		assertFalse(STORAGE.exists());
		assertEquals(0, printText());
		assertEquals(MACHServices.IMPROPER_PRINTER_COUNT_VALUE, services.getNoOfPrints());
	}
}
