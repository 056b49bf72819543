package au.com.priritra.bamboo.model.api.pub;

/**
 * API object reporting whether the device data date was updated; serializes as success.
 */
public class ApiDeviceStatus {

	private boolean success;

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

}
