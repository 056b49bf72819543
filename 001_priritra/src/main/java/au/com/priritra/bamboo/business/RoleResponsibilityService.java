/*
 * Declares storage, copy, rename and lookup of role responsibilities by node id or external id, an
 * admin search, a weak-reference check and bulk save of inbound RoleResponsibilityApi items.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.RoleResponsibilities;
import au.com.priritra.bamboo.model.api.inbound.RoleResponsibilityApi;
import au.com.priritra.bamboo.model.jcr.RoleResponsibility;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

public interface RoleResponsibilityService {
	void save(RoleResponsibility roleResponsibility);
	/**
	 * Offers a list save of inbound items but no matching list delete.
	 */
	void save(List<RoleResponsibilityApi> roleResponsibilities);
	void delete(RoleResponsibility roleResponsibility);
	void copy(String newName, RoleResponsibility roleResponsibility);
	void rename(String oldName, RoleResponsibility roleResponsibility);
	RoleResponsibility findById(String nodeId);
	RoleResponsibility findByExternalId(String externalId);
	RoleResponsibilities findRoleResponsibilities(SearchCriteria criteria);
	boolean hasWeakReferences(String id);
}
