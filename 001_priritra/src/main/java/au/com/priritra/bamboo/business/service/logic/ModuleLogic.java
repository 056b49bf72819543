/*
 * Contract for saving, deleting and looking up Module records by id, by path or all at once, plus
 * a weak-reference check.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.jcr.Module;

import java.util.List;

public interface ModuleLogic {
	
	public void save(Module module);

	public void delete(Module module);
	
	public Module findById(String id);

	public Module findByPath(String path);

	public List<Module> findAll();
	
	public boolean hasWeakReferences(String id);

}
