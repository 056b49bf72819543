/*
 * Pairs a server API token with a list of third-party contacts in one inbound request, using the
 * same contact type that ScenarioApi holds for each scenario.
 */
package au.com.priritra.bamboo.model.api.inbound;

import java.util.List;

public class ThirdPartyContactApiRequest {

	private String serverApiToken;

	private List<ThirdPartyContactApi> thirdPartyContacts;

	public String getServerApiToken() {
		return serverApiToken;
	}

	public void setServerApiToken(String serverApiToken) {
		this.serverApiToken = serverApiToken;
	}

	public List<ThirdPartyContactApi> getThirdPartyContacts() {
		return thirdPartyContacts;
	}

	public void setThirdPartyContacts(List<ThirdPartyContactApi> thirdPartyContacts) {
		this.thirdPartyContacts = thirdPartyContacts;
	}

}
