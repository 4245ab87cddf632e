/*
 * Stand-in for the UPnP library that the app imports as com.drarano.dsmmedia.cybergarage.* (a
 * modified CyberLink for Java): a UPnP control point. org.cybergarage.upnp.ControlPoint of
 * upnp-stack 1.8.0 does the work (SSDP search and notify, description fetch, the device list,
 * GENA subscriptions, renewal and the event server); this adds a UDN blacklist, alive polling of
 * devices whose lease is running out, subscription retries, and a start() that does not search.
 */
package com.drarano.dsmmedia.cybergarage.upnp;

import com.drarano.dsmmedia.cybergarage.http.HTTPRequest;
import com.drarano.dsmmedia.cybergarage.upnp.device.DeviceChangeListener;
import com.drarano.dsmmedia.cybergarage.upnp.event.EventListener;

import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.device.USN;
import org.cybergarage.upnp.event.SubscriptionResponse;
import org.cybergarage.upnp.ssdp.SSDP;
import org.cybergarage.upnp.ssdp.SSDPPacket;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ControlPoint
{
	private static final long POLL_TICK = 1000;

	private final Engine mEngine;
	private final Set<String> mUdnBlacklist = Collections.synchronizedSet(new HashSet<String>());
	private volatile int mPreExpiredTime = 0;
	private volatile boolean mAlivePolling = false;
	private volatile int mSubscriptionRetries = 0;
	private volatile Thread mPoller = null;

	/**
	 * SSDP search responses arrive on ssdpPort, GENA events on httpPort.
	 */
	public ControlPoint(int ssdpPort, int httpPort) {
		UPnP.prepare();
		mEngine = new Engine(ssdpPort, httpPort);
	}

	/**
	 * The device with this UDN is from now on neither reported nor kept.
	 */
	public void addToUdnBlacklist(String udn) {
		mUdnBlacklist.add(udn);
	}

	public void setNMPRMode(boolean on) {
		mEngine.setNMPRMode(on);
	}

	public void addDeviceChangeListener(final DeviceChangeListener listener) {
		mEngine.addDeviceChangeListener(new org.cybergarage.upnp.device.DeviceChangeListener() {
			public void deviceAdded(org.cybergarage.upnp.Device dev) {
				listener.deviceAdded(new Device(dev));
			}

			public void deviceRemoved(org.cybergarage.upnp.Device dev) {
				listener.deviceRemoved(new Device(dev));
			}
		});
	}

	public void addEventListener(EventListener listener) {
		mEngine.addEventListener(listener);
	}

	/**
	 * Seconds between checks for devices whose lease has run out.
	 */
	public void setExpiredDeviceMonitoringInterval(long interval) {
		mEngine.setExpiredDeviceMonitoringInterval(interval);
	}

	/**
	 * Seconds before a device's lease runs out at which alive polling asks the device.
	 */
	public void setPreExpiredTime(int seconds) {
		mPreExpiredTime = seconds;
	}

	/**
	 * When on, a device is asked for its description once its lease is within the pre-expired
	 * time of running out: if it answers it is kept as if it had announced itself again,
	 * otherwise it is removed and reported removed.
	 */
	public void setAlivePolling(boolean on) {
		mAlivePolling = on;
	}

	/**
	 * How many more times a failed subscribe is tried.
	 */
	public void setSubscriptionRetries(int retries) {
		mSubscriptionRetries = retries;
	}

	/**
	 * Opens the SSDP and event sockets and starts the library's threads, but sends no search.
	 */
	public boolean start() {
		boolean started = mEngine.start();
		Thread poller = new Thread("upnp.alive-poller") {
			public void run() {
				while (mPoller == this) {
					if (mAlivePolling)
						pollDevices();
					try {
						Thread.sleep(POLL_TICK);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		poller.setDaemon(true);
		mPoller = poller;
		poller.start();
		return started;
	}

	public boolean stop() {
		Thread poller = mPoller;
		mPoller = null;
		if (poller != null)
			poller.interrupt();
		return mEngine.stop();
	}

	public void search(String target, int mx) {
		mEngine.searchNow(target, mx);
	}

	public void search() {
		search(org.cybergarage.upnp.device.ST.ROOT_DEVICE, SSDP.DEFAULT_MSEARCH_MX);
	}

	/**
	 * The root devices kept.
	 */
	public DeviceList getDeviceList() {
		DeviceList list = new DeviceList();
		org.cybergarage.upnp.DeviceList devices = mEngine.getDeviceList();
		for (int i = 0; i < devices.size(); i++)
			list.add(new Device(devices.getDevice(i)));
		return list;
	}

	/**
	 * Drops the device and reports it removed.
	 */
	protected void removeDevice(Device dev) {
		mEngine.removeDevice(dev.getLibraryDevice());
	}

	/**
	 * Subscribes to the service's events for timeout seconds (renews when already subscribed),
	 * trying again up to the subscription retries when that fails.
	 */
	public boolean subscribe(Service service, long timeout) {
		for (int attempt = 0; ; attempt++) {
			if (mEngine.subscribe(service, timeout))
				return true;
			if (attempt >= mSubscriptionRetries)
				return false;
		}
	}

	public void unsubscribe(Device dev) {
		mEngine.unsubscribe(dev.getLibraryDevice());
	}

	private void pollDevices() {
		org.cybergarage.upnp.DeviceList devices = mEngine.getDeviceList();
		for (int i = 0; i < devices.size(); i++) {
			org.cybergarage.upnp.Device dev = devices.getDevice(i);
			SSDPPacket packet = dev.getSSDPPacket();
			if (packet == null)
				continue;
			int lease = dev.getLeaseTime();
			// a lease no longer than the pre-expired time is asked at its half
			long due = packet.getTimeStamp() + ((lease > mPreExpiredTime) ? (lease - mPreExpiredTime) * 1000L : lease * 500L);
			if (System.currentTimeMillis() < due)
				continue;
			if (answers(dev))
				packet.setTimeStamp(System.currentTimeMillis());
			else
				mEngine.removeDevice(dev);
		}
	}

	/**
	 * Whether the device serves its description, asked on a new connection.
	 */
	private static boolean answers(org.cybergarage.upnp.Device dev) {
		try {
			return ((HttpURLConnection) HTTPRequest.open(new URL(dev.getLocation()))).getResponseCode() / 100 == 2;
		} catch (IOException e) {
			return false;
		}
	}

	private boolean isBlacklisted(SSDPPacket packet) {
		return mUdnBlacklist.contains(USN.getUDN(packet.getUSN()));
	}

	/**
	 * The library's control point, with the blacklist in front of its SSDP handling and the
	 * HTTPRequest timeouts on its GENA requests.
	 */
	private class Engine extends org.cybergarage.upnp.ControlPoint
	{
		Engine(int ssdpPort, int httpPort) {
			super(ssdpPort, httpPort);
		}

		/**
		 * Only the library's start() searches through this, and start sends no search.
		 */
		public void search(String target, int mx) {
		}

		void searchNow(String target, int mx) {
			super.search(target, mx);
		}

		public void notifyReceived(SSDPPacket packet) {
			if (!isBlacklisted(packet))
				super.notifyReceived(packet);
		}

		public void searchResponseReceived(SSDPPacket packet) {
			if (!isBlacklisted(packet))
				super.searchResponseReceived(packet);
		}

		public void removeDevice(org.cybergarage.upnp.Device dev) {
			super.removeDevice(dev);
		}

		public boolean subscribe(org.cybergarage.upnp.Service service, long timeout) {
			if (service.isSubscribed())
				return subscribe(service, service.getSID(), timeout);
			org.cybergarage.upnp.Device root = service.getRootDevice();
			if (root == null)
				return false;
			org.cybergarage.upnp.event.SubscriptionRequest req = new org.cybergarage.upnp.event.SubscriptionRequest();
			String callback = HostInterface.getHostURL(root.getInterfaceAddress(), getHTTPPort(), getEventSubURI());
			req.setSubscribeRequest(service, callback, timeout);
			return post(service, req);
		}

		public boolean subscribe(org.cybergarage.upnp.Service service, String sid, long timeout) {
			org.cybergarage.upnp.event.SubscriptionRequest req = new org.cybergarage.upnp.event.SubscriptionRequest();
			req.setRenewRequest(service, sid, timeout);
			return post(service, req);
		}

		public boolean unsubscribe(org.cybergarage.upnp.Service service) {
			org.cybergarage.upnp.event.SubscriptionRequest req = new org.cybergarage.upnp.event.SubscriptionRequest();
			req.setUnsubscribeRequest(service);
			HTTPRequest.connect(req);
			if (!req.post().isSuccessful())
				return false;
			service.clearSID();
			return true;
		}

		private boolean post(org.cybergarage.upnp.Service service, org.cybergarage.upnp.event.SubscriptionRequest req) {
			HTTPRequest.connect(req);
			SubscriptionResponse res = req.post();
			if (!res.isSuccessful()) {
				service.clearSID();
				return false;
			}
			service.setSID(res.getSID());
			service.setTimeout(res.getTimeout());
			return true;
		}
	}
}
