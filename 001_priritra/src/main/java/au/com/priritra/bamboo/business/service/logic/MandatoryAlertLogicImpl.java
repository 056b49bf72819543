/*
 * Reads and stores the mandatory alert through MandatoryAlertInfo. When loading, it resolves the
 * person ids in the alert's "assignTo" property through PersonLogic.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.MandatoryAlertInfo;
import au.com.priritra.bamboo.model.jcr.MandatoryAlert;
import au.com.priritra.bamboo.utils.NodeUtils;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("mandatoryAlertLogic")
@Transactional
public class MandatoryAlertLogicImpl implements MandatoryAlertLogic {

    @Autowired
    private MandatoryAlertInfo mandatoryAlertInfo;

    @Autowired
    private PersonLogic personLogic;

    /**
     * {@inheritDoc}
     */
    @Override
    public MandatoryAlert findMandatoryAlert() {
        final Node node = mandatoryAlertInfo.findMandatoryAlertNode();
        // The alert is always returned with its assigned persons loaded.
        return getInstanceWithRef(node);
    }

    /**
     * Get instance with references.
     * 
     * @param node
     * @return
     */
    private MandatoryAlert getInstanceWithRef(Node node) {
        try {
            // The "assignTo" strings are person ids, which personLogic.findByIds turns into the
            // persons attached to the alert. A RepositoryException becomes a RuntimeException so
            // the transaction rolls back.
            return MandatoryAlert.getInstance(node, personLogic.findByIds(NodeUtils.getStrings(node, "assignTo")));
        } catch (final RepositoryException re) {
            throw new RuntimeException(re);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save(final MandatoryAlert mandatoryAlert) {
        mandatoryAlertInfo.save(mandatoryAlert);
    }
}
