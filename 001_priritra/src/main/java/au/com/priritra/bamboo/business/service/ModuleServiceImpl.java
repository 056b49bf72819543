/*
 * Transactional facade over ModuleLogic, in which each method delegates one call. Reads run in
 * read-only transactions, and writes join or start a transaction. findAllModules wraps the full
 * module list in the Modules response type.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.ModuleService;
import au.com.priritra.bamboo.business.service.logic.ModuleLogic;
import au.com.priritra.bamboo.model.api.pub.Modules;
import au.com.priritra.bamboo.model.jcr.Module;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service to interact with module nodes
 */
@Service("moduleService")
@Transactional
public class ModuleServiceImpl implements ModuleService {

	@Autowired
	private ModuleLogic moduleLogic;

	@Override
	@Transactional(readOnly = true)
	public Module findById(final String id) {
		Module module = moduleLogic.findById(id);
		return module;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(Module module) {
		moduleLogic.save(module);
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void delete(Module module) {
		moduleLogic.delete(module);
	}

	@Override
	@Transactional(readOnly = true)
	public List<Module> findAll() {
		return moduleLogic.findAll();
	}

	@Override
	@Transactional(readOnly = true)
	public Modules findAllModules() {
		Modules modules = new Modules();
		List<Module> moduleList = findAll();
		modules.setModules(moduleList);
		return modules;
	}

	@Override
	@Transactional(readOnly = true)
	public boolean hasWeakReferences(final String id) {
		return moduleLogic.hasWeakReferences(id);
	}
}
