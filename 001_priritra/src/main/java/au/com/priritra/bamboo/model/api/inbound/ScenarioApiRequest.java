/*
 * Wraps a batch of inbound scenarios with the server API token sent in the same request; both
 * fields start null and are set through plain setters.
 */
package au.com.priritra.bamboo.model.api.inbound;

import java.util.List;

public class ScenarioApiRequest 
{
	private String serverApiToken;

	private List<ScenarioApi> scenarios;

	public String getServerApiToken()
	{
		return serverApiToken;
	}

	public void setServerApiToken(String serverApiToken)
	{
		this.serverApiToken = serverApiToken;
	}

	public List<ScenarioApi> getScenarios()
	{
		return scenarios;
	}

	public void setScenarios(List<ScenarioApi> scenarios) 
	{
		this.scenarios = scenarios;
	}
}
