package com.drarano.dsmmedia.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.drarano.dsmmedia.service.CyberService;

import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.xml.DeviceData;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Discovery, control and events of a MediaRenderer that the test publishes on loopback with the
 * served UPnP library, seen through CyberService and its CyberCtrlPoint. Needs SSDP multicast on
 * loopback (the private network namespace of .ci/run).
 */
@RunWith(RobolectricTestRunner.class)
public class CyberCtrlPointTest {

	private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
	/**
	 * NAME is replaced by publish with the friendly name, and uuid:0 is overwritten by setUDN. The
	 * control and event URLs are paths on the device's own HTTP server.
	 */
	private static final String DESCRIPTION = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
			+ "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
			+ "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>NAME</friendlyName>"
			+ "<UDN>uuid:0</UDN><serviceList><service><serviceType>" + AVT + "</serviceType>"
			+ "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId><SCPDURL>/avt.xml</SCPDURL>"
			+ "<controlURL>/avt/control</controlURL><eventSubURL>/avt/event</eventSubURL></service></serviceList>"
			+ "</device></root>";
	/**
	 * One SCPD argument: the first %s is its name, the second its direction (in or out), and every
	 * argument refers to A_ARG_TYPE_String.
	 */
	private static final String ARG = "<argument><name>%s</name><direction>%s</direction>"
			+ "<relatedStateVariable>A_ARG_TYPE_String</relatedStateVariable></argument>";
	/**
	 * GetTransportInfo has the single out-argument that the action test reads back. LastChange has
	 * sendEvents="yes", so setting it notifies subscribers, which the event test depends on.
	 */
	private static final String SCPD = "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
			+ "<specVersion><major>1</major><minor>0</minor></specVersion><actionList>"
			+ "<action><name>SetAVTransportURI</name><argumentList>" + String.format(ARG, "InstanceID", "in")
			+ String.format(ARG, "CurrentURI", "in") + "</argumentList></action>"
			+ "<action><name>GetTransportInfo</name><argumentList>" + String.format(ARG, "InstanceID", "in")
			+ String.format(ARG, "CurrentTransportState", "out") + "</argumentList></action></actionList>"
			+ "<serviceStateTable><stateVariable sendEvents=\"yes\"><name>LastChange</name><dataType>string</dataType></stateVariable>"
			+ "<stateVariable sendEvents=\"no\"><name>A_ARG_TYPE_String</name><dataType>string</dataType></stateVariable>"
			+ "</serviceStateTable></scpd>";

	private ServiceController<CyberService> mController;
	private CyberService.myBinderClass mBinder;
	/**
	 * Every device that publish started, stopped in tearDown.
	 */
	private final List<Device> mDevices = new ArrayList<Device>();

	@Before
	public void setUp() {
		// Binds the UPnP library to loopback before any service or device is built in the test.
		HostInterface.setInterface("127.0.0.1");
		mController = Robolectric.buildService(CyberService.class);
		// onBind is called without create(), so the binder exists before the control point starts;
		// each test decides when to call startService.
		mBinder = (CyberService.myBinderClass) mController.get().onBind(null);
	}

	@After
	public void tearDown() {
		// The service is destroyed first, then every published device is stopped.
		mController.get().onDestroy();
		for (Device dev : mDevices)
			dev.stop();
	}

	@Test
	public void findsAPublishedRendererButNotABlacklistedOne() throws Exception {
		// The blacklist entry is added before the service is created and before either device is
		// published.
		String blacklisted = newUdn();
		mController.get().getUpnpBlacklist().add(blacklisted);
		startService();
		publish("Blacklisted", blacklisted, 1800);
		String udn = newUdn();
		publish("Renderer", udn, 1800);

		// Waiting for the second renderer also gives the earlier, blacklisted one time to be seen.
		MediaObject item = waitForRenderer(udn, true);
		assertEquals("Renderer", item.getTitle());
		assertTrue(item.getDevice() instanceof CyberRenderer);
		// the device map is shared by every CyberService in the process, so the blacklist is
		// checked on this service's own control point
		CyberCtrlPoint ctrlPoint = (CyberCtrlPoint) mController.get().mCtrlPoint;
		// Collects the UDNs of the devices that this service's control point kept.
		List<String> kept = new ArrayList<String>();
		for (int i = 0; i < ctrlPoint.getDeviceList().size(); i++)
			kept.add(ctrlPoint.getDeviceList().getDevice(i).getUDN());
		assertTrue(kept.contains(udn));
		assertFalse(kept.contains(blacklisted));
	}

	@Test
	public void rendererThatStopsAnsweringIsRemoved() throws Exception {
		startService();
		String udn = newUdn();
		// CyberCtrlPoint asks 120 s before the lease runs out, here at once and then every second
		Device dev = publish("Leaving", udn, 121);
		waitForRenderer(udn, true);
		// After 2.5 s, about two checks of the renderer have passed; it must still be listed.
		Thread.sleep(2500);
		assertNotNull(listed(udn));

		// Stops and closes only the device's HTTP servers, so it no longer answers requests; the
		// service must then drop it within the roughly 10 s that waitForRenderer allows.
		DeviceData data = (DeviceData) dev.getDeviceNode().getUserData();
		data.getHTTPServerList().stop();
		data.getHTTPServerList().close();
		waitForRenderer(udn, false);
	}

	@Test
	public void actionOnRendererReturnsItsOutArguments() throws Exception {
		startService();
		String udn = newUdn();
		publish("Renderer", udn, 1800);
		CyberRenderer renderer = (CyberRenderer) waitForRenderer(udn, true).getDevice();

		// STOPPED is the value that publish's action listener puts into CurrentTransportState for
		// GetTransportInfo.
		assertEquals("STOPPED", renderer.getCyberRemoteStatus());
	}

	@Test
	public void eventFromSubscribedRendererReachesService() throws Exception {
		startService();
		String udn = newUdn();
		Device dev = publish("Renderer", udn, 1800);
		CyberRenderer renderer = (CyberRenderer) waitForRenderer(udn, true).getDevice();
		// subscribe must leave exactly one subscriber on the device's AVTransport service before
		// the event is sent.
		renderer.subscribe();
		assertEquals(1, dev.getService(AVT).getSubscriberList().size());

		// Setting LastChange on the device sends instance 0's TransportState PLAYING to the
		// subscriber.
		dev.getStateVariable("LastChange").setValue("<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\">"
				+ "<InstanceID val=\"0\"><TransportState val=\"PLAYING\"/></InstanceID></Event>");
		// Polls up to 50 times, 100 ms apart (about 5 s), for the service's copy of the renderer
		// to hold PLAYING.
		for (int i = 0; i < 50 && !"PLAYING".equals(stateOf(udn, "TransportState")); i++)
			Thread.sleep(100);
		assertEquals("PLAYING", stateOf(udn, "TransportState"));
	}

	/**
	 * create() runs onCreate, but mCtrlPoint is set later, so it is polled up to 100 times, 100 ms
	 * apart (about 10 s), before the assertion.
	 */
	private void startService() throws InterruptedException {
		CyberService service = mController.create().get();
		for (int i = 0; i < 100 && service.mCtrlPoint == null; i++)
			Thread.sleep(100);
		assertNotNull(service.mCtrlPoint);
	}

	private static String newUdn() {
		return "uuid:" + UUID.randomUUID();
	}

	/**
	 * lease is the advertised lease time in seconds. The action listener returns true for every
	 * action and fills an out-argument only for GetTransportInfo. start() must succeed, and the
	 * device is recorded for tearDown.
	 */
	private Device publish(String name, String udn, int lease) throws Exception {
		Device dev = new Device();
		dev.loadDescription(DESCRIPTION.replace("NAME", name));
		dev.getService(AVT).loadSCPD(SCPD);
		dev.setUDN(udn);
		dev.setLeaseTime(lease);
		dev.setActionListener(action -> {
			if (action.getName().equals("GetTransportInfo"))
				action.getArgument("CurrentTransportState").setValue("STOPPED");
			return true;
		});
		assertTrue(dev.start());
		mDevices.add(dev);
		return dev;
	}

	/**
	 * Linear search of the binder's renderer list by UDN; returns null when the renderer is
	 * absent.
	 */
	private MediaObject listed(String udn) {
		for (MediaObject item : mBinder.getRedndererList()) {
			if (item.getDevice().getUDN().equals(udn))
				return item;
		}
		return null;
	}

	/**
	 * Throws NullPointerException when the renderer is not listed, so callers wait for it first.
	 */
	private String stateOf(String udn, String var) {
		return ((CyberDevice) listed(udn).getDevice()).getStateValue(var);
	}

	/**
	 * Polls up to 100 times, 100 ms apart, until presence matches, then asserts it. The result is
	 * the item, or null when present is false.
	 */
	private MediaObject waitForRenderer(String udn, boolean present) throws InterruptedException {
		for (int i = 0; i < 100 && (listed(udn) != null) != present; i++)
			Thread.sleep(100);
		MediaObject item = listed(udn);
		assertEquals(present, item != null);
		return item;
	}
}
