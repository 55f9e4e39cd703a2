/*
 * Configures AlveTia once from a ConfigBO and then sends one PushNotificationBO to Android,
 * Windows and iOS devices at the same time. Any SPNSException is reported through its description
 * method rather than rethrown.
 */
package com.alvetia;

import com.alvetia.exceptions.SPNSException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A caller's part: configures the push senders once, then pushes one notification to all three
 * platforms. Run it against the stand-in push servers (see README.md).
 */
public class Example {
	public static void main(String[] args) throws Exception {
		ConfigBO config = new ConfigBO();
		config.setGoogleAPIKey("example-api-key");
		config.setCollapseKey("news");
		config.setTimeToLive(3600);
		config.setDelayWhileIdel(true);
		// This path and password match the key store that PushServers creates, so the APNS
		// handshake needs that stub to have run at least once.
		config.setApnsCertPath("target/push-stub.p12");
		config.setApnsCertPassword("changeit");
		config.setApnsEnvironmentType(Constants.EnumiOSType.IOS_DEVELOPMENT);

		AlveTia alveTia = new AlveTia();
		alveTia.config(config);

		PushNotificationBO push = new PushNotificationBO();
		// values() adds every platform to the list, so each one is pushed to its own id list from
		// the map below.
		push.setPlatforms(new ArrayList<Constants.EnumPlatformsType>(Arrays.asList(Constants.EnumPlatformsType.values())));
		Map<Constants.EnumPlatformsType, ArrayList<String>> ids = new HashMap<Constants.EnumPlatformsType, ArrayList<String>>();
		ids.put(Constants.EnumPlatformsType.ANDROID_TYPE, new ArrayList<String>(Arrays.asList("android-1", "android-2")));
		// Port 8090 has to be the MPNS port given to PushServers on its command line.
		ids.put(Constants.EnumPlatformsType.WINDOWS_TYPE, new ArrayList<String>(Arrays.asList(
				"http://localhost:8090/channel-1", "http://localhost:8090/channel-2")));
		ids.put(Constants.EnumPlatformsType.iOS_TYPE, new ArrayList<String>(Arrays.asList(
				"aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa",
				"bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb")));
		push.setPlatformDeviceIds(ids);
		push.setTitle("Hello");
		// One notification serves all platforms. Type applies to Windows, and badge and sound to
		// iOS, as in the tests.
		push.setType(Constants.EnumWPNotificationType.NOTIFICATION_TYPE_TOAST);
		push.setBadge(1);
		push.setSound("default");
		push.getData().put("article", "42");

		try {
			System.out.println("sendPush returned " + alveTia.sendPush(push));
		} catch (SPNSException e) {
			e.description();
		}
	}
}
