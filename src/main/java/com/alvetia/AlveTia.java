/*
 * Sends one push request to Android, Windows and iOS devices through three push-service clients
 * built by config, which must run before sendPush because every sender reads the services and
 * settings it stores. sendPush walks the request's platform list in order. For each platform it
 * copies that platform's ids from the request's id map into the request's device list, then calls
 * the matching sender, which reads its targets from that list. Senders turn delivery failures into
 * SPNSException, and the value returned is the result of the last platform handled.
 */
package com.alvetia;

import com.google.android.gcm.server.Message;
import com.google.android.gcm.server.MulticastResult;
import com.google.android.gcm.server.Result;
import com.google.android.gcm.server.Sender;
import com.notnoop.apns.APNS;
import com.notnoop.apns.ApnsService;
import com.notnoop.apns.PayloadBuilder;
import com.alvetia.exceptions.SPNSException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.jboss.aerogear.windows.mpns.MPNS;
import org.jboss.aerogear.windows.mpns.MpnsNotification;
import org.jboss.aerogear.windows.mpns.MpnsService;
import org.jboss.aerogear.windows.mpns.exceptions.NetworkIOException;
import org.jboss.aerogear.windows.mpns.notifications.RawNotification;
import org.jboss.aerogear.windows.mpns.notifications.TileNotification;
import org.jboss.aerogear.windows.mpns.notifications.ToastNotification;

/**
 * When an application needs to push a message to devices, it uses the following workflow. The application must be configured with 
 * the various push server certificates (APNS, MPNS, and GCM), and then only it can interact with end devices to send push server 
 * information. Only then one can encode the message, tell the push network where to sent the message and to whom it should be sent, etc 
 */
public class AlveTia 
{
	/**
	 * Set by config only when the Google API key is non-empty; otherwise it stays null.
	 */
	private Sender androidSender = null;
	private MpnsService windowsSender = null;
	/**
	 * Stays null unless config got a non-empty certificate path and password.
	 */
	private ApnsService apnsService = null;
	/**
	 * Held by reference, so changes made to the ConfigBO after config are seen by later Android
	 * sends.
	 */
	private ConfigBO configBO = null;
    
	/**
	 * Can be called again. The Windows service and stored config are always replaced, but the
	 * Android sender and APNS service from an earlier call stay in place when the new config
	 * leaves their settings empty.
	 */
	public void config(ConfigBO config)
	{    
		this.configBO = config;
		if(isStringNotBlank(config.getGoogleAPIKey()))  	
			androidSender = new Sender(config.getGoogleAPIKey());
       
		// Built with no settings from config, so the Windows service exists after any config call.
		windowsSender = MPNS.newService().build();
               
		if(isStringNotBlank(config.getApnsCertPath()) && isStringNotBlank(config.getApnsCertPassword())){
			// IOS_DEVELOPMENT sends through the APNS sandbox and IOS_PRODUCTION through the
			// production gateway, with the same certificate file and password.
			if(config.getApnsEnvironmentType().equals(Constants.EnumiOSType.IOS_DEVELOPMENT)){
				apnsService = APNS.newService().withCert(config.getApnsCertPath(), config.getApnsCertPassword()).withSandboxDestination().build();
			}
			else if(config.getApnsEnvironmentType().equals(Constants.EnumiOSType.IOS_PRODUCTION)){
				apnsService = APNS.newService().withCert(config.getApnsCertPath(), config.getApnsCertPassword()).withProductionDestination().build();
			}			
		}    
	}

	/**
	 * Sends the push notifications to Devices of Supported platform types Android, iOS and windows.
	 * @param pushNotificationBO	the push notification business object containing all the required variables to push Notification to Device
	 * @return the error result of the last platform the notification was sent to.
	 * @throws SPNSException
	 * @throws IOException
	 */
	public Constants.EnumErrorType sendPush(PushNotificationBO pushNotificationBO) throws SPNSException, IOException
	{
		// Each platform handled overwrites this, so only the last platform's result comes back.
		// With platforms [ANDROID_TYPE, iOS_TYPE], an ERR_NOT_REGISTERED from Android is replaced
		// by the ERR_NO_ERROR that sendPushiOS returns. An empty platform list returns
		// ERR_NO_ERROR.
		Constants.EnumErrorType errorResult = Constants.EnumErrorType.ERR_NO_ERROR;
        ArrayList<Constants.EnumPlatformsType> platforms = pushNotificationBO.getPlatforms();
        // A platform listed twice is sent twice. An exception from any platform stops the loop, so
        // platforms after it get nothing.
        for(Constants.EnumPlatformsType platform : platforms){
            
        	switch(platform){
        		// The device list is replaced before each send because the senders take their
        		// targets from the request, not from an argument.
        		case ANDROID_TYPE: pushNotificationBO.setDeviceList(getDeviceList(pushNotificationBO, platform));
        						   errorResult = sendPushAndroid(pushNotificationBO);
        						   break;
        						   
				case WINDOWS_TYPE: pushNotificationBO.setDeviceList(getDeviceList(pushNotificationBO, platform));
								   errorResult = sendPushWindows(pushNotificationBO);
								   break;
								   
				case iOS_TYPE: 	   pushNotificationBO.setDeviceList(getDeviceList(pushNotificationBO, platform));
								   errorResult = sendPushiOS(pushNotificationBO);
								   break;

				default:
								   return errorResult;
        	}           
        } //for          
        return errorResult;
    }
	
	/**
	 * Copies into a new list the ids mapped to the given platform. Since map keys are unique, at
	 * most one entry matches, and a platform with no entry yields an empty list. Because the
	 * result is a copy, later changes to the device list leave the id map untouched.
	 */
	private ArrayList<String> getDeviceList(PushNotificationBO pushNotificationBO, Constants.EnumPlatformsType platform)
	{
		ArrayList<String> devicesList = new ArrayList<String>();
    	for(Map.Entry<Constants.EnumPlatformsType, ArrayList<String>> platformDeviceId : pushNotificationBO.getPlatformDeviceIds().entrySet()){
            if(platformDeviceId.getKey().equals(platform)){
                devicesList.addAll(platformDeviceId.getValue());
            }
		}
    	
    	return devicesList;
	}
 
	/**
	 * Builds one GCM message from the stored config and the request's data map. It sends the
	 * message to every id in the device list with one retry, then checks the per-device results in
	 * order.
	 */
	private Constants.EnumErrorType sendPushAndroid(PushNotificationBO pushNotificationBO) throws SPNSException, IOException
    {
    	Constants.EnumErrorType errorResult = Constants.EnumErrorType.ERR_NO_ERROR;
    	MulticastResult multicastResult = null;
    	String err = null;
    	
    	Message.Builder builder;
    	try{
    		
    		builder = new Message.Builder();
    		    	
        	//Check if CollapseKey is not blank and not null then only set it
            if(isStringNotBlank(configBO.getCollapseKey()))
            	builder.collapseKey(configBO.getCollapseKey());
        	
        	//Check if TimeToLive is not null then only set it
        	if(configBO.getTimeToLive() != null)
        		builder.timeToLive(configBO.getTimeToLive());
        	
            // Always set, so a config that never set the flag sends false.
            builder.delayWhileIdle(configBO.isDelayWhileIdel());
            
            //Iterate through data map and add all the data keys and values to push notification
            for(Map.Entry<String,String> entry : pushNotificationBO.getData().entrySet()) {
            	// Every data entry becomes a message data field under the same key.
            	builder.addData(entry.getKey(), entry.getValue());
            }            
            
            //Build the Message
            Message message = builder.build();
			
			//Send the Push Notification
			multicastResult = androidSender.send(message, pushNotificationBO.getDeviceList(), 1);
            
            //Check the Push Notification response for any errors
            for (Result result : multicastResult.getResults()) {
                // A message id means GCM accepted the message for that device.
                if (result.getMessageId() != null) {
                    String canonicalRegId = result.getCanonicalRegistrationId();
                    //it is a registration ID and no longer needed on the list
                    if (canonicalRegId != null) {
                    		// Returns on the first accepted result that carries a canonical id, so
                    		// results after it are not inspected, failing ones included.
                    		return Constants.EnumErrorType.ERR_NOT_REGISTERED;
                    }
                } else {
                	
                	// The first failed result throws. The two rate codes and unlisted codes give
                	// ERR_MULTI_SEND_FAILURE.
                	err = result.getErrorCodeName();
                	
                	if (err.equals("MissingRegistration")) {
                		throw new SPNSException(Constants.EnumErrorType.ERR_MISSING_REGISTRATION, err);
                	}
                	else if (err.equals("InvalidRegistration")) {
                		throw new SPNSException(Constants.EnumErrorType.ERR_INVALID_REGISTRATION, err);
                	}
                	else if (err.equals("NotRegistered")) {
                		throw new SPNSException(Constants.EnumErrorType.ERR_NOT_REGISTERED, err);
                	}
                	else if (err.equals("InvalidPackageName")) {
                		throw new SPNSException(Constants.EnumErrorType.ERR_INVALID_PACKAGENAME, err);
                	}
                	else if (err.equals("MismatchSenderId")) {
                		throw new SPNSException(Constants.EnumErrorType.ERR_MISMATCH_SENDER_ID, err);
                	}
                	else if (err.equals("MessageTooBig")) {
                		throw new SPNSException(Constants.EnumErrorType.ERR_MESSAGE_TOO_BIG, err);
                	}
                	else if (err.equals("InvalidDataKey")) {
                		throw new SPNSException(Constants.EnumErrorType.ERR_INVALID_DATA_KEY, err);
                	}
                	else if (err.equals("InvalidTtl")) {
                		throw new SPNSException(Constants.EnumErrorType.ERR_INVALID_TTL, err);
                	}
                	else if (err.equals("Unavailable")) {
                		throw new SPNSException(Constants.EnumErrorType.ERR_UNAVAILABLE, err);
                	}
                	else if (err.equals("InternalServerError")) {
                		throw new SPNSException(Constants.EnumErrorType.ERR_INTERNAL_SERVER, err);
                	}
                	else if (err.equals("DeviceMessageRate Exceeded") || err.equals("TopicsMessageRate Exceeded")) {
                		throw new SPNSException(Constants.EnumErrorType.ERR_MULTI_SEND_FAILURE, err);
                	}
                	else {
                		throw new SPNSException(Constants.EnumErrorType.ERR_MULTI_SEND_FAILURE, err);
                	}                	
                }
			}//for
        	
    		// Reached only when every result was accepted without a canonical id.
    		System.out.println("\n\nAndroid push notificaction sent Successfully !!!!");
			
    	}
    	
    	catch (IOException e) {
    		// An IOException from the send, after its retry, is reported as ERR_IO with the
    		// original message.
    		throw new SPNSException(Constants.EnumErrorType.ERR_IO, e.getMessage());
    	}
    	
    	return errorResult;    	
    }

    /**
     * Builds one notification of the request's Windows type and pushes that same object to each
     * channel URI in the device list, in order.
     */
    private Constants.EnumErrorType sendPushWindows(PushNotificationBO pushNotificationBO) throws SPNSException
    {
    	Constants.EnumErrorType errorResult = Constants.EnumErrorType.ERR_NO_ERROR;
    	
    	try{
    		MpnsNotification notification = null;
    		
    		//Check the notification type for which the notification should be send through MPNS
        	switch (pushNotificationBO.getType()) {	
        		case NOTIFICATION_TYPE_TOAST:
        			notification = buildWindowsToast(pushNotificationBO);
        			break;	
        			
    			case NOTIFICATION_TYPE_TILE:
    				notification = buildWindowsTile(pushNotificationBO);
    				break;	
    				
    			case NOTIFICATION_TYPE_RAW:
    				notification = buildWindowsRaw(pushNotificationBO);
    				break;
    				
    			default: 
    				break;
        	}        
			// An empty device list sends nothing and still returns ERR_NO_ERROR.
			for(String channelUri: pushNotificationBO.getDeviceList()){
				//push the notification
				windowsSender.push(channelUri, notification);
			}
    		
    		System.out.println("\n\nWindows push notificaction sent Successfully !!!!");
    	}
    	catch (NetworkIOException e) {
    		// A network failure on one channel stops the loop, so later channels are not pushed
    		// to.
    		throw new SPNSException(Constants.EnumErrorType.ERR_NETWORK_IO, e.getMessage());
    	}
    	
    	return errorResult;
    }
    
    /**
     * Builds a toast from the request, setting each optional string only when it is non-empty.
     */
    private ToastNotification buildWindowsToast(PushNotificationBO pushNotificationBO) {
    	ToastNotification.Builder builder = MPNS.newNotification().toast();
		if(isStringNotBlank(pushNotificationBO.getCallbackUri()))
			builder.callbackUri(pushNotificationBO.getCallbackUri());
		
		if(isStringNotBlank(pushNotificationBO.getMessageId()))
			builder.messageId(pushNotificationBO.getMessageId());
		
		if(isStringNotBlank(pushNotificationBO.getNotificationType()))
			builder.notificationType(pushNotificationBO.getNotificationType());
		
		if(isStringNotBlank(pushNotificationBO.getSubtitle()))
			builder.subtitle(pushNotificationBO.getSubtitle());
		
		if(isStringNotBlank(pushNotificationBO.getTitle()))
			builder.title(pushNotificationBO.getTitle());
		
		String parameter = "?";
		for(Map.Entry<String,String> entry : pushNotificationBO.getData().entrySet()) {
			// All entries make one parameter, unescaped and joined with "&" in the map's order: "id"
			// with "7" and "page" with "news" give "?id=7&page=news". An empty map sets none.
			parameter += (parameter.length() > 1 ? "&" : "") + entry.getKey() + "=" + entry.getValue();
			// Called after each entry with the string built so far, so the last call passes the
			// string holding every entry.
			builder.parameter(parameter);
        }   
		
		return builder.build();
    }
    
    /**
     * Builds a tile from the request. Strings are set only when non-empty, and the count whenever
     * it is non-null, so a count of 0 is still sent.
     */
    private TileNotification buildWindowsTile(PushNotificationBO pushNotificationBO) {
    	TileNotification.Builder builder = MPNS.newNotification().tile();
		if(isStringNotBlank(pushNotificationBO.getBackBackgroundImage()))
			builder.backBackgroundImage(pushNotificationBO.getBackBackgroundImage());
		if(isStringNotBlank(pushNotificationBO.getBackContent()))
			builder.backContent(pushNotificationBO.getBackContent());
		if(isStringNotBlank(pushNotificationBO.getBackgroundImage()))
			builder.backgroundImage(pushNotificationBO.getBackgroundImage());
		if(isStringNotBlank(pushNotificationBO.getBackTitle()))
			builder.backTitle(pushNotificationBO.getBackTitle());
		if(isStringNotBlank(pushNotificationBO.getCallbackUri()))
			builder.callbackUri(pushNotificationBO.getCallbackUri());			
		if(pushNotificationBO.getCount()!=null)
			builder.count(pushNotificationBO.getCount());		
		if(isStringNotBlank(pushNotificationBO.getMessageId()))
			builder.messageId(pushNotificationBO.getMessageId());
		if(isStringNotBlank(pushNotificationBO.getNotificationType()))
			builder.notificationType(pushNotificationBO.getNotificationType());
		if(isStringNotBlank(pushNotificationBO.getTitle()))
			builder.title(pushNotificationBO.getTitle());
		
		return builder.build();

    }
    
    /**
     * Builds a raw notification from the body and the three settings shared by every Windows type,
     * each set only when non-empty.
     */
    private RawNotification buildWindowsRaw(PushNotificationBO pushNotificationBO) {
    	RawNotification.Builder builder = MPNS.newNotification().raw();
		
		if(isStringNotBlank(pushNotificationBO.getBody()))
			builder.body(pushNotificationBO.getBody());
		if(isStringNotBlank(pushNotificationBO.getCallbackUri()))
			builder.callbackUri(pushNotificationBO.getCallbackUri());
		if(isStringNotBlank(pushNotificationBO.getMessageId()))
			builder.messageId(pushNotificationBO.getMessageId());
		if(isStringNotBlank(pushNotificationBO.getNotificationType()))
			builder.notificationType(pushNotificationBO.getNotificationType());
		
		return builder.build();
    }
    
    /**
     * Builds one APNS payload from the request and pushes it to each token in the device list. A
     * network failure stops the loop and is rethrown as ERR_NETWORK_IO.
     */
    private Constants.EnumErrorType sendPushiOS(PushNotificationBO pushNotificationBO) throws SPNSException
    {
    	Constants.EnumErrorType errorResult = Constants.EnumErrorType.ERR_NO_ERROR;
    	
    	try{
    		PayloadBuilder builder = APNS.newPayload();
    		
    		// The title is the alert text only as a fallback, because the alert body below
    		// replaces it when non-empty. Title "Hi" with alert body "Sale" sends "Sale"; with an
    		// empty alert body it sends "Hi".
    		if(isStringNotBlank(pushNotificationBO.getTitle()))
    			builder.alertBody(pushNotificationBO.getTitle());
    		
    		if(isStringNotBlank(pushNotificationBO.getActionKey()))
    			builder.actionKey(pushNotificationBO.getActionKey());
    		 		
    		if(isStringNotBlank(pushNotificationBO.getAlertBody()))
    			builder.alertBody(pushNotificationBO.getAlertBody());	
    		
    		// Checked for null rather than blank because the badge is an Integer; 0 is still set.
    		if(pushNotificationBO.getBadge()!=null)
    			builder.badge(pushNotificationBO.getBadge());
    			    		
    		if(isStringNotBlank(pushNotificationBO.getLaunchImage()))
    			builder.launchImage(pushNotificationBO.getLaunchImage());
    		
    		if(isStringNotBlank(pushNotificationBO.getLocalizedKey()))
    			builder.localizedKey(pushNotificationBO.getLocalizedKey());
    		
    		if(isStringNotBlank(pushNotificationBO.getMdm()))
    			builder.mdm(pushNotificationBO.getMdm());
    		
    		if(isStringNotBlank(pushNotificationBO.getSound()))
    			builder.sound(pushNotificationBO.getSound());
    		
    		//Iterate through data map and add all the data keys and values to push notification
            for(Map.Entry<String,String> entry : pushNotificationBO.getData().entrySet()) {
            	// Each data entry becomes a custom payload field with the same key and value.
            	builder.customField(entry.getKey(), entry.getValue());
            }
            
            //Push the notification on every specified iOS device token
            for(String token : pushNotificationBO.getDeviceList()){
            	//push the payload on every Id of the device
            	apnsService.push(token, builder.build());
            }
            
            System.out.println("\n\niOS push notificaction sent Successfully !!!!");
    	}
    	catch (com.notnoop.exceptions.NetworkIOException e) {
    		// Fully qualified because the imported NetworkIOException name belongs to the MPNS
    		// library.
    		throw new SPNSException(Constants.EnumErrorType.ERR_NETWORK_IO, e.getMessage());
    	}
		
		return errorResult;
    }
           
    private boolean isStringNotBlank(String str)
    {
        // Only null and the empty string count as blank; a string of spaces such as " " passes.
        return str != null && !str.isEmpty();
    }
}
