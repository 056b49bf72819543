/*
 * Declares storage and lookup of modules, a Modules listing of all of them, and a check for weak
 * references to a module id.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.pub.Modules;
import au.com.priritra.bamboo.model.jcr.Module;

import java.util.List;

public interface ModuleService {
	void save(Module module);
	void delete(Module module);
	Module findById(String id);
	List<Module> findAll();
	Modules findAllModules();
	boolean hasWeakReferences(String id);
}
