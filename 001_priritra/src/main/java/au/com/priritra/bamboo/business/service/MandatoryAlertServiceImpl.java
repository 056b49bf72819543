/*
 * Spring service for the single mandatory alert record, with a lookup, a save and a
 * create-if-missing initialiser, all delegating to MandatoryAlertLogic.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.MandatoryAlertService;
import au.com.priritra.bamboo.business.service.logic.MandatoryAlertLogic;
import au.com.priritra.bamboo.model.jcr.MandatoryAlert;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("mandatoryAlertService")
@Transactional
public class MandatoryAlertServiceImpl implements MandatoryAlertService {


	@Autowired
	private MandatoryAlertLogic mandatoryAlertLogic;
	

	@Override
	@Transactional(readOnly = true)
	public MandatoryAlert findMandatoryAlert() {
		MandatoryAlert mandatoryAlert = mandatoryAlertLogic.findMandatoryAlert();
		return mandatoryAlert;
	}

	/**
	 * REQUIRES_NEW runs this in its own transaction, suspending any caller's, so the created alert
	 * commits even if the caller later rolls back.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void initMandatoryAlert() {
		MandatoryAlert mandatoryAlert = mandatoryAlertLogic.findMandatoryAlert();

		// An alert is only created when the lookup returns null, so calling this again leaves an
		// existing alert untouched.
		if (mandatoryAlert == null) {
			mandatoryAlert = new MandatoryAlert();
			mandatoryAlert.setAssignTo(mandatoryAlert.getAssignTo());
			mandatoryAlertLogic.save(mandatoryAlert);
		}
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(MandatoryAlert mandatoryAlert) {
		mandatoryAlertLogic.save(mandatoryAlert);
	}


}
