/*
 * Spring service for licence records, delegating lookups, saves and deletes to LicenseLogic inside
 * read-only or REQUIRED transactions. It also offers two refresh operations: one re-initialises
 * the client licence through RepositoryLogic and reports the outcome as a PublishResult code
 * instead of throwing, and one asks RepositoryService to refresh the API cache at a URL taken from
 * configuration.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.LicenseService;
import au.com.priritra.bamboo.business.RepositoryService;
import au.com.priritra.bamboo.business.service.logic.LicenseLogic;
import au.com.priritra.bamboo.business.service.logic.RepositoryLogic;
import au.com.priritra.bamboo.model.api.pub.Publication;
import au.com.priritra.bamboo.model.api.pub.PublishResult;
import au.com.priritra.bamboo.model.jcr.Licencee;
import au.com.priritra.bamboo.model.jcr.License;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("licenseService")
@Transactional
public class LicenseServiceImpl implements LicenseService {

	private static final Log LOG = LogFactory.getLog(LicenseServiceImpl.class);

	/**
	 * Resolved from the bamboo.api.refresh.license.url property and passed unchanged to
	 * refreshApiCache.
	 */
	@Autowired
	@Value("${bamboo.api.refresh.license.url}")
	private String apiRefreshLicenseUrl;

	@Autowired
	private LicenseLogic licenseLogic;

	@Autowired
	private RepositoryLogic repositoryLogic;

	@Autowired
	private RepositoryService repositoryService;


	@Override
	@Transactional(readOnly = true)
	public License findById(String id) {
		License license = licenseLogic.findById(id);
		return license;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(License license) {
		licenseLogic.save(license);

	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(String licenseId, Licencee licencee) {
		// Delegates with the id rather than a loaded License, so resolving the id is left to
		// LicenseLogic.
		licenseLogic.save(licenseId,licencee);
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void delete(License license) {
		licenseLogic.delete(license);
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void delete(Licencee licencee) {
		licenseLogic.delete(licencee);
	}

	@Override
	@Transactional(readOnly = true)
	public List<License> findAll() {
	    // Null criteria here, while findLicenses and findAll(SearchCriteria) pass the caller's
	    // criteria to the same find method.
	    return licenseLogic.find(null);
	}

	@Transactional(readOnly = true)
	public List<License> findLicenses(SearchCriteria searchCriteria) {
		List<License> licenseList = licenseLogic.find(searchCriteria);
		return licenseList;
	}

	@Override
	@Transactional(readOnly = true)
	public boolean hasWeakReferences(String id) {
	    return licenseLogic.hasWeakReferences(id);
	}

	@Override
	@Transactional(readOnly = true)
	public List<License> findAll(SearchCriteria searchCriteria) {
		List<License> license = licenseLogic.find(searchCriteria);
		return license;
	}

	@Override
	@Transactional(readOnly = true)
	public License findGlobalLicense() {
		License license = licenseLogic.findGlobalLicense();
		return license;
	}
	
	@Override
    @Transactional(readOnly = true)
	public PublishResult refreshClientLicense() {
		PublishResult result = new PublishResult();
		try {
			repositoryLogic.initClientLicense();
	        result.setCode("PUBLISH_SUCCESS");
		}
		catch (Exception e) {
			LOG.error(e);
            result.setCode("PUBLISH_FAIL");
            result.setMessage(e.getMessage());
		}
		return result;
	}
	
	@Override
    @Transactional(readOnly = true)
	public Publication refreshApiCache() {
		return repositoryService.refreshApiCache(apiRefreshLicenseUrl);
	}
}
