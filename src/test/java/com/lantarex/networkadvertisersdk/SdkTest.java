/*
 * Checks the static entry points: version numbers, error names, argument checks on creation, and
 * how an advertiser behaves once destroyed.
 */
package com.lantarex.networkadvertisersdk;

import static com.lantarex.networkadvertisersdk.RecordingListener.assertFails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
	
	@Test
	public void versionIsTheStandInsNumbers() {
		assertEquals(1, VNCNetworkAdvertiserSDK.getVersionMajor());
		assertEquals(2, VNCNetworkAdvertiserSDK.getVersionMinor());
		assertEquals(3, VNCNetworkAdvertiserSDK.getVersionPatch());
		assertEquals(4, VNCNetworkAdvertiserSDK.getVersionBuild());
	}
	
	@Test
	public void errorNamesAreTheConstantNames() {
		// Error names are the names of the exception constants, and 20 has no name, so the lookup
		// returns null.
		assertEquals("INVALID_PARAMETER", VNCNetworkAdvertiserSDK.getErrorName(VNCNetworkAdvertiserException.INVALID_PARAMETER));
		assertEquals("FAILED", VNCNetworkAdvertiserSDK.getErrorName(VNCNetworkAdvertiserException.FAILED));
		assertNull(VNCNetworkAdvertiserSDK.getErrorName(20));
	}
	
	@Test
	public void createNeedsContextAndListener()
	throws Exception {
		VNCNetworkAdvertiser advertiser = VNCNetworkAdvertiserSDK.advertiserCreate(RuntimeEnvironment.getApplication(), new RecordingListener());
		// The native instance answers with its defaults
		assertEquals("1800", advertiser.getParameter(VNCNetworkAdvertiserParameter.SSDP_ADVERTISEMENT_EXPIRY_DURATION));
		advertiser.destroy();
		
		// A null context or a null listener is refused with INVALID_PARAMETER.
		assertFails(VNCNetworkAdvertiserException.INVALID_PARAMETER, () -> VNCNetworkAdvertiserSDK.advertiserCreate(null, new RecordingListener()));
		assertFails(VNCNetworkAdvertiserException.INVALID_PARAMETER, () -> VNCNetworkAdvertiserSDK.advertiserCreate(RuntimeEnvironment.getApplication(), null));
	}
	
	@Test
	public void destroyedAdvertiserFailsOrIgnoresCalls()
	throws Exception {
		RecordingListener events = new RecordingListener();
		VNCNetworkAdvertiser advertiser = VNCNetworkAdvertiserSDK.advertiserCreate(RuntimeEnvironment.getApplication(), events);
		// Registering first means that a live advertiser would report an interfaceUnregistered
		// event when unregisterInterface is called later.
		advertiser.registerInterface("lo", 0);
		advertiser.destroy();
		
		// After destroy, setParameter fails with FAILED, while stop and unregisterInterface return
		// quietly and report no unregistered event.
		assertFails(VNCNetworkAdvertiserException.FAILED, () -> advertiser.setParameter(VNCNetworkAdvertiserParameter.LOG, "1"));
		advertiser.stop();
		advertiser.unregisterInterface("lo");
		assertFalse(events.has("unregistered"));
	}
}
