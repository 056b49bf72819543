/*
 * Builds License objects from repository nodes held by LicenseInfo, attaching to each the licencee
 * nodes that LicenseInfo finds for that licence. Saves and deletes of licences and licencees pass
 * straight to LicenseInfo. The finders map nodes through getInstanceWithRef or the same
 * License.getInstance call. They wrap RepositoryException in RuntimeException so the transaction
 * rolls back.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.LicenseInfo;
import au.com.priritra.bamboo.model.jcr.Licencee;
import au.com.priritra.bamboo.model.jcr.License;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("licenseLogic")
@Transactional
public class LicenseLogicImpl implements LicenseLogic {

    @Autowired
    private LicenseInfo licenseInfo;

    @Override
    public void save(final License license) {
        licenseInfo.save(license);
    }
    
    @Override
    public void save(final String licenseId, final Licencee licencee) {
        licenseInfo.save(licenseId, licencee);
    }

    @Override
    public void delete(final License license) {
        licenseInfo.delete(license);
    }

    @Override
    public void delete(final Licencee licencee) {
        licenseInfo.delete(licencee);
    }

    @Override
    public License getInstanceWithRef(Node node) {
        try {
            // The licencee lookup is keyed by the node's JCR identifier. NodeUtils.getList turns
            // its result into the list that License.getInstance takes.
            License license = License.getInstance(node, NodeUtils.getList(licenseInfo.findLicenceesById(node
                    .getIdentifier())));
            return license;
        } catch (final RepositoryException re) {
            throw new RuntimeException(re);
        }
    }

    @Override
    public License findById(final String id) {
        License license = null;
        // A null or empty id returns null without a repository lookup.
        if (StringUtils.isNotEmpty(id)) {
            final Node node = licenseInfo.findById(id);
            license = getInstanceWithRef(node);
        }
        return license;
    }
       
    /**
     * Performs the same lookup as findById but without the empty-id guard. It is not declared in
     * LicenseLogic, so it is reachable only through this class.
     */
    public License find(final String id) {
        License license = null;
            final Node node = licenseInfo.findById(id);
            license = getInstanceWithRef(node);
        return license;
    }

    @Override
    public List<License> find(SearchCriteria searchCriteria) {
        List<License> licenses = new ArrayList<License>();
        try {
            NodeIterator nodeIterator = licenseInfo.find(searchCriteria);
            while (nodeIterator.hasNext()) {
                Node node = nodeIterator.nextNode();
                // Each search result costs one more licencee lookup, so a search returning 5
                // licences makes 6 LicenseInfo queries.
                licenses.add(License.getInstance(node, NodeUtils.getList(licenseInfo.findLicenceesById(node.getIdentifier()))));
            }
        } catch (final RepositoryException re) {
            throw new RuntimeException(re);
        }
        return licenses;
    }

    @Override
    public List<Licencee> findAllLicencees(String licenseId) {
        Iterator<Node> nodeIterator = null;
        List<Licencee> licencees = new ArrayList<Licencee>();
        try {
            Node licenseNode = licenseInfo.findById(licenseId);
            // The licencee lookup is keyed by the licenseId passed in. Each licencee node attached
            // to the resulting License is then mapped to a Licencee, and a null licencee
            // collection gives an empty list.
            License license= License.getInstance(licenseNode, NodeUtils.getList(licenseInfo.findLicenceesById(licenseId)));
            if (license.getLicencees() != null) {
                nodeIterator = license.getLicencees().iterator();
                while (nodeIterator.hasNext()) {
                    Node node = nodeIterator.next();
                    licencees.add(Licencee.getInstance(node));
                }
            }
        } catch (final RepositoryException re) {
            throw new RuntimeException(re);
        }
        return licencees;
    }

    @Override
    public boolean hasWeakReferences(String id) {
        return licenseInfo.hasWeakReferences(id);
    }

    @Override
    public License findGlobalLicense() {
        License license = null;
        try {
            Node node = licenseInfo.findGlobalLicenseNode();
            // When there is no global licence node, the result is null rather than an exception.
            if (node != null) {
                license = License.getInstance(node, NodeUtils.getList(licenseInfo.findLicenceesById(node
                        .getIdentifier())));
            }
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
        return license;
    }

    @Override
    public Licencee findLicencee(String licenceeName) {
        try {
            Node node = licenseInfo.findLicenceeNode(licenceeName);
            // A licencee name with no matching node gives null.
            return node != null ? Licencee.getInstance(node) : null;
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }

    }
}
