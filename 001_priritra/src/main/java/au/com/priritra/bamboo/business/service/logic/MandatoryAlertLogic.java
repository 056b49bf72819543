package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.jcr.MandatoryAlert;

/**
 * Only a single mandatory alert is read and saved; there is no lookup by id.
 */
public interface MandatoryAlertLogic {
    /**
     * Get mandatory alert.
     * 
     * @return
     */
    MandatoryAlert findMandatoryAlert();

    /**
     * SAVE Mandatory alert.
     * 
     * @param mandatoryAlert
     */
    void save(MandatoryAlert mandatoryAlert);
}
