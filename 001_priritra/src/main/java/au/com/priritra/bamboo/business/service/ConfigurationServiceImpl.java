/*
 * Exposes the global configuration and iPhone app distribution records to the rest of the
 * application by passing storage work to ConfigurationLogic and then keeping dependent state in
 * step. Writes to configuration or distributions are followed by a call to the repository service
 * with one of two injected refresh URLs, so an external API cache reloads, and a new app build
 * also triggers an app-update notification. A static map on Constants serves as a shared
 * in-process cache of ipa records, filled lazily or by an explicit refresh. The XMPP import and
 * removal operations share a lock flag and a progress string stored on the global configuration
 * itself, which the progress-update methods later write to.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.business.NotificationService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.RepositoryService;
import au.com.priritra.bamboo.business.service.logic.ConfigurationLogic;
import au.com.priritra.bamboo.business.service.logic.PersonLogic;
import au.com.priritra.bamboo.business.service.logic.RepositoryLogic;
import au.com.priritra.bamboo.business.service.logic.XMPPLogic;
import au.com.priritra.bamboo.model.api.pub.ApiAppVersion;
import au.com.priritra.bamboo.model.api.pub.Publication;
import au.com.priritra.bamboo.model.api.pub.PublishResult;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.IphoneCert;
import au.com.priritra.bamboo.model.jcr.IphoneDist;
import au.com.priritra.bamboo.model.jcr.IphoneIpa;
import au.com.priritra.bamboo.model.jcr.Person;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

/**
 * Spring Service implementation for configuration operations.
 * 
 */
@Service("configurationService")
@Transactional
public class ConfigurationServiceImpl implements ConfigurationService {
	
	private static final Log LOG = LogFactory.getLog(ConfigurationServiceImpl.class);
	
	/**
	 * REST API refresh configuration and iphone ipa URL
	 */
	@Autowired
	@Value("${bamboo.api.refresh.configuration.url}")
	private String apiRefreshConfigurationUrl;

	/**
	 * Passed to the repository service after any upload, update or deletion of an iPhone
	 * distribution, while the configuration URL above is used only after save.
	 */
	@Autowired
	@Value("${bamboo.api.refresh.ipa.url}")
	private String apiRefreshIphoneIpaUrl;

	/**
	 * Service layer for configuration operations.
	 */
	@Autowired
	private ConfigurationLogic configurationLogic;

	/**
	 * Service layer for notification operations.
	 */
	@Autowired
	private NotificationService notificationService;

	/**
	 * Service layer for repository operations.
	 */
	@Autowired
	private RepositoryLogic repositoryLogic;
	
	/**
	 * Service layer for person operations.
	 */
	@Autowired
	private PersonLogic personLogic;
	
	/**
	 * Service layer for xmpp operations.
	 */
	@Autowired
	private XMPPLogic xmppLogic;
	
	/**
	 * Service layer for repository operations for API cache refresh.
	 */
	@Autowired
	private RepositoryService repositoryService;
	
	/**
	 * Service layer for person operations.
	 */
	@Autowired
	private PersonService personService;

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(readOnly = true)
	public Configuration findGlobalConfiguration() {
		Configuration configuration = configurationLogic.findGlobalConfiguration();
		return configuration;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(readOnly = true)
	public Configuration findById(String id) {
		Configuration configuration = configurationLogic.findById(id);
		return configuration;
	}
	
	@Override
	@Transactional(readOnly = true)
	public IphoneIpa findIphoneIpa(String bundleId) {
		IphoneIpa iphoneIpa = configurationLogic.findIphoneIpa(bundleId);
		return iphoneIpa;
	}
	
	/**
	 * Get iphone ipa info.
	 * 
	 * @param bundleId - app bundle id
	 * @return iphone ipa from cache
	 */
	@Override
	@Transactional(readOnly = true)
	public IphoneIpa findIphoneIpaCached(String bundleId) {
		// The shared map is reloaded whenever it is null or empty, so a map that loaded with no
		// entries is queried again on every call; an unknown bundle id returns null rather than
		// throwing.
		IphoneIpa iphoneIpaCached = null;
		if (Constants.IPHONE_IPA_MAP == null || Constants.IPHONE_IPA_MAP.isEmpty()) {
			Constants.IPHONE_IPA_MAP = configurationLogic.refreshIphoneIpaMapCache();
		}
		// The refresh result is checked again because this code does not assume the logic layer
		// returns a non-null map.
		if (Constants.IPHONE_IPA_MAP != null) {
			iphoneIpaCached = Constants.IPHONE_IPA_MAP.get(bundleId);
		}
		return iphoneIpaCached;
	}
	
	@Override
	@Transactional(readOnly = true)
	public IphoneCert findIphoneCert(String bundleId) {
		IphoneCert iphoneCert = configurationLogic.findIphoneCert(bundleId);
		return iphoneCert;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(Configuration configuration) {
		// The configuration is persisted first so that the admin node setup and the XMPP
		// reconnection, which reads the global configuration back, see the new values; the API
		// cache is refreshed last.
		configurationLogic.save(configuration);
		
		// re-initialise default admin user nodes and the xmpp admin connection
		repositoryLogic.initDefaultAdminUserNodes();
		xmppLogic.refreshAdminConnection(configurationLogic.findGlobalConfiguration());
		
		//API Cache - Refresh config url
		refreshApiCache();
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void delete(Configuration configuration) {
		configurationLogic.delete(configuration);
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void upload(CommonsMultipartFile fileData,
			CommonsMultipartFile certFile,
			IphoneDist iphoneDist) {
		// Unlike update, an upload always sends the app-update notification for the distribution's
		// bundle id, after the ipa cache refresh.
		configurationLogic.upload(fileData, certFile, iphoneDist);
		
		//API Cache - Refresh ipa url
		refreshApiIphoneIpaCache();
		notificationService.notifyAppUpdate(iphoneDist.getBundleId());
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void update(CommonsMultipartFile fileData,
			CommonsMultipartFile certFile,
			IphoneDist iphoneDist) {
		configurationLogic.update(fileData, certFile, iphoneDist);
		
		//API Cache - Refresh ipa url
		refreshApiIphoneIpaCache();
		// Only a replacement build counts as an app update: an edit that sends no file, or a file
		// part with an empty original name, refreshes the cache but sends no notification.
		if (fileData != null && StringUtils.isNotEmpty(fileData.getOriginalFilename())) {
			notificationService.notifyAppUpdate(iphoneDist.getBundleId());
		}
	}

	@Override
	@Transactional(readOnly = true)
	public ApiAppVersion findLatestAppVersion(String appBundleId) {
		// Only the iPhone version is filled in, looked up for the given bundle id on the global
		// configuration.
		Configuration configuration = configurationLogic.findGlobalConfiguration();
		ApiAppVersion apiAppVersion = new ApiAppVersion();
		apiAppVersion.setIphoneVersion(configuration.getIphoneAppVersion(appBundleId));
		return apiAppVersion;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void importUsers() {
		// Each person returned by find(null, false) that has a non-null username is added to LDAP;
		// persons without a username are skipped.
		List<Person> persons = personLogic.find(null, false);
		for (Person p : persons) {
			if (p.getUsername() != null) {
				p.setPassword("Password1");
				personLogic.addUserToLdap(p);
			}
		}
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public String importUsersToXMPP(MessageSourceAccessor msa) {

		String progress = "";
		Configuration config = this.findGlobalConfiguration();
		
		/** start this operation only if no other xmpp operation is in progress */
		if (config.isXmppLock()) {
			// When the lock is already held nothing starts, and the caller gets the in-progress
			// message followed by the stored progress text.
			progress = msa.getMessage("admin.configuration.xmppInProgress") + config.getXmppProgressStr();
		} else {

			// Taking the lock: the lock flag, the write-progress flag and an emptied progress
			// string are committed together, and the last-modified time after that commit becomes
			// this caller's token.
			config.setXmppLock(true);
			config.setXmppWriteProgressStr(true);
			config.setXmppProgressStr("");
			configurationLogic.saveAndCommit(config);
			long lockAquiredTimestamp = config.getLastModifiedDatetime().getTime();
			
			/** check if lock aquired */
			config = this.findGlobalConfiguration();
			// A different last-modified time on the re-read configuration means another writer
			// saved after this one, so the import is not started; for example, a token of 1000
			// against a re-read 1005 reports in progress.
			if (lockAquiredTimestamp != config.getLastModifiedDatetime().getTime()) {
				progress = msa.getMessage("admin.configuration.xmppInProgress") + config.getXmppProgressStr();
			} else {
				xmppLogic.importUsersToXmpp(msa);
				progress = msa.getMessage("admin.configuration.xmppStartImport");
			}
		}

		return progress;
	}
	
	@Override
	public String removeUsersFromXMPP(MessageSourceAccessor msa) {
		String progress = "";
		Configuration config = this.findGlobalConfiguration();

		/** start this operation only if no other xmpp operation is in progress */
		if (config.isXmppLock()) {
			progress = msa.getMessage("admin.configuration.xmppInProgress") + config.getXmppProgressStr();
		} else {

			// Same lock steps as importUsersToXMPP; only the XMPP call and the returned message
			// key differ.
			config.setXmppLock(true);
			config.setXmppWriteProgressStr(true);
			config.setXmppProgressStr("");
			configurationLogic.saveAndCommit(config);
			long lockAquiredTimestamp = config.getLastModifiedDatetime().getTime();
			
			/** check if lock aquired */
			config = this.findGlobalConfiguration();
			if (lockAquiredTimestamp != config.getLastModifiedDatetime().getTime()) {
				progress = msa.getMessage("admin.configuration.xmppInProgress") + config.getXmppProgressStr();
			} else {
				xmppLogic.removeUsersFromXMPP(msa);
				progress = msa.getMessage("admin.configuration.xmppStartDelete");
			}
		}
		
		return progress;
	}

	@Override
	public String saveAllUsers() {
		List<Person> allPersons = personService.findAll();
		Person person = null;
		for (Person eachPerson : allPersons) {
			// Each person is loaded again by id before saving, so the save receives the record as
			// findById returns it rather than the entry from findAll; the method always returns
			// null.
			person = personService.findById(eachPerson.getId());
			personService.savePersonWithPositionsAndDataGroups(person);
		}

		return null;
	}

	@Override
	public void updateXMPPProgress(MessageSourceAccessor msa) {
		// Up to three attempts, each reading a fresh configuration: any exception is logged as a
		// warning and retried, and after the third failure the method returns without raising
		// anything. A placeholder message is stored only when no progress text exists yet, so
		// existing progress is kept.
		int retry = 0;
		while (retry < 3) {
			try {
				Configuration config = this.findGlobalConfiguration();
				config.setXmppWriteProgressStr(true);
				if (StringUtils.isEmpty(config.getXmppProgressStr())) {
					config.setXmppProgressStr(msa.getMessage("admin.configuration.xmppWaitingProgressUpdate"));
				}
				configurationLogic.saveAndCommit(config);
				break;
			} catch (Exception e) {
				LOG.warn(e);
				retry++;
			}
		}
	}
	
	@Override
	public void updatePublishProgress(MessageSourceAccessor msa) {
		// Mirrors updateXMPPProgress for the publish progress fields, with the same three-attempt
		// limit and the same silent return after the last failure.
		int retry = 0;
		while (retry < 3) {
			try {
				Configuration config = this.findGlobalConfiguration();
				config.setPublishWriteProgressStr(true);
				if (StringUtils.isEmpty(config.getPublishProgressStr())) {
					config.setPublishProgressStr(msa.getMessage("admin.configuration.publishWaitingProgressUpdate"));
				}
				configurationLogic.saveAndCommit(config);
				break;
			} catch (Exception e) {
				LOG.warn(e);
				retry++;
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(readOnly = true)
	public PublishResult refreshConfigurations() {
		// Failures are reported in the result rather than thrown: the code becomes PUBLISH_FAIL
		// and the message is the exception's message.
		PublishResult result = new PublishResult();
		try {
			Configuration configuration = configurationLogic.findGlobalConfiguration();
			configurationLogic.updateConfigurationCache(configuration);
			result.setCode("PUBLISH_SUCCESS");
		} catch (Exception e) {
			LOG.error(e);
			result.setCode("PUBLISH_FAIL");
			result.setMessage(e.getMessage());
		}

		return result;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(readOnly = true)
	public PublishResult refreshIphoneIpa() {
		PublishResult result = new PublishResult();
		try {
			// The shared static map is replaced as a whole, so findIphoneIpaCached sees the new
			// entries on its next call; if the refresh throws, the previous map stays in place.
			Constants.IPHONE_IPA_MAP = configurationLogic.refreshIphoneIpaMapCache();
			result.setCode("PUBLISH_SUCCESS");
		} catch (Exception e) {
			LOG.error(e);
			result.setCode("PUBLISH_FAIL");
			result.setMessage(e.getMessage());
		}

		return result;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(readOnly = true)
	public Publication refreshApiCache() {		
		// Returns what the repository service reports for the configuration refresh URL; save
		// calls this and ignores the result.
		return repositoryService.refreshApiCache(apiRefreshConfigurationUrl);
	}
	
	/**
	 * Refresh the API cache through the iphone ipa refresh URL.
	 */
	@Transactional(readOnly = true)
	public Publication refreshApiIphoneIpaCache() {
		// Called by upload, update and deleteIphoneDist after their writes, each of which ignores
		// the returned publication.
		return repositoryService.refreshApiCache(apiRefreshIphoneIpaUrl);
	}
	
	@Override
	public void deleteIphoneDist(String bundleId) {
		// Deleting a distribution refreshes the ipa cache but sends no app-update notification.
		configurationLogic.deleteIphoneDist(bundleId);		

		//API Cache - Refresh ipa url
		refreshApiIphoneIpaCache();
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void saveExportSettings(Configuration configuration,
			CommonsMultipartFile companyLogo) {
		// No API cache refresh or admin reinitialisation follows here, unlike save.
		configurationLogic.saveExportSettings(configuration,
				companyLogo);
	}
}
