/*
 * Declares loading a single MandatoryAlert node, since the lookup takes no argument, and saving
 * the alert.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.MandatoryAlert;

import javax.jcr.Node;

public interface MandatoryAlertInfo {

    public Node findMandatoryAlertNode();

    public void save(MandatoryAlert mandatoryAlert);

}
