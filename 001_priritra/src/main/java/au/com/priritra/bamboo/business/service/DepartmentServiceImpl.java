/*
 * Spring service for departments that passes each call to DepartmentLogic inside a transaction.
 * Lookups run read-only, and writes use REQUIRED propagation, so they join a caller's transaction
 * or start one. Search results are wrapped in a Departments container, and findAll is the same
 * search with null criteria.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.DepartmentService;
import au.com.priritra.bamboo.business.service.logic.DepartmentLogic;
import au.com.priritra.bamboo.model.api.admin.Departments;
import au.com.priritra.bamboo.model.jcr.Department;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * DepartmentServiceImpl service class used to execute all operations related
 * to the Departments. Some basic operations are getting the department by id,
 * finding all the departments, save/delete a department.
 * 
 */
@Service("departmentService")
@Transactional
public class DepartmentServiceImpl implements DepartmentService {

	/**
	 * Holds all department storage and query work; this class adds only transaction bounds and the
	 * result wrapper.
	 */
	@Autowired
	private DepartmentLogic departmentLogic;

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.priritra.bamboo.business.DepartmentService#findById(java.lang. String)
	 */
	@Override
	@Transactional(readOnly = true)
	public Department findById(final String id) {
		// Returns whatever the logic finds for this id, without changing it.
		final Department department = departmentLogic.findById(id);
		return department;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.priritra.bamboo.business.DepartmentService#save(au.com.priritra
	 * .bamboo.model.jcr. Department)
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(final Department department) {
		// Runs inside a REQUIRED transaction, so a runtime exception escaping the logic marks the
		// caller's transaction for rollback too.
		departmentLogic.save(department);		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.priritra.bamboo.business.DepartmentService#delete(au.com.priritra
	 * .bamboo.model.jcr. Department)
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void delete(final Department department) {
		departmentLogic.delete(department);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * au.com.priritra.bamboo.business.DepartmentService#rename(java.lang.String,
	 * au.com.priritra .bamboo.model.jcr.Department)
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void rename(final String fromDepartmentId, final Department department) {
		// Both arguments are handed to the logic unchanged.
		departmentLogic.rename(fromDepartmentId, department);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.priritra.bamboo.business.DepartmentService#findAll()
	 */
	@Override
	@Transactional(readOnly = true)
	public List<Department> findAll() {
		// Passes null criteria to the same find that findDepartments uses.
		return departmentLogic.find(null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * au.com.priritra.bamboo.business.DepartmentService#findDepartments(au.com
	 * .deloitte.bamboo. model.searchcriteria.SearchCriteria)
	 */
	@Override
	@Transactional(readOnly = true)
	public Departments findDepartments(final SearchCriteria searchCriteria) {
		// Fills the Departments container with the logic's list through setItems.
		Departments departments = new Departments();
		final List<Department> departmentList = departmentLogic.find(searchCriteria);
		departments.setItems(departmentList);
		return departments;
	}

	@Override
	@Transactional(readOnly = true)
	public boolean hasWeakReferences(final String id) {
		// Read-only check answered entirely by the logic.
		return departmentLogic.hasWeakReferences(id);
	}

	@Override
	public Department findByName(String name) {
		return departmentLogic.findByName(name);
	}

}
