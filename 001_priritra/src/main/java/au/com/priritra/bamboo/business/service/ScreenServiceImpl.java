/*
 * Spring service for screens that forwards each call to ScreenLogic, with read-only transactions
 * for lookups and reference checks and REQUIRED ones for save and delete. The three code-based
 * finders all call the same findScreenByCode with the same arguments. For a given code and parent
 * id, they therefore return the same result whatever the method's name.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.ScreenService;
import au.com.priritra.bamboo.business.service.logic.ScreenLogic;
import au.com.priritra.bamboo.model.jcr.Screen;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("screenService")
@Transactional
public class ScreenServiceImpl implements ScreenService {
	
	/**
	 * Only collaborator; no mapper or mix-ins are involved in this service.
	 */
	@Autowired private ScreenLogic screenLogic;

	@Override
	@Transactional(readOnly = true)
	public Screen findById(String id) {
		return screenLogic.findById(id);
	}
	
	@Override
	@Transactional(readOnly = true)
	public Screen findActivityScreenByCode(String code, String parentId) {
		return screenLogic.findScreenByCode(code, parentId);
	}
	
	@Override
	@Transactional(readOnly = true)
	public Screen findRoleResponsibilityScreenByCode(String code, String parentId) {
		return screenLogic.findScreenByCode(code, parentId);
	}
	
	@Override
	@Transactional(readOnly = true)
	public Screen findRoleResponsibilityTemplateScreenByCode(String code, String parentId) {
		return screenLogic.findScreenByCode(code, parentId);
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(Screen screen) {
		screenLogic.save(screen);
	}
	
  @Override
  @Transactional(propagation = Propagation.REQUIRED)
	public void delete(Screen screen) {
		screenLogic.delete(screen);
	}
	
	@Override
	@Transactional(readOnly = true)
	public List<Screen> findAll() {
	  // Null is passed as the criteria, so what that selects is decided by ScreenLogic.find.
	  return screenLogic.find(null);
	}
	
	@Override
	@Transactional(readOnly = true)
	public boolean hasWeakReferences(String id) {
		return screenLogic.hasWeakReferences(id);
	}
	
	@Override
	@Transactional(readOnly = true)
  public boolean hasReferToIdReferences(String referToId) {
	  return screenLogic.hasReferToIdReferences(referToId);
	}

}
