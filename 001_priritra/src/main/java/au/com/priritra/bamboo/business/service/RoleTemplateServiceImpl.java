/*
 * Spring service for role templates that hands each call to RoleTemplateLogic within a
 * transaction. Lookups and the reference check are read-only, and save, delete, copy and rename
 * use REQUIRED. Results go back as the logic layer builds them; the criteria search wraps its list
 * in a RoleTemplates holder, and no serialization mix-ins are registered.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.RoleTemplateService;
import au.com.priritra.bamboo.business.service.logic.RoleTemplateLogic;
import au.com.priritra.bamboo.model.api.admin.RoleTemplates;
import au.com.priritra.bamboo.model.jcr.RoleTemplate;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("roleTemplateService")
@Transactional
public class RoleTemplateServiceImpl implements RoleTemplateService {
	
	/**
	 * Single collaborator; every method in this class forwards to it.
	 */
	@Autowired private RoleTemplateLogic roleTemplateLogic;
	
	@Override
	@Transactional(readOnly = true)
	public RoleTemplate findById(String id) {
		RoleTemplate roleTemplate = roleTemplateLogic.findById(id);
		return roleTemplate;
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(RoleTemplate roleTemplate) {
		roleTemplateLogic.save(roleTemplate);
	}
	
  @Override
  @Transactional(propagation = Propagation.REQUIRED)
	public void delete(RoleTemplate roleTemplate) {
		roleTemplateLogic.delete(roleTemplate);
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void copy(String fromRoleTemplateId, RoleTemplate newRoleTemplate) {
		roleTemplateLogic.copy(fromRoleTemplateId, newRoleTemplate);
	}
	
  @Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void rename(String fromRoleTemplateId, RoleTemplate newRoleTemplate) {
		roleTemplateLogic.rename(fromRoleTemplateId, newRoleTemplate);
	}

  @Override
  @Transactional(readOnly = true)
  public List<RoleTemplate> findAll() {
    // Null is passed in place of a criteria object, so what null selects is decided by
    // RoleTemplateLogic.find.
    return roleTemplateLogic.find(null);
  }
	
	@Override
	@Transactional(readOnly = true)
	public RoleTemplates findRoleTemplates(SearchCriteria searchCriteria) {
		RoleTemplates roleTemplates = new RoleTemplates();
	  // The list is handed to the holder without any sorting or filtering in this method.
	  List<RoleTemplate> roleTemplateList = roleTemplateLogic.find(searchCriteria);
		roleTemplates.setItems(roleTemplateList);
		return roleTemplates;
	}

	@Override
	@Transactional(readOnly = true)
	public boolean hasWeakReferences(String id) {
		return roleTemplateLogic.hasWeakReferences(id);
	}
}
