/*
 * Describes one role for output by its id, name, primary flag and responsibilities, and adds a
 * static helper that orders a list of roles with primary roles first and then by name.
 */
package au.com.priritra.bamboo.model.api.pub;

import au.com.priritra.bamboo.model.jcr.RoleResponsibility;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ApiRole {

	private String id;
	
	private boolean primary;

	private String name;
	
	private List<RoleResponsibility> roleResponsibilities;

	public boolean isPrimary() {
		return primary;
	}

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<RoleResponsibility> getRoleResponsibilities() {
		return roleResponsibilities;
	}

	public void setRoleResponsibilities(List<RoleResponsibility> roleResponsibilities) {
		this.roleResponsibilities = roleResponsibilities;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
	
	/**
	 * Sorts the given list in place and returns that same list, so an unmodifiable list fails, and
	 * a null list or a null element throws. Each key is 1 or 2 from the primary flag, followed by
	 * the trimmed name, with a null name read as empty: a primary Zulu gives 1Zulu, which sorts
	 * before 2Alpha. Names compare case-sensitively, so Bravo comes before alpha, and equal keys
	 * keep their input order.
	 */
	public static List<ApiRole> sortByRolePosition(List<ApiRole> apiRoles) {
		Collections.sort(apiRoles, new Comparator<ApiRole>() {
			@Override
			public int compare(ApiRole o1, ApiRole o2) {
				String sortOrder1 = (o1.isPrimary()?"1":"2")+StringUtils.trimToEmpty(o1.getName());
				String sortOrder2 = (o2.isPrimary()?"1":"2")+StringUtils.trimToEmpty(o2.getName());
				return sortOrder1.compareTo(sortOrder2);
			}
			
		});
		return apiRoles;
	}
	
}
