package au.com.priritra.bamboo.model.api.pub;

/**
 * Push notification details sent by a device: its id, push token, port, bundle id and Windows
 * push URI.
 */
public class NotificationRegister {

	private String deviceId;
	private String deviceToken;
	private String port;
	private String bundleId;
	private String windowsUri;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getBundleId() {
		return bundleId;
	}

	public void setBundleId(String bundleId) {
		this.bundleId = bundleId;
	}

	public String getWindowsUri() {
		return windowsUri;
	}

	public void setWindowsUri(String windowsUri) {
		this.windowsUri = windowsUri;
	}

}
