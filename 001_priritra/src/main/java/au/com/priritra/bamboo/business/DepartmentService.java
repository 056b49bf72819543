package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.Departments;
import au.com.priritra.bamboo.model.jcr.Department;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

/**
 * Department business logic
 */
public interface DepartmentService {

	/**
	 * Saves the {@link Department}
	 */
	void save(Department department);
	
	/**
	 * Deletes the {@link Department}
	 */
	void delete(Department department);
	
	/**
	 * Renames the {@link Department}
	 */
	void rename(String name, Department department);
	
	/**
	 * Finds the {@link Department} by id
	 */
	Department findById(String id);
	
	/**
	 * Finds all {@link Department}
	 */
	List<Department> findAll();

	/**
	 * Finds {@link Departments} by search criteria
	 */
	Departments findDepartments(SearchCriteria searchCriteria);
	
	/**
	 * Checks to see if any domain objects hold weak references to the Department 
	 */
	boolean hasWeakReferences(String id);

	/**
	 * Finds the {@link Department} by name
	 */
	Department findByName(String name);
	
}
