/*
 * Declares saving, initialising and fetching the mandatory alert; the finder takes no id.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.jcr.MandatoryAlert;

public interface MandatoryAlertService {
	void save(MandatoryAlert mandatoryAlert);
	void initMandatoryAlert();
	MandatoryAlert findMandatoryAlert();
}
