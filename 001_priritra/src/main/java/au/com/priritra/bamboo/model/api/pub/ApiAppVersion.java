/*
 * Builds a map that a bean serializer exposes as the version property; setIphoneVersion stores its
 * value under the key iphone, and a second call overwrites the first.
 */
package au.com.priritra.bamboo.model.api.pub;

import java.util.HashMap;
import java.util.Map;

public class ApiAppVersion {

	private Map<String,String> versionMap;
	
	public ApiAppVersion() {
		versionMap = new HashMap<String,String>();
	}

	public void setIphoneVersion(String appVersion) {
		versionMap.put("iphone", appVersion);
	}

	public Map<String,String> getVersion() {
		return versionMap;
	}
	
}
