package com.alvetia;

/**
 * An instance of this class should contain the data required for configuring push servers
 */
public class ConfigBO {
	/**
	 * Read by config and by each Android send. A null or empty key leaves no Android sender built.
	 */
	private String googleAPIKey;
    private String collapseKey;
    /**
     * Null leaves time to live unset on Android messages; zero is passed through as given.
     */
    private Integer timeToLive;
    private boolean delayWhileIdel;
    private String windowsSID;
    
    /**
     * APNS is set up only when path and password are both non-empty. The environment type then
     * picks sandbox or production.
     */
    private String apnsCertPath;
    private String apnsCertPassword;
    private Constants.EnumiOSType apnsEnvironmentType;
    
	public ConfigBO() {
		super();
	}
    
	public String getGoogleAPIKey() {
		return googleAPIKey;
	}
	
	/**
	 * Sets Google API Key received from Google
	 * 
	 * @param googleAPIKey  String representation of the Google API Key
	 */
	public void setGoogleAPIKey(String googleAPIKey) {
		this.googleAPIKey = googleAPIKey;
	}
	
	public String getCollapseKey() {
		return collapseKey;
	}
	
	/**
	 * Sets the Collapse key for Android 
	 * 
	 * @param collapseKey String value of the collapse key
	 */
	public void setCollapseKey(String collapseKey) {
		this.collapseKey = collapseKey;
	}
	
	public Integer getTimeToLive() {
		return timeToLive;
	}
	public void setTimeToLive(Integer timeToLive) {
		this.timeToLive = timeToLive;
	}
	public boolean isDelayWhileIdel() {
		return delayWhileIdel;
	}
	public void setDelayWhileIdel(boolean delayWhileIdel) {
		this.delayWhileIdel = delayWhileIdel;
	}
	public String getApnsCertPath() {
		return apnsCertPath;
	}
	public void setApnsCertPath(String apnsCertPath) {
		this.apnsCertPath = apnsCertPath;
	}
	public String getApnsCertPassword() {
		return apnsCertPassword;
	}
	public void setApnsCertPassword(String apnsCertPassword) {
		this.apnsCertPassword = apnsCertPassword;
	}
	public Constants.EnumiOSType getApnsEnvironmentType() {
		return apnsEnvironmentType;
	}
	public void setApnsEnvironmentType(Constants.EnumiOSType apnsEnvironmentType) {
		this.apnsEnvironmentType = apnsEnvironmentType;
	}

	public String getWindowsSID() {
		return windowsSID;
	}

	/**
	 * Sets the SID value for Windows
	 * 
	 * @param windowsSID  String representation of the SID Value
	 */
	public void setWindowsSID(String windowsSID) {
		this.windowsSID = windowsSID;
	}

}
