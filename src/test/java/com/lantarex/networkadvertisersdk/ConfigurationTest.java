/*
 * Checks configuration calls on an advertiser that never gets a successful start: licences,
 * parameters, properties, interface registration, icon lifetime, and the order in which start
 * checks its preconditions. Each failure is matched on its error code through assertFails, and
 * later asserts confirm that a refused call left earlier state unchanged.
 */
package com.lantarex.networkadvertisersdk;

import static com.lantarex.networkadvertisersdk.RecordingListener.assertFails;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
	
	private static final VNCNetworkAdvertiserIconDetails PNG = new VNCNetworkAdvertiserIconDetails("image/png", 32, 32, 24);
	private static final VNCNetworkAdvertiserServerDetails SERVER = new VNCNetworkAdvertiserServerDetails("VNC Server", "6.1", "Lantarex");
	
	private final RecordingListener events = new RecordingListener();
	private VNCNetworkAdvertiser advertiser;
	
	@Before
	public void create()
	throws Exception {
		advertiser = VNCNetworkAdvertiserSDK.advertiserCreate(RuntimeEnvironment.getApplication(), events);
	}
	
	@After
	public void destroy() {
		advertiser.destroy();
	}
	
	@Test
	public void everyLicenceIsRefused() {
		// Both the string form and the stream form are refused, and the stream form holds
		// non-ASCII UTF-8 bytes.
		assertFails(VNCNetworkAdvertiserException.LICENSE_NOT_VALID, () -> advertiser.addLicense("licence"));
		assertFails(VNCNetworkAdvertiserException.LICENSE_NOT_VALID,
				() -> advertiser.addLicense(new ByteArrayInputStream("licence \u00e9".getBytes(StandardCharsets.UTF_8))));
	}
	
	@Test
	public void parametersStartAtTheirDefaultsAndKeepWholeNumbers()
	throws Exception {
		assertEquals(VNCNetworkAdvertiserParameter.DEFAULT_VALUE_LOG, advertiser.getParameter(VNCNetworkAdvertiserParameter.LOG));
		assertEquals(VNCNetworkAdvertiserParameter.DEFAULT_VALUE_SSDP_ADVERTISEMENT_EXPIRY_DURATION,
				advertiser.getParameter(VNCNetworkAdvertiserParameter.SSDP_ADVERTISEMENT_EXPIRY_DURATION));
		assertEquals(VNCNetworkAdvertiserParameter.DEFAULT_VALUE_SSDP_ADVERTISEMENT_INTERVAL,
				advertiser.getParameter(VNCNetworkAdvertiserParameter.SSDP_ADVERTISEMENT_INTERVAL));
		
		advertiser.setParameter(VNCNetworkAdvertiserParameter.SSDP_ADVERTISEMENT_INTERVAL, "30");
		// A parameter set as "log" is read back as "LOG", so the test expects parameter names to
		// match regardless of case.
		advertiser.setParameter("log", "2");
		assertEquals("30", advertiser.getParameter(VNCNetworkAdvertiserParameter.SSDP_ADVERTISEMENT_INTERVAL));
		assertEquals("2", advertiser.getParameter("LOG"));
		// LOG accepts an empty value and returns it, while the expiry duration refuses an empty
		// value below.
		advertiser.setParameter(VNCNetworkAdvertiserParameter.LOG, "");
		assertEquals("", advertiser.getParameter(VNCNetworkAdvertiserParameter.LOG));
		
		// A negative number, an empty value, a non-number and an unknown name are each refused
		// with INVALID_PARAMETER.
		assertFails(VNCNetworkAdvertiserException.INVALID_PARAMETER, () -> advertiser.setParameter(VNCNetworkAdvertiserParameter.SSDP_ADVERTISEMENT_INTERVAL, "-5"));
		assertFails(VNCNetworkAdvertiserException.INVALID_PARAMETER, () -> advertiser.setParameter(VNCNetworkAdvertiserParameter.SSDP_ADVERTISEMENT_EXPIRY_DURATION, ""));
		assertFails(VNCNetworkAdvertiserException.INVALID_PARAMETER, () -> advertiser.setParameter(VNCNetworkAdvertiserParameter.LOG, "high"));
		assertFails(VNCNetworkAdvertiserException.INVALID_PARAMETER, () -> advertiser.setParameter("Colour", "1"));
		assertFails(VNCNetworkAdvertiserException.INVALID_PARAMETER, () -> advertiser.getParameter("Colour"));
		// The refused sets left the earlier value of 30 in place.
		assertEquals("30", advertiser.getParameter(VNCNetworkAdvertiserParameter.SSDP_ADVERTISEMENT_INTERVAL));
	}
	
	@Test
	public void onlyTheRunningPropertyIsKnown()
	throws Exception {
		assertEquals(0, advertiser.getProperty(VNCNetworkAdvertiserProperty.IS_RUNNING));
		// Property 1 is unknown, and IS_RUNNING can only be read as a number, not as a string.
		assertFails(VNCNetworkAdvertiserException.INVALID_PARAMETER, () -> advertiser.getProperty(1));
		assertFails(VNCNetworkAdvertiserException.INVALID_PARAMETER, () -> advertiser.getPropertyString(VNCNetworkAdvertiserProperty.IS_RUNNING));
	}
	
	@Test
	public void interfacesAreRegisteredOnceByName()
	throws Exception {
		advertiser.registerInterface("lo", 0);
		// An empty name and port 65536, one past the largest TCP port, are refused, as are a
		// second registration of "lo" and a name with no matching network interface.
		assertFails(VNCNetworkAdvertiserException.INVALID_PARAMETER, () -> advertiser.registerInterface("", 0));
		assertFails(VNCNetworkAdvertiserException.INVALID_PARAMETER, () -> advertiser.registerInterface("lo", 65536));
		assertFails(VNCNetworkAdvertiserException.ALREADY_EXISTS, () -> advertiser.registerInterface("lo", 0));
		assertFails(VNCNetworkAdvertiserException.NOT_FOUND, () -> advertiser.registerInterface("nosuch0", 0));
		
		advertiser.unregisterInterface("lo");
		// Unregistering reports the interface's address and frees the name so it can be registered
		// again.
		assertEquals("unregistered 127.0.0.1", events.await("unregistered"));
		advertiser.registerInterface("lo", 0);
	}
	
	@Test
	public void iconsInTheServerDetailsCannotBeReleased()
	throws Exception {
		// Any content bytes are accepted, but an empty mime type is refused.
		VNCNetworkAdvertiserIcon icon = advertiser.iconCreate(PNG, new byte[] { 1, 2, 3 });
		assertFails(VNCNetworkAdvertiserException.INVALID_PARAMETER,
				() -> advertiser.iconCreate(new VNCNetworkAdvertiserIconDetails("", 32, 32, 24), new byte[] { 1 }));
		
		advertiser.setGlobalServerDetails(SERVER, new VNCNetworkAdvertiserIcon[] { icon });
		// An icon cannot be released while server details refer to it; passing null icons drops
		// that reference.
		assertFails(VNCNetworkAdvertiserException.RESOURCE_IN_USE, () -> advertiser.iconRelease(icon));
		advertiser.setGlobalServerDetails(SERVER, null);
		advertiser.iconRelease(icon);
		// After release the icon is unknown, so both a second release and reusing it in server
		// details give NOT_FOUND.
		assertFails(VNCNetworkAdvertiserException.NOT_FOUND, () -> advertiser.iconRelease(icon));
		assertFails(VNCNetworkAdvertiserException.NOT_FOUND, () -> advertiser.setGlobalServerDetails(SERVER, new VNCNetworkAdvertiserIcon[] { icon }));
	}
	
	@Test
	public void startNeedsDetailsIdentityAndServerDetails()
	throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		
		// start checks device details, then identity, then server details; each step supplies one
		// more, so the refusal moves to the next missing item.
		assertFails(VNCNetworkAdvertiserException.NO_DEVICE_DETAILS, advertiser::start);
		assertFails(VNCNetworkAdvertiserException.INVALID_PARAMETER,
				() -> advertiser.setDeviceDetails(null, "Lantarex", "Model", "Description", "M1", UUID.randomUUID(), "P1"));
		advertiser.setDeviceDetails("Display", "Lantarex", "Model", "Description", "M1", UUID.randomUUID(), "P1");
		assertFails(VNCNetworkAdvertiserException.NO_DEVICE_IDENTITY, advertiser::start);
		advertiser.setDeviceIdentity(new VNCNetworkAdvertiserDeviceIdentity("android-id", "imei", "02:00:00:00:00:01"));
		assertFails(VNCNetworkAdvertiserException.NO_GLOBAL_SERVER_DETAILS, advertiser::start);
		// None of the refused starts left a Wi-Fi lock held.
		assertEquals(0, shadowOf(wifi).getActiveLockCount());
	}
}
