/*
 * Wraps a single alert button object under the property myAlertButton; it is null until set.
 */
package au.com.priritra.bamboo.model.api.pub;

public class ApiMyAlertButtons {

	private ApiMyAlertButton myAlertButton;
	public void setMyAlertButton(ApiMyAlertButton myAlertButton) {
		this.myAlertButton = myAlertButton;
	}
	public ApiMyAlertButton getMyAlertButton() {
		return myAlertButton;
	}
	
}
