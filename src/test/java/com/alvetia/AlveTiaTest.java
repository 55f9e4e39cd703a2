/*
 * Drives AlveTia.sendPush end to end against a local PushServers, which records one line per
 * delivery in arrival order, and compares those lines with what each platform should have
 * received. Every test gets fresh servers in start and stops them in stop, so the GCM, APNS and
 * fixed-port MPNS listeners never outlive a test. JUnit builds a new instance per test, so config
 * and alveTia start over each time. GCM knows only a-1, a-2, and a-old re-registered as a-new. The
 * push helpers fill the platform and id lists, and received waits for deliveries that arrive late.
 */
package com.alvetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alvetia.Constants.EnumErrorType;
import com.alvetia.Constants.EnumPlatformsType;
import com.alvetia.exceptions.SPNSException;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.PushServers;

/**
 * Pushes through AlveTia as a caller does, against the stand-in push servers, and reads what they
 * received.
 */
public class AlveTiaTest {
	/**
	 * MPNS listens here over plain HTTP. Windows ids are URLs on this port, and the stub logs the
	 * path after the slash as the channel, so CHANNEL + "c1" shows up as c1.
	 */
	private static final int MPNS_PORT = 8091;
	private static final String CHANNEL = "http://localhost:" + MPNS_PORT + "/";
	/**
	 * Each token is 32 repeated bytes written as 64 hex digits. The expected lines reuse these
	 * strings because the stub prints the token bytes it reads back as lowercase hex.
	 */
	private static final String TOKEN_A = "0a".repeat(32), TOKEN_B = "0b".repeat(32);

	private PushServers servers;
	private ConfigBO config = new ConfigBO();
	private AlveTia alveTia = new AlveTia();

	@Before
	public void start() throws Exception {
		// The key must equal the one set by setGoogleAPIKey or GCM answers 401. The entry
		// "a-old=a-new" registers a-old as re-registered under a-new.
		servers = new PushServers("test-key", MPNS_PORT, Arrays.asList("a-1", "a-2", "a-old=a-new"));
		config.setGoogleAPIKey("test-key");
		// The client certificate is the stub's own key store, which the APNS listener also trusts,
		// so its required client authentication succeeds.
		config.setApnsCertPath(PushServers.KEY_FILE);
		config.setApnsCertPassword(PushServers.KEY_PASSWORD);
		config.setApnsEnvironmentType(Constants.EnumiOSType.IOS_DEVELOPMENT);
	}

	@After
	public void stop() throws Exception {
		servers.stop();
	}

	/**
	 * Appends the platform and puts a new ArrayList of the ids under it, replacing any earlier
	 * list for that platform.
	 */
	private static void add(PushNotificationBO push, EnumPlatformsType platform, String... ids) {
		push.getPlatforms().add(platform);
		push.getPlatformDeviceIds().put(platform, new ArrayList<String>(Arrays.asList(ids)));
	}

	private static PushNotificationBO push(EnumPlatformsType platform, String... ids) {
		PushNotificationBO push = new PushNotificationBO();
		add(push, platform, ids);
		return push;
	}

	/** What the stand-in received, once it has that many deliveries (APNS reads them after the push returns). */
	private List<String> received(int count) throws InterruptedException {
		// Polls every 50 ms for at most 100 rounds, about 5 s. On timeout it returns what has
		// arrived so far, so the following assertEquals fails on a short list instead of hanging.
		for (int wait = 0; wait < 100 && servers.deliveries.size() < count; wait++)
			Thread.sleep(50);
		// Copies the list because the stub's server threads keep adding to it.
		return new ArrayList<String>(servers.deliveries);
	}

	/**
	 * Passes only when sendPush throws SPNSException of the expected type. A normal return reaches
	 * fail, whose AssertionError is not caught here, and other exceptions propagate.
	 */
	private void assertFails(EnumErrorType expected, PushNotificationBO push) throws Exception {
		try {
			alveTia.sendPush(push);
			fail("expected " + expected);
		} catch (SPNSException e) {
			assertEquals(expected, e.exceptionType);
		}
	}

	@Test
	public void configPicksSandboxOrProductionGateway() throws Exception {
		// The stub logs the SNI host name of each APNS connection, so the two lines show which
		// gateway each config chose. A push with no fields prints as {aps={}}.
		alveTia.config(config);
		alveTia.sendPush(push(EnumPlatformsType.iOS_TYPE, TOKEN_A));
		config.setApnsEnvironmentType(Constants.EnumiOSType.IOS_PRODUCTION);
		alveTia.config(config);
		alveTia.sendPush(push(EnumPlatformsType.iOS_TYPE, TOKEN_B));
		assertEquals(Arrays.asList("APNS gateway.sandbox.push.apple.com " + TOKEN_A + " {aps={}}",
				"APNS gateway.push.apple.com " + TOKEN_B + " {aps={}}"), received(2));
	}

	@Test
	public void androidPushCarriesOptionsAndDataToEveryId() throws Exception {
		config.setCollapseKey("news");
		config.setTimeToLive(60);
		config.setDelayWhileIdel(true);
		alveTia.config(config);
		PushNotificationBO push = push(EnumPlatformsType.ANDROID_TYPE, "a-1", "a-2");
		push.getData().put("id", "7");
		assertEquals(EnumErrorType.ERR_NO_ERROR, alveTia.sendPush(push));
		// Keys appear alphabetically because the stub parses the JSON into TreeMaps, not because
		// they were sent in this order.
		String fields = " {collapse_key=news, data={id=7}, delay_while_idle=true, time_to_live=60}";
		assertEquals(Arrays.asList("GCM a-1" + fields, "GCM a-2" + fields), received(2));

		// a-old is re-registered, so GCM returns a message id plus a canonical id. The test
		// expects the return value ERR_NOT_REGISTERED rather than an exception.
		assertEquals(EnumErrorType.ERR_NOT_REGISTERED, alveTia.sendPush(push(EnumPlatformsType.ANDROID_TYPE, "a-old")));
	}

	@Test
	public void androidFailuresBecomeSPNSException() throws Exception {
		alveTia.config(config);
		// One known and one unknown id go in the same multicast. The unknown id gets
		// NotRegistered, and the whole call is expected to throw.
		assertFails(EnumErrorType.ERR_NOT_REGISTERED, push(EnumPlatformsType.ANDROID_TYPE, "a-1", "unknown"));

		// With a wrong key the stub answers 401 with no body, which is expected to surface as
		// ERR_IO.
		config.setGoogleAPIKey("wrong-key");
		alveTia.config(config);
		assertFails(EnumErrorType.ERR_IO, push(EnumPlatformsType.ANDROID_TYPE, "a-1"));
	}

	@Test
	public void windowsToastTileAndRawReachEveryChannel() throws Exception {
		alveTia.config(config);
		// The same push object is sent three times with only its type changed. Fields set for an
		// earlier type stay set, so the tile send still carries the title.
		PushNotificationBO push = push(EnumPlatformsType.WINDOWS_TYPE, CHANNEL + "c1", CHANNEL + "c2");
		push.setType(Constants.EnumWPNotificationType.NOTIFICATION_TYPE_TOAST);
		push.setTitle("Hello");
		push.setSubtitle("sub");
		// A LinkedHashMap keeps the insertion order, so the toast Param reads ?id=7&amp;page=news,
		// with & escaped for XML.
		push.setData(new LinkedHashMap<String, String>());
		push.getData().put("id", "7");
		push.getData().put("page", "news");
		alveTia.sendPush(push);
		push.setType(Constants.EnumWPNotificationType.NOTIFICATION_TYPE_TILE);
		push.setCount(3);
		push.setBackContent("back");
		alveTia.sendPush(push);
		push.setType(Constants.EnumWPNotificationType.NOTIFICATION_TYPE_RAW);
		push.setBody("raw body");
		alveTia.sendPush(push);

		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><wp:Notification xmlns:wp=\"WPNotification\">";
		String toast = " toast " + xml + "<wp:Toast><wp:Text1>Hello</wp:Text1><wp:Text2>sub</wp:Text2>"
				+ "<wp:Param>?id=7&amp;page=news</wp:Param></wp:Toast></wp:Notification>";
		String tile = " token " + xml + "<wp:Tile><wp:Count>3</wp:Count><wp:Title>Hello</wp:Title>"
				+ "<wp:BackContent>back</wp:BackContent></wp:Tile></wp:Notification>";
		// The second field is the X-WindowsPhone-Target header: toast for toasts, token for tiles,
		// and absent for raw, where the stub prints null.
		assertEquals(Arrays.asList("MPNS c1" + toast, "MPNS c2" + toast, "MPNS c1" + tile, "MPNS c2" + tile,
				"MPNS c1 null raw body", "MPNS c2 null raw body"), received(6));
	}

	@Test
	public void windowsChannelWithNothingListeningIsNetworkIO() throws Exception {
		alveTia.config(config);
		int closedPort;
		// The socket binds a free ephemeral port and then closes it. This leaves a port that is
		// very likely unused, so the MPNS connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		PushNotificationBO push = push(EnumPlatformsType.WINDOWS_TYPE, "http://localhost:" + closedPort + "/c1");
		push.setType(Constants.EnumWPNotificationType.NOTIFICATION_TYPE_RAW);
		push.setBody("raw body");
		assertFails(EnumErrorType.ERR_NETWORK_IO, push);
	}

	@Test
	public void iOSPayloadCarriesAlertBadgeSoundAndData() throws Exception {
		alveTia.config(config);
		PushNotificationBO push = push(EnumPlatformsType.iOS_TYPE, TOKEN_A, TOKEN_B);
		push.setTitle("title");
		push.setBadge(2);
		push.setSound("default");
		push.getData().put("id", "7");
		alveTia.sendPush(push);
		// The first send expects title as the alert. Once the alert body is set, the second send
		// expects body in its place while badge, sound and id stay the same.
		push.setAlertBody("body");
		alveTia.sendPush(push);

		String payload = " {aps={alert=title, badge=2, sound=default}, id=7}";
		String gateway = "APNS gateway.sandbox.push.apple.com ";
		assertEquals(Arrays.asList(gateway + TOKEN_A + payload, gateway + TOKEN_B + payload,
				gateway + TOKEN_A + payload.replace("title", "body"), gateway + TOKEN_B + payload.replace("title", "body")),
				received(4));
	}

	@Test
	public void iOSGatewayNotListeningIsNetworkIO() throws Exception {
		// Closing the APNS server socket ends the stub's accept loop, so the gateway connection
		// fails.
		servers.apns.close();
		alveTia.config(config);
		assertFails(EnumErrorType.ERR_NETWORK_IO, push(EnumPlatformsType.iOS_TYPE, TOKEN_A));
	}

	@Test
	public void onePushSendsEachPlatformItsOwnIdsInListOrder() throws Exception {
		alveTia.config(config);
		// Expected deliveries run Android, then Windows, then iOS, keeping id order within each
		// platform. No collapse key or TTL is configured here, so GCM receives only
		// delay_while_idle=false.
		PushNotificationBO push = push(EnumPlatformsType.ANDROID_TYPE, "a-old", "a-1");
		add(push, EnumPlatformsType.WINDOWS_TYPE, CHANNEL + "c1");
		add(push, EnumPlatformsType.iOS_TYPE, TOKEN_A);
		push.setType(Constants.EnumWPNotificationType.NOTIFICATION_TYPE_RAW);
		push.setBody("raw body");
		assertEquals(EnumErrorType.ERR_NO_ERROR, alveTia.sendPush(push));
		assertEquals(Arrays.asList("GCM a-old {delay_while_idle=false}", "GCM a-1 {delay_while_idle=false}",
				"MPNS c1 null raw body", "APNS gateway.sandbox.push.apple.com " + TOKEN_A + " {aps={}}"), received(4));
	}
}
