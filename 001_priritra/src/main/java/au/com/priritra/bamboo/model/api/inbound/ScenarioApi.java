/*
 * Holds one scenario as received inbound: its name, its own external id, the external id of the
 * plan it belongs to, a sort order kept as text, three flags for hiding groups of contacts, and a
 * list of third-party contacts. Each field has a plain setter and getter, so a bean mapper can
 * fill it from a request body.
 */
package au.com.priritra.bamboo.model.api.inbound;

import java.util.List;

public class ScenarioApi 
{
	private String name;
	private String externalId;
	private String planExternalId;
	/**
	 * Stored as a String, with no parsing or range check here.
	 */
	private String sortOrder;
	/**
	 * Primitive flags, so each reads false until set.
	 */
	private boolean hidePlanScenarioContacts;
	private boolean hideOtherInternalContacts;
	private boolean hideThirdPartyContacts;
	/**
	 * Null until setThirdPartyContacts is called, which stores the given list reference as is.
	 */
	private List<ThirdPartyContactApi> thirdPartyContacts;

	public void setName(String name) 
	{
		this.name = name;
	}

	public String getName() 
	{
		return name;
	}

	public void setExternalId(String externalId) 
	{
		this.externalId = externalId;
	}

	public String getExternalId() 
	{
		return externalId;
	}

	public void setplanExternalId(String planExternalId) 
	{
		this.planExternalId = planExternalId;		
	}

	public String getPlanExternalId() 
	{
		return planExternalId;
	}

	public void setSortOrder(String sortOrder) 
	{
		this.sortOrder = sortOrder;
	}

	public String getSortOrder() 
	{
		return sortOrder;
	}
	
	public void setHidePlanScenarioContacts(boolean hidePlanScenarioContacts) 
	{
		this.hidePlanScenarioContacts = hidePlanScenarioContacts;
	}

	public boolean getHidePlanScenarioContacts() 
	{
		return hidePlanScenarioContacts;
	}

	public void setHideOtherInternalContacts(boolean hideOtherInternalContacts) 
	{
		this.hideOtherInternalContacts = hideOtherInternalContacts;
	}

	public boolean getHideOtherInternalContacts() 
	{
		return hideOtherInternalContacts;
	}

	public void setHideThirdPartyContacts(boolean hideThirdPartyContacts) 
	{
		this.hideThirdPartyContacts = hideThirdPartyContacts;
	}

	public boolean getHideThirdPartyContacts() 
	{
		return hideThirdPartyContacts;
	}

	public void setThirdPartyContacts(List<ThirdPartyContactApi> thirdPartyContacts) 
	{
		this.thirdPartyContacts = thirdPartyContacts;
	}

	public List<ThirdPartyContactApi> getThirdPartyContacts() 
	{
		return thirdPartyContacts;
	}
}
