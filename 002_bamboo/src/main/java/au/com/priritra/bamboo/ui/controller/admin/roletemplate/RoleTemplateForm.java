/*
 * Form backing object for the role template handlers. It carries the template being bound, the
 * criteria for the list API and, for copy and rename, the id handed to the service next to the
 * template.
 */
package au.com.priritra.bamboo.ui.controller.admin.roletemplate;

import au.com.priritra.bamboo.model.jcr.RoleTemplate;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

public class RoleTemplateForm {

	private RoleTemplate roleTemplate;
	private SingleFieldSearchCriteria searchCriteria;
	/**
	 * Bound only from request parameters and null unless the request supplies it.
	 */
	private String fromRoleTemplateId;
	
	public RoleTemplate getRoleTemplate() {
		return roleTemplate;
	}
	
	public void setRoleTemplate(RoleTemplate roleTemplate) {
		this.roleTemplate = roleTemplate;
	}

	public void setSearchCriteria(SingleFieldSearchCriteria searchCriteria) {
		this.searchCriteria = searchCriteria;
	}

	public SingleFieldSearchCriteria getSearchCriteria() {
		return searchCriteria;
	}

	public void setFromRoleTemplateId(String fromRoleTemplateId) {
		this.fromRoleTemplateId = fromRoleTemplateId;
	}

	public String getFromRoleTemplateId() {
		return fromRoleTemplateId;
	}
	
}
