package au.com.priritra.bamboo.model.api.pub;

/**
 * API object reporting whether the device audit trails were accepted; serializes as success.
 */
public class ApiAudit {

	private boolean success;

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

}
