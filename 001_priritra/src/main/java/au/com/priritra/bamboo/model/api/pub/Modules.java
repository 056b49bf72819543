/*
 * Returns the module list together with a registration data map. The map is created in the
 * constructor and is never null, and each setter adds one key to it, so only the keys that were
 * set appear.
 */
package au.com.priritra.bamboo.model.api.pub;

import au.com.priritra.bamboo.model.jcr.Module;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class Modules {

	private List<Module> modules;
	private Map<String,Object> registrationData;
	
	public Modules() {
		registrationData = new HashMap<String,Object>();
	}

	public void setModules(List<Module> modules) {
		this.modules = modules;
	}

	public List<Module> getModules() {
		return modules;
	}

	public Map<String, Object> getRegistrationData() {
		return registrationData;
	}

	public void setDeviceSecureToken(String secureToken) {
		registrationData.put("deviceSecureToken", secureToken);
	}
	
	public void setXMPPServer(String xmppServer) {
		registrationData.put("xmppServer", xmppServer);
	}

	/**
	 * Null or empty input skips the put and leaves the key out. Otherwise the text is parsed, so
	 * 8080 is stored as the Integer 8080, while text that is not a plain integer, even with
	 * surrounding spaces, throws NumberFormatException.
	 */
	public void setXMPPPort(String xmppPort) {
		if (StringUtils.isNotEmpty(xmppPort)) {
			registrationData.put("xmppPort", Integer.valueOf(xmppPort));
		}
	}
	
	/**
	 * Stores the value under xmppBambooConsoleUser, not under a key named after the setter.
	 */
	public void setXMPPConnectionUser(String email) {
		registrationData.put("xmppBambooConsoleUser", email);
	}
	
}
