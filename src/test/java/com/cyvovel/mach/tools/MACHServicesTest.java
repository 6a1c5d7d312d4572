package com.cyvovel.mach.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MachPeripheral;

/** The MACH peripheral jobs, through MACHServices, the driver and the adapter, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MACHServicesTest {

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
		if (MachPeripheral.attached() != null)
			MachPeripheral.attached().detach();
	}

	@Test
	public void connectIsActiveWithTheAdapterAndFailsWithNone() {
		assertEquals(MACHServices.MACH_ACTIVE, services.mach_connect());
		assertTrue(services.isMachActive());
		assertEquals(0x05, mach.received().get(0)[2]); // the driver's reconnect request

		services.mach_release(context);
		mach.detach();
		MACHServices other = new MACHServices(context);
		other.mach_initialize(context);
		assertEquals(MACHServices.MACH_CONNECTION_FAILURE, other.mach_connect());
	}
}
