/*
 * Carries one push request: the platforms to send to, the device ids for each platform, and the
 * fields each platform's builder reads. AlveTia.sendPush overwrites deviceList before each
 * platform. During a send it holds only the current platform's ids, and afterwards the ids of the
 * last platform handled. Getters return the stored collections themselves, so changes made through
 * them alter the request.
 */
package com.alvetia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PushNotificationBO {
    //Platform properties
    private ArrayList<Constants.EnumPlatformsType> platforms = new ArrayList<Constants.EnumPlatformsType>();
    /**
     * A platform with no entry here gets an empty target list, and ids under a platform missing
     * from platforms are never sent.
     */
    private Map<Constants.EnumPlatformsType, ArrayList<String>> platformDeviceIds = new HashMap<Constants.EnumPlatformsType, ArrayList<String>>();

    //Target (platform wise) Devices list
    private ArrayList<String> deviceList = new ArrayList<String>();

    //Common push notification properties for all platforms
    private String title;
    private String message;
    private String badgeCount;
    private String audio;
    /**
     * Android adds each entry as data, iOS as a custom field; a Windows toast joins all entries into
     * one parameter: "id" with "7" and "page" with "news" become "?id=7&page=news".
     */
    private Map<String,String> data = new HashMap<String,String>();

    //Windows toast push notification properties
    private String callbackUri;
    /**
     * The toast, tile and raw builders all read this, each only when it is non-empty.
     */
    private String messageId;
    private String notificationType;
    private String subtitle;

    /**
     * Chooses which Windows notification is built; iOS and Android sends ignore it.
     */
    private Constants.EnumWPNotificationType type;

    //Windows tile push notification properties
    private String backBackgroundImage;
    private String backContent;
    private String backgroundImage;
    private String backTitle;
    /**
     * An Integer so that null means unset; 0 is still sent as a tile count.
     */
    private Integer count;


    //Windows raw push notification properties
    //Callback URL, MessageId, Notification Type are common properties to all notifications of windows
    private String body;
    
    //iOS Push notification properties
    private String actionKey;
    /**
     * Overrides title as the iOS alert text when non-empty.
     */
    private String alertBody;
    private String launchImage;
    private String localizedKey;
    private String mdm;
    private String sound;
    /**
     * An Integer so that null leaves the badge out; 0 is still sent.
     */
    private Integer badge;

    /**
     * The list's order is the send order, and the last platform in it decides what sendPush
     * returns.
     */
    public ArrayList<Constants.EnumPlatformsType> getPlatforms() {
        return platforms;
    }

    public void setPlatforms(ArrayList<Constants.EnumPlatformsType> platforms) {
        this.platforms = platforms;
    }

    public Map<Constants.EnumPlatformsType, ArrayList<String>> getPlatformDeviceIds() {
        return platformDeviceIds;
    }

    public void setPlatformDeviceIds(Map<Constants.EnumPlatformsType, ArrayList<String>> platformDeviceIds) {
        this.platformDeviceIds = platformDeviceIds;
    }
    
    /**
     * Holds whatever sendPush last copied in for the platform being sent.
     */
    public ArrayList<String> getDeviceList() {
		return deviceList;
	}

	/**
	 * sendPush replaces any list set here before sending to each platform, so targets must go in
	 * platformDeviceIds.
	 */
	public void setDeviceList(ArrayList<String> deviceList) {
		this.deviceList = deviceList;
	}

    /**
     * Read by the Windows toast and tile builders, and on iOS as the alert text when alertBody is
     * empty.
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getBadgeCount() {
        return badgeCount;
    }

    public void setBadgeCount(String badgeCount) {
        this.badgeCount = badgeCount;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    /**
     * The same map feeds every platform in one sendPush call.
     */
    public Map<String, String> getData() {
        return data;
    }

    /**
     * Replacing the map here changes the data sent to every platform of the request.
     */
    public void setData(Map<String, String> data) {
        this.data = data;
    }

    /**
     * Common to all three Windows notification types.
     */
    public String getCallbackUri() {
        return callbackUri;
    }

    public void setCallbackUri(String callbackUri) {
        this.callbackUri = callbackUri;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
    
    public Constants.EnumWPNotificationType getType() {
		return type;
	}

	public void setType(Constants.EnumWPNotificationType type) {
		this.type = type;
	}

    public String getBackBackgroundImage() {
        return backBackgroundImage;
    }

    public void setBackBackgroundImage(String backBackgroundImage) {
        this.backBackgroundImage = backBackgroundImage;
    }

    public String getBackContent() {
        return backContent;
    }

    public void setBackContent(String backContent) {
        this.backContent = backContent;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public String getBackTitle() {
        return backTitle;
    }

    public void setBackTitle(String backTitle) {
        this.backTitle = backTitle;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    /**
     * Of the Windows builders, only the raw one reads the body.
     */
    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
    
	public String getActionKey() {
		return actionKey;
	}

	public void setActionKey(String actionKey) {
		this.actionKey = actionKey;
	}

	public String getAlertBody() {
		return alertBody;
	}

	public void setAlertBody(String alertBody) {
		this.alertBody = alertBody;
	}

	public String getLaunchImage() {
		return launchImage;
	}

	public void setLaunchImage(String launchImage) {
		this.launchImage = launchImage;
	}

	public String getLocalizedKey() {
		return localizedKey;
	}

	public void setLocalizedKey(String localizedKey) {
		this.localizedKey = localizedKey;
	}

	public String getMdm() {
		return mdm;
	}

	public void setMdm(String mdm) {
		this.mdm = mdm;
	}

	public String getSound() {
		return sound;
	}

	public void setSound(String sound) {
		this.sound = sound;
	}

	public Integer getBadge() {
		return badge;
	}

	public void setBadge(Integer badge) {
		this.badge = badge;
	}
}
