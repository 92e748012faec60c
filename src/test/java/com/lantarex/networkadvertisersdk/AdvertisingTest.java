/*
 * Drives a fully configured advertiser over loopback and checks what it sends. createWithDetails
 * gives each test details, identity, server details and one icon. startOnLoopback then starts it
 * on "lo" and reads the chosen port from the listener's "listening" event. Tests act as clients:
 * get sends a plain HTTP request, and receive picks SSDP NOTIFY datagrams for that port off the
 * multicast group. Robolectric's WifiManager shadow counts held locks, so tests can check that
 * running holds one lock and that each way of ending a run releases it.
 */
package com.lantarex.networkadvertisersdk;

import static com.lantarex.networkadvertisersdk.RecordingListener.assertFails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Runs on the interface "lo" only: no announcement leaves the machine. */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingTest {
	
	/**
	 * A fixed UDN lets the tests match the USN header and the <UDN> element as exact text.
	 */
	private static final UUID UDN = UUID.fromString("5f0b7e3c-6f5e-4c3a-9a43-1d2f8f7a0c11");
	/**
	 * get decodes responses as ISO-8859-1, which maps each byte to one char, so the icon body can
	 * be compared with these bytes converted the same way.
	 */
	private static final byte[] ICON = { (byte) 0x89, 'P', 'N', 'G', 0, 7 };
	
	/**
	 * JUnit makes a new test instance per test, so recorded events never carry over between tests.
	 */
	private final RecordingListener events = new RecordingListener();
	private VNCNetworkAdvertiser advertiser;
	
	@Before
	public void createWithDetails()
	throws Exception {
		advertiser = VNCNetworkAdvertiserSDK.advertiserCreate(RuntimeEnvironment.getApplication(), events);
		// The listener needs the advertiser to answer command string requests from inside its
		// callback.
		events.advertiser = advertiser;
		// The friendly name holds &, < and > so the description test can check that they are
		// escaped in the XML.
		advertiser.setDeviceDetails("Car & Co <display>", "Lantarex", "Head unit", "A head unit", "HU-1", UDN, "P-7");
		advertiser.setDeviceIdentity(new VNCNetworkAdvertiserDeviceIdentity("android-id", "imei-1", "02:00:00:00:00:01"));
		VNCNetworkAdvertiserIcon icon = advertiser.iconCreate(new VNCNetworkAdvertiserIconDetails("image/png", 32, 48, 24), ICON);
		advertiser.setGlobalServerDetails(new VNCNetworkAdvertiserServerDetails("VNC Server", "6.1", "Lantarex"),
				new VNCNetworkAdvertiserIcon[] { icon });
	}
	
	@After
	public void destroy() {
		advertiser.destroy();
	}
	
	private static int heldLocks() {
		return shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).getActiveLockCount();
	}
	
	private int port()
	throws InterruptedException {
		String listening = events.await("listening 127.0.0.1 ");
		return Integer.parseInt(listening.substring(listening.lastIndexOf(' ') + 1));
	}
	
	private int startOnLoopback()
	throws Exception {
		// Port 0 leaves the choice of port to the advertiser, and the real port arrives in the
		// "listening" event.
		advertiser.registerInterface("lo", 0);
		advertiser.start();
		events.await("threadStarted");
		return port();
	}
	
	// One HTTP request, and the whole response as ISO-8859-1 text
	private static String get(int port, String path)
	throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			// readAllBytes returns only when the server closes the connection, so the whole
			// response comes back as one string.
			socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}
	
	private static MulticastSocket joinSsdp()
	throws IOException {
		// The 5 second timeout makes receive throw SocketTimeoutException instead of hanging when
		// an expected NOTIFY never arrives.
		MulticastSocket ssdp = new MulticastSocket(1900);
		ssdp.joinGroup(new InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByName("lo"));
		ssdp.setSoTimeout(5000);
		return ssdp;
	}
	
	// The next NOTIFY of this kind that names the port
	private static String receive(MulticastSocket ssdp, int port, String nts)
	throws IOException {
		// DatagramPacket truncates a datagram longer than 2048 bytes to fit the buffer.
		byte[] buffer = new byte[2048];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			ssdp.receive(packet);
			String text = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
			// Other NOTIFYs on the group, such as other ports, other NTS values or other devices,
			// are skipped and the loop reads on.
			if (text.contains("LOCATION: http://127.0.0.1:" + port + "/\r\n") && text.contains("NTS: " + nts + "\r\n")) {
				return text;
			}
		}
	}
	
	@Test
	public void startListensAndStopEnds()
	throws Exception {
		int port = startOnLoopback();
		assertEquals(1, advertiser.getProperty(VNCNetworkAdvertiserProperty.IS_RUNNING));
		assertEquals(1, heldLocks());
		// The test expects start and setParameter to be refused with ILLEGAL_WHILE_RUNNING while
		// the run is live.
		assertFails(VNCNetworkAdvertiserException.ILLEGAL_WHILE_RUNNING, advertiser::start);
		assertFails(VNCNetworkAdvertiserException.ILLEGAL_WHILE_RUNNING, () -> advertiser.setParameter(VNCNetworkAdvertiserParameter.LOG, "1"));
		
		advertiser.stop();
		// A stop is reported through the listener's error callback with the code STOPPED.
		assertEquals("error " + VNCNetworkAdvertiserException.STOPPED, events.await("error"));
		assertEquals(0, advertiser.getProperty(VNCNetworkAdvertiserProperty.IS_RUNNING));
		assertEquals(0, heldLocks());
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
	}
	
	@Test
	public void announcesAliveAgainAndByebye()
	throws Exception {
		try (MulticastSocket ssdp = joinSsdp()) {
			// An expiry of 120 must appear as max-age=120, and a 1 second interval lets the second
			// alive arrive well inside receive's 5 second timeout.
			advertiser.setParameter(VNCNetworkAdvertiserParameter.SSDP_ADVERTISEMENT_EXPIRY_DURATION, "120");
			advertiser.setParameter(VNCNetworkAdvertiserParameter.SSDP_ADVERTISEMENT_INTERVAL, "1");
			int port = startOnLoopback();
			String alive = receive(ssdp, port, "ssdp:alive");
			assertTrue(alive, alive.startsWith("NOTIFY * HTTP/1.1\r\n"));
			assertTrue(alive, alive.contains("CACHE-CONTROL: max-age=120\r\n"));
			assertTrue(alive, alive.contains("USN: uuid:" + UDN + "::upnp:rootdevice\r\n"));
			assertTrue(alive, alive.contains("SERVER: Android/"));
			// A second alive shows that announcements repeat and are not only sent at start.
			receive(ssdp, port, "ssdp:alive");
			
			advertiser.stop();
			receive(ssdp, port, "ssdp:byebye");
		}
	}
	
	@Test
	public void servesTheDeviceDescriptionAndIcons()
	throws Exception {
		int port = startOnLoopback();
		String description = get(port, "/");
		assertTrue(description, description.startsWith("HTTP/1.1 200 OK\r\n"));
		// The expected text has & as &amp; and < > as &lt; &gt;, with the fields in this fixed
		// order.
		assertTrue(description, description.contains("<friendlyName>Car &amp; Co &lt;display&gt;</friendlyName><manufacturer>Lantarex</manufacturer>"
				+ "<modelName>Head unit</modelName><modelDescription>A head unit</modelDescription><modelNumber>HU-1</modelNumber>"
				+ "<UDN>uuid:" + UDN + "</UDN><productCode>P-7</productCode><deviceId>android-id</deviceId><imei>imei-1</imei>"
				+ "<wifiMac>02:00:00:00:00:01</wifiMac><platform>Android</platform>"));
		// The icon's URL is its index in the array passed to setGlobalServerDetails, here /icon/0.
		assertTrue(description, description.contains("<server><name>VNC Server</name><version>6.1</version><manufacturer>Lantarex</manufacturer></server>"
				+ "<iconList><icon><mimetype>image/png</mimetype><width>32</width><height>48</height><depth>24</depth><url>/icon/0</url></icon></iconList>"));
		
		String icon = get(port, "/icon/0");
		assertTrue(icon, icon.contains("Content-Type: image/png\r\n"));
		assertTrue(icon, icon.endsWith("\r\n\r\n" + new String(ICON, StandardCharsets.ISO_8859_1)));
		// Only one icon was given, so index 1 and any other path get 404.
		assertTrue(get(port, "/icon/1").startsWith("HTTP/1.1 404"));
		assertTrue(get(port, "/other").startsWith("HTTP/1.1 404"));
	}
	
	@Test
	public void answersTheCommandStringRequest()
	throws Exception {
		// With no request outstanding, a result is refused with NO_OUTSTANDING_REQUEST.
		assertFails(VNCNetworkAdvertiserException.NO_OUTSTANDING_REQUEST, () -> advertiser.globalServerCommandStringResult(null, "early"));
		int port = startOnLoopback();
		
		// With answerResult set, the listener answers from inside the request callback, before get
		// receives the response.
		events.answerResult = "vnccmd:connect";
		String answered = get(port, "/command?viewer-1");
		assertEquals("request viewer-1", events.await("request"));
		assertTrue(answered, answered.startsWith("HTTP/1.1 200 OK\r\n"));
		assertTrue(answered, answered.endsWith("\r\n\r\nvnccmd:connect"));
		
		// answerResult is still set, so the listener answers again, now with an error; the test
		// expects a 500 with the error text as its body.
		events.answerError = "no session";
		String failed = get(port, "/command?viewer-2");
		assertTrue(failed, failed.startsWith("HTTP/1.1 500 "));
		assertTrue(failed, failed.endsWith("\r\n\r\nno session"));
	}
	
	@Test
	public void interfaceRegisteredWhileRunningIsUsedAtOnce()
	throws Exception {
		try (MulticastSocket ssdp = joinSsdp()) {
			// The run starts with no interface registered, and registering "lo" afterwards must
			// bind it at once.
			advertiser.start();
			events.await("threadStarted");
			advertiser.registerInterface("lo", 0);
			int port = port();
			receive(ssdp, port, "ssdp:alive");
			
			advertiser.unregisterInterface("lo");
			// Unregistering while running is expected to report the address, send byebye and close
			// the port.
			assertEquals("unregistered 127.0.0.1", events.await("unregistered"));
			receive(ssdp, port, "ssdp:byebye");
			assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
		}
	}
	
	@Test
	public void portInUseEndsTheRun()
	throws Exception {
		try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			advertiser.registerInterface("lo", taken.getLocalPort());
			advertiser.start();
			// Reported only when the multicast lock was released without under-locking
			assertEquals("error " + VNCNetworkAdvertiserException.PORT_IN_USE, events.await("error"));
			assertEquals(0, heldLocks());
			assertEquals(0, advertiser.getProperty(VNCNetworkAdvertiserProperty.IS_RUNNING));
		}
	}
	
	@Test
	public void logsOnlyWithLogSet()
	throws Exception {
		get(startOnLoopback(), "/");
		// The first run uses the default LOG value, under which no log events are expected.
		advertiser.stop();
		assertFalse(events.has("log"));
		
		// LOG 3 should let through messages of levels 1 to 3, which the awaits below match by
		// category, level and text.
		advertiser.setParameter(VNCNetworkAdvertiserParameter.LOG, "3");
		advertiser.start();
		get(port(), "/");
		advertiser.stop();
		// Events stay recorded after stop, and each await searches the whole list, so these checks
		// can run after the run has ended.
		events.await("log advertiser 1 started");
		events.await("log ssdp 2 listening on 127.0.0.1:");
		events.await("log http 3 GET /");
		events.await("log advertiser 1 stopped");
	}
	
	@Test
	public void destroyWhileRunningStopsFirst()
	throws Exception {
		startOnLoopback();
		advertiser.destroy();
		assertEquals("error " + VNCNetworkAdvertiserException.STOPPED, events.await("error"));
		// The one STOPPED event was taken by await, so any further error event would mean destroy
		// reported twice.
		assertFalse(events.has("error"));
		assertEquals(0, heldLocks());
	}
}
