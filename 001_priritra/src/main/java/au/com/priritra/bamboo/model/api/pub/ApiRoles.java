/*
 * Response wrapper exposing ApiRole entries under roles; it stores the list without sorting it.
 */
package au.com.priritra.bamboo.model.api.pub;

import java.util.List;

public class ApiRoles {

	private List<ApiRole> roles;

	public void setRoles(List<ApiRole> roles) {
		this.roles = roles;
	}

	public List<ApiRole> getRoles() {
		return roles;
	}
	
	
	
}
