/*
 * Enums AlveTia switches and compares on: the target platforms, the Windows notification kinds,
 * the result codes returned by sendPush or carried by SPNSException, and the APNS environment
 * chosen in config.
 */
package com.alvetia;

public class Constants {

	public enum EnumPlatformsType{
		ANDROID_TYPE,
		WINDOWS_TYPE,
		iOS_TYPE
	}
	
	public enum EnumWPNotificationType {
		
	    NOTIFICATION_TYPE_TOAST,
	    NOTIFICATION_TYPE_TILE,
	    NOTIFICATION_TYPE_RAW;
	}
	
	public enum EnumErrorType{
		ERR_MISSING_REGISTRATION,
		ERR_INVALID_REGISTRATION,
		ERR_NOT_REGISTERED,
		ERR_INVALID_PACKAGENAME,
		ERR_MISMATCH_SENDER_ID,
		ERR_MESSAGE_TOO_BIG,
		ERR_INVALID_DATA_KEY,
		ERR_INVALID_TTL,
		ERR_UNAVAILABLE,
		ERR_INTERNAL_SERVER,
		ERR_AUTHENTICATION,
		ERR_NETWORK_IO,
		ERR_IO,
		ERR_MULTI_SEND_FAILURE,		// Multicast send failure
		ERR_NO_ERROR
	}

	public enum EnumiOSType{
		IOS_DEVELOPMENT,
		IOS_PRODUCTION
	}
}
