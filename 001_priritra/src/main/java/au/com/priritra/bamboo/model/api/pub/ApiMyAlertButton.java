package au.com.priritra.bamboo.model.api.pub;

import au.com.priritra.bamboo.model.jcr.BaseModel;

/**
 * My Alert Button state of a person; all flags are false until set.
 */
public class ApiMyAlertButton extends BaseModel {

	private boolean enabled;

	private boolean activated;

	private boolean success;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isActivated() {
		return activated;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

}
