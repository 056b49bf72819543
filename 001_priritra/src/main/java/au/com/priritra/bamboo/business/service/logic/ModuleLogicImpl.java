/*
 * Thin service over ModuleInfo: save, delete and the weak-reference check pass straight through,
 * and each lookup maps the returned JCR node or nodes to Module objects with Module.getInstance,
 * rethrowing RepositoryException as RuntimeException.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.ModuleInfo;
import au.com.priritra.bamboo.model.jcr.Module;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("moduleLogic")
@Transactional
public class ModuleLogicImpl implements ModuleLogic {

	@Autowired
	private ModuleInfo moduleInfo;

	@Override
	public void save(Module module) {
		moduleInfo.save(module);
	}

	@Override
	public void delete(Module module) {
		moduleInfo.delete(module);
	}
	
	@Override
	public Module findById(String id) {
		Module module = null;
		try{
			Node node = moduleInfo.findById(id);
			module = Module.getInstance(node);
			return module;
		} catch(RepositoryException re){
			throw new RuntimeException(re);
		}
	}

	/**
	 * An unknown path gives a null node and therefore a null Module.
	 */
	@Override
	public Module findByPath(String path) {
		Module module = null;
		try {
			Node node = moduleInfo.findNodeByPath(path);
			if(node !=null){
				module = Module.getInstance(node);
			}
			
			return module;
		} catch(RepositoryException re){
			throw new RuntimeException(re);
		}

	}

	@Override
	public List<Module> findAll() {
		List<Module> modules = new ArrayList<Module>();
		try{
			NodeIterator nodeIterator = moduleInfo.findAll();
			while(nodeIterator.hasNext()){
				Node node = nodeIterator.nextNode();	
				modules.add(Module.getInstance(node));
			}
			
			return modules;
		} catch(RepositoryException re){
			throw new RuntimeException(re);
		}
	}

	@Override
	public boolean hasWeakReferences(String id) {
		return moduleInfo.hasWeakReferences(id);
	}
}
