/*
 * Plain holder for three string settings, server URL, device ID and timeout, each with its own
 * getter and setter and no checks.
 */
package com.main.scanner;

public class ScannerSettings {
	private String serverURL;
	private String deviceID;
	private String timeOut;

	public String getServerURL() {
		return serverURL;
	}

	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public String getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(String timeOut) {
		this.timeOut = timeOut;
	}
}
