/*
 * Form-backing bean for department screens, holding the department being created or edited, the
 * list search criteria, and the source department id used by rename. The controller pre-fills the
 * department and criteria so nested binding never starts from null.
 */
package au.com.priritra.bamboo.ui.controller.admin.department;

import au.com.priritra.bamboo.model.jcr.Department;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

public class DepartmentForm {

	private Department department;
	private SingleFieldSearchCriteria searchCriteria;
	private String fromDepartmentId;

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public void setSearchCriteria(
			SingleFieldSearchCriteria searchCriteria) {
		this.searchCriteria = searchCriteria;
	}

	public SingleFieldSearchCriteria getSearchCriteria() {
		return searchCriteria;
	}

	/**
	 * Read by rename as the id of the department being renamed from.
	 */
	public void setFromDepartmentId(String fromDepartmentId) {
		this.fromDepartmentId = fromDepartmentId;
		
	}

	public String getFromDepartmentId() {
		return fromDepartmentId;
	}

}
