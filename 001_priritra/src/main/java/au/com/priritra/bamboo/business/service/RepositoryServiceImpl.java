/*
 * Spring service that prepares the content repository and pushes its content out to the API
 * servers. The init methods create root folders, default nodes and memory-bounded caches for the
 * admin, device-data and device-audit areas, then load the global configuration into its cache.
 * Both publish paths call the export URL and then, only after a PUBLISH_SUCCESS reply, the import
 * URL on each comma-separated API server, collecting one result per server. After that they send
 * registration emails, stamp the publish date and notify listeners. publish() guards the run with
 * a lock flag in the stored global configuration, and initAdmin() clears that flag when it still
 * names this server.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.NotificationService;
import au.com.priritra.bamboo.business.RepositoryService;
import au.com.priritra.bamboo.business.service.logic.ConfigurationLogic;
import au.com.priritra.bamboo.business.service.logic.EmailLogic;
import au.com.priritra.bamboo.business.service.logic.LicenceeLogic;
import au.com.priritra.bamboo.business.service.logic.PersonLogic;
import au.com.priritra.bamboo.business.service.logic.RepositoryLogic;
import au.com.priritra.bamboo.business.service.logic.XMPPLogic;
import au.com.priritra.bamboo.model.AuthenticatedUserDetails;
import au.com.priritra.bamboo.model.api.admin.PublishResult;
import au.com.priritra.bamboo.model.api.pub.Publication;
import au.com.priritra.bamboo.model.api.pub.PublishDetail;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.Licencee;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.utils.BrowserUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestTemplate;

/**
 * Business Repository service implementation
 */
@Service(value = "repositoryService")
@Transactional
public class RepositoryServiceImpl implements RepositoryService {
	
	private static final Log LOG = LogFactory.getLog(RepositoryServiceImpl.class);

	/**
	 * Path appended to each API server base URL for the import call. It is only called after that
	 * server's export replied PUBLISH_SUCCESS.
	 */
	@Autowired
	@Value(value = "${bamboo.api.import.url}")
	private String apiImportUrl;
	
	@Autowired
	@Value(value = "${bamboo.api.export.url}")
	private String apiExportUrl;
	
	/**
	 * Passed to Thread.sleep, so it is a number of milliseconds that refreshApiCache waits before
	 * contacting any server.
	 */
	@Autowired
	@Value(value = "${bamboo.api.refresh.delay}")
	private int apiRefreshDelay;
	
	/**
	 * Recorded as the lock holder when publish() takes the lock. initAdmin() compares it against
	 * the stored holder to decide whether to clear a leftover lock.
	 */
	@Autowired
	@Value(value = "${bamboo.xmpp.resourcename}")
	private String publishServerResourceId;

	@Autowired
	private RepositoryLogic repositoryLogic;

	@Autowired
	private ConfigurationLogic configurationLogic;

	@Autowired
	private PersonLogic personLogic;

	@Autowired
	private EmailLogic emailLogic;

	@Autowired
	private XMPPLogic xmppLogic;
	
	@Autowired
	private LicenceeLogic licenceeLogic;
	
	@Autowired
	private NotificationService notificationService;
	
	/**
	 * Wrapped in a MessageSourceAccessor per call to resolve the admin.* keys shown in the
	 * browser. It is also passed to the XML export and import steps.
	 */
	@Autowired
	@Qualifier("applicationMessageSource")
	private MessageSource messageSource;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void initApi() {
		// The API cache is sized from the stored global configuration, so that configuration must
		// already exist when this runs.
		repositoryLogic.initApiCacheManager(configurationLogic
				.findGlobalConfiguration().getApiCacheMaxMemory());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void initAdmin() {
		// create workspace
		repositoryLogic.createWorkSpace();

		// create root nodes
		repositoryLogic.createRootFolderIfNotExists("Persons");
		// Each call is idempotent, so a restart leaves existing folders alone. Every folder listed
		// in exportXml and importXml is created here. ConsoleGroups, TouchBases and AdHoc are
		// created but are not part of that export/import set.
		repositoryLogic.createRootFolderIfNotExists("Titles");
		repositoryLogic.createRootFolderIfNotExists("Departments");
		repositoryLogic.createRootFolderIfNotExists("Offices");
		repositoryLogic.createRootFolderIfNotExists("Positions");
		repositoryLogic.createRootFolderIfNotExists("EmergencyContacts");
		repositoryLogic.createRootFolderIfNotExists("PlanCategories");
		repositoryLogic.createRootFolderIfNotExists("Plans");
		repositoryLogic.createRootFolderIfNotExists("PlanTemplates");
		repositoryLogic.createRootFolderIfNotExists("ActivityCategories");
		repositoryLogic.createRootFolderIfNotExists("ReferenceDatas");
		repositoryLogic.createRootFolderIfNotExists("Contacts");
		repositoryLogic.createRootFolderIfNotExists("RoleTemplates");
		repositoryLogic.createRootFolderIfNotExists("MessageTemplates");
		repositoryLogic.createRootFolderIfNotExists("Procedures");
		repositoryLogic.createRootFolderIfNotExists("ConsoleGroups");
		repositoryLogic.createRootFolderIfNotExists("DataGroups");
		repositoryLogic.createRootFolderIfNotExists("LocateMyTeamProfiles");
		repositoryLogic.createRootFolderIfNotExists("Bess");
		repositoryLogic.createRootFolderIfNotExists("OptionalAlerts");
		repositoryLogic.createRootFolderIfNotExists("MandatoryAlerts");
		repositoryLogic.createRootFolderIfNotExists("TouchBases");
		repositoryLogic.createRootFolderIfNotExists("HomeScreenCategories");

		// ad hoc plans
		repositoryLogic.createRootFolderIfNotExists("AdHoc");

		// create default groups
		repositoryLogic.initDefaultGroupNodes();

		// create default admin users
		repositoryLogic.initDefaultAdminUserNodes();

		// create default plan categories
		repositoryLogic.initDefaultPlanCategories();

		// create default reference data
		repositoryLogic.initDefaultReferenceDatas();

		// init client license
		repositoryLogic.initClientLicense();

		// create default mandatory alert
		repositoryLogic.initMandatoryAlert();

		// Read only after the default groups, users, license and alert are in place, so the cache
		// is filled with the configuration as it stands after those steps.
		Configuration config = configurationLogic
				.findGlobalConfiguration();

		configurationLogic.updateConfigurationCache(config);

		// Runs after the configuration cache has been refreshed.
		repositoryLogic.patchEmergencyContacts();
		
		// init admin cache manager
		repositoryLogic.initAdminCacheManager(config
				.getAdminCacheMaxMemory());

		// init XMPP admin connection
		xmppLogic.initAdminConnection(config);

		// reset PublishLock flag if it is held by this server
		config = configurationLogic.findGlobalConfiguration();

		// The configuration is re-read before this test so the comparison uses the stored lock
		// holder. A lock recorded for this server's resource id cannot belong to a publish still
		// running here at startup, so it is cleared. A lock held by any other server is left
		// untouched.
		if (StringUtils.equals(publishServerResourceId,
				config.getPublishServerResourceId())) {
			config.setPublishLock(false);
			// saveAndCommit is used, as in publish(), so the cleared flag is written straight
			// away.
			configurationLogic.saveAndCommit(config);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void initDeviceData() {

		// create root nodes
		repositoryLogic.createDeviceDataRootFolderIfNotExists("Modules");
		// Same idempotent pattern as the admin roots, but under the device-data area with its own
		// folder set.
		repositoryLogic.createDeviceDataRootFolderIfNotExists("Licenses");
		repositoryLogic.createDeviceDataRootFolderIfNotExists("Configurations");
		repositoryLogic.createDeviceDataRootFolderIfNotExists("MyAlertButtons");
		repositoryLogic.createDeviceDataRootFolderIfNotExists("DeletedNodes");

		// create a predefined modules
		repositoryLogic.initDefaultModuleNodes();

		// init configuration
		repositoryLogic.initDefaultConfigurations();

		// init client license
		repositoryLogic.initClientLicense();

		// The configuration is read after the default configurations are created, so the cache
		// sees them.
		Configuration config = configurationLogic
				.findGlobalConfiguration();

		configurationLogic.updateConfigurationCache(config);

		// init deviceData cache manager
		repositoryLogic.initDeviceDataCacheManager(config
				.getDeviceDataCacheMaxMemory());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void initDeviceAudit() {
		// create root nodes
		repositoryLogic
				.createDeviceAuditRootFolderIfNotExists("AuditTrails");

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public Publication fullPublish(boolean sendNotification) {

		// Collects one PublishResult per API server. If an exception stops the run, a single
		// PUBLISH_FAIL entry is added instead of the remaining servers' entries.
		Publication publication = new Publication();

		// Holds the server being processed so the catch block can report it. It stays empty if the
		// failure happens before the first server.
		String serverUrl = "";

		try {
			Configuration configuration = configurationLogic
					.findGlobalConfiguration();
			
			// Captured before the field is cleared, so the content-change notification gets the
			// previous-to-new publish range.
			Date prevPublishedDate = configuration.getLastPublishedDatetime();
			
			// clear lastPublishedDatetime before publishing everything
			configuration.setLastPublishedDatetime(null);
			// The cleared (null) date is saved before any server is contacted. The
			// registration-email query below therefore runs with a null cutoff.
			configurationLogic.save(configuration);

			// create a json message converter
			List<HttpMessageConverter<?>> converters = new ArrayList<HttpMessageConverter<?>>();
			MappingJacksonHttpMessageConverter jsonConverter = new MappingJacksonHttpMessageConverter();
			converters.add(jsonConverter);
			// This template has only the Jackson converter and is used for the import call. The
			// export call uses a separate default RestTemplate.
			RestTemplate restTemplate = new RestTemplate();
			restTemplate.setMessageConverters(converters);

			// Commons-lang split returns null for a null setting, which skips the loop. Adjacent
			// commas count as one separator, so "a,,b" yields two servers.
			String[] apiServers = StringUtils.split(
					configuration.getInternalApiServerUrls(), ",");

			if (apiServers != null) {
				for (String apiServer : apiServers) {

					if (!StringUtils.startsWithIgnoreCase(apiServer, "http")) {
						apiServer = configuration.getTransport() + "://"
								+ apiServer;
					}

					serverUrl = apiServer;

					String exportUrl = apiServer + apiExportUrl;

					LOG.info("export url=" + exportUrl);

					RestTemplate exportRestTemplate = new RestTemplate();

					// RestTemplate throws on an error status or connection failure by default.
					// That jumps to the catch block, skipping the remaining servers, the emails
					// and the date update.
					PublishResult response = exportRestTemplate.getForObject(
							exportUrl, PublishResult.class);

					LOG.info("response code=" + (response != null ? response.getCode() : null));

					// Starts out holding the export code. When export succeeded it is replaced by
					// the import result, so each server contributes exactly one entry. For
					// example, export PUBLISH_SUCCESS followed by import PUBLISH_FAIL is reported
					// as PUBLISH_FAIL.
					au.com.priritra.bamboo.model.api.pub.PublishResult result = new au.com.priritra.bamboo.model.api.pub.PublishResult();

					result.setServerUrl(apiServer);
					result.setCode(response != null ? response.getCode() : null);

					if (response != null
							&& "PUBLISH_SUCCESS".equals(response
									.getCode())) {

						String importUrl = apiServer + apiImportUrl;

						LOG.info("import url=" + importUrl);

						au.com.priritra.bamboo.model.api.pub.PublishResult apiResponse = restTemplate
								.getForObject(
										importUrl,
										au.com.priritra.bamboo.model.api.pub.PublishResult.class);

						LOG.info("response code=" + (apiResponse != null ? apiResponse.getCode() : null));

						result = new au.com.priritra.bamboo.model.api.pub.PublishResult();

						result.setServerUrl(apiServer);
						result.setCode(apiResponse != null ? apiResponse.getCode() : null);
					}

					publication.getResults().add(result);

				}
			}

			// check if need to send registration email
			if (configuration != null
					&& configuration.isSendRegistrationEmailOnPublish()) {
				// Because the date was nulled above, this passes null to findPersonCreatedAfter.
				List<Person> persons = personLogic
						.findPersonCreatedAfter(configuration
								.getLastPublishedDatetime());
				for (Person person : persons) {
					emailLogic.sendDeviceRegistrationEmail(person);
				}
			}
			
			// update the last published date
			configuration.setLastPublishedDatetime(new Date());
			// Clearing the flag together with the new timestamp marks the repository as fully
			// published. Both are written by the save below.
			configuration.setUnpublishedChanges(false);

			LOG.debug("Export completed, unpublished changes flag set to false");

			configurationLogic.save(configuration);
			
			Date thisPublishedDate = configuration.getLastPublishedDatetime();
			
			// Only fullPublish lets the caller suppress the notification; publish() always sends
			// it.
			if (sendNotification) {
				// notify about the content change
				this.notificationService.notifyContentChange(
						prevPublishedDate, thisPublishedDate);
			}

		} catch (Exception e) {
			// Exceptions are swallowed and reported as a PUBLISH_FAIL result, so callers must
			// inspect the Publication rather than expect a throw.
			LOG.error(e);

			au.com.priritra.bamboo.model.api.pub.PublishResult result = new au.com.priritra.bamboo.model.api.pub.PublishResult();

			result.setCode("PUBLISH_FAIL");
			result.setMessage(e.getMessage());
			result.setServerUrl(serverUrl);

			publication.getResults().add(result);
		}

		return publication;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public Publication publish() {

		Publication publication = new Publication();

		String serverUrl = "";
		
		// Resolves the admin.* keys for the progress messages pushed to the browser through
		// BrowserUtils.
		MessageSourceAccessor msa = new MessageSourceAccessor(this.messageSource);

		try {

			Configuration config = configurationLogic
					.findGlobalConfiguration();
			// If another run holds the lock, the caller only gets a PUBLISH_FAIL entry carrying
			// the stored progress text. The lock and configuration are not modified.
			if (config.isPublishLock()) {

				LOG.info("Failed to acquire lock. status: "
						+ config.getPublishProgressStr());
				String message = msa
						.getMessage("admin.configuration.publishInProgress")
						+ config.getPublishProgressStr();
				BrowserUtils.pushMessageToBrowser(message);
				au.com.priritra.bamboo.model.api.pub.PublishResult result = new au.com.priritra.bamboo.model.api.pub.PublishResult();
				result.setCode("PUBLISH_FAIL");
				result.setMessage(message);
				result.setServerUrl(serverUrl);
				publication.getResults().add(result);
			} else {
				LOG.info("Acquired publish lock successfully");

				// acquire publish lock
				config.setPublishLock(true);
				config.setPublishWriteProgressStr(true);
				config.setPublishProgressStr("");
				config.setPublishServerResourceId(publishServerResourceId);
				configurationLogic.saveAndCommit(config);

				// Remembers the modification time produced by this save. The check below compares
				// it against a fresh read to see whether anyone else saved the configuration in
				// between.
				long lockAquiredTimestamp = config.getLastModifiedDatetime()
						.getTime();

				// double check if it is really owns by this thread
				config = configurationLogic.findGlobalConfiguration();
				// A different timestamp means another save came after this one. For example, this
				// save stamped .100 and a competing one stamped .150, so the re-read shows .150.
				// In that case this run reports PUBLISH_FAIL, clears the flag and skips
				// publishing.
				if (lockAquiredTimestamp != config.getLastModifiedDatetime()
						.getTime()) {
					LOG.info("Another thread has attempt to concurrently acquire the publish lock, release this publish lock.");
					String message = msa
							.getMessage("admin.configuration.publishInProgress")
							+ config.getPublishProgressStr();
					BrowserUtils.pushMessageToBrowser(message);
					au.com.priritra.bamboo.model.api.pub.PublishResult result = new au.com.priritra.bamboo.model.api.pub.PublishResult();
					result.setCode("PUBLISH_FAIL");
					result.setMessage(message);
					result.setServerUrl(serverUrl);
					publication.getResults().add(result);

					config.setPublishLock(false);
					configurationLogic.saveAndCommit(config);
				} else {
					LOG.info("Acquired publish lock successfully");

					BrowserUtils.pushMessageToBrowser(msa.getMessage("admin.start")
							+ " " + msa.getMessage("admin.publishing"));

					// create a json message converter
					List<HttpMessageConverter<?>> converters = new ArrayList<HttpMessageConverter<?>>();
					MappingJacksonHttpMessageConverter jsonConverter = new MappingJacksonHttpMessageConverter();
					converters.add(jsonConverter);
					RestTemplate restTemplate = new RestTemplate();
					restTemplate.setMessageConverters(converters);

					// A fresh read, separate from the config object used for the lock handshake.
					Configuration configuration = configurationLogic
							.findGlobalConfiguration();

					String[] apiServers = StringUtils.split(
							configuration.getInternalApiServerUrls(), ",");

					if (apiServers != null) {
						for (String apiServer : apiServers) {

							if (!StringUtils.startsWithIgnoreCase(apiServer,
									"http")) {
								apiServer = configuration.getTransport() + "://"
										+ apiServer;
							}

							serverUrl = apiServer;
							// One export progress message is pushed per server before its export
							// call.
							BrowserUtils
									.pushMessageToBrowser(msa.getMessage("admin.exportRepository"));

							String exportUrl = apiServer + apiExportUrl;

							LOG.info("export url=" + exportUrl);

							RestTemplate exportRestTemplate = new RestTemplate();

							PublishResult response = exportRestTemplate
									.getForObject(exportUrl, PublishResult.class);

							LOG.info("response code=" + (response != null ? response.getCode() : null));

							au.com.priritra.bamboo.model.api.pub.PublishResult result = new au.com.priritra.bamboo.model.api.pub.PublishResult();

							result.setServerUrl(apiServer);
							result.setCode(response != null ? response.getCode() : null);

							// Import runs only on servers whose export replied exactly
							// PUBLISH_SUCCESS, the code exportXml sets on success.
							if (response != null
									&& "PUBLISH_SUCCESS"
											.equals(response.getCode())) {

								BrowserUtils.pushMessageToBrowser(msa
										.getMessage("admin.importRepository")
										+ " "
										+ apiServer);

								String importUrl = apiServer + apiImportUrl;

								LOG.info("import url=" + importUrl);

								au.com.priritra.bamboo.model.api.pub.PublishResult apiResponse = restTemplate
										.getForObject(
												importUrl,
												au.com.priritra.bamboo.model.api.pub.PublishResult.class);

								LOG.info("response code=" + (apiResponse != null ? apiResponse.getCode() : null));

								result = new au.com.priritra.bamboo.model.api.pub.PublishResult();

								result.setServerUrl(apiServer);
								result.setCode(apiResponse != null ? apiResponse.getCode() : null);
							}

							publication.getResults().add(result);

						}
					}

					// check if need to send registration email
					if (configuration != null
							&& configuration.isSendRegistrationEmailOnPublish()) {
						// Unlike fullPublish, the stored date is still the previous publish time
						// here. Emails therefore go only to persons created since the last
						// publish.
						List<Person> persons = personLogic
								.findPersonCreatedAfter(configuration
										.getLastPublishedDatetime());
						for (Person person : persons) {
							emailLogic.sendDeviceRegistrationEmail(person);
						}
					}

					// Clears the unpublished marker on the current user's details as well. This is
					// skipped when no user is logged in.
					AuthenticatedUserDetails user = Constants.getLoggedInUser();
					if(user != null) {
						user.setUnpublishedChanges(false);
					}
					
					// Taken before the date is overwritten so the notification covers the span
					// since the previous publish.
					Date prevPublishedDate = configuration.getLastPublishedDatetime();
					
					// update the last published date
					configuration.setLastPublishedDatetime(new Date());
					configuration.setUnpublishedChanges(false);
					
					LOG.debug("Export completed, unpublished changes flag set to false");

					configurationLogic.save(configuration);
					
					Date thisPublishedDate = configuration.getLastPublishedDatetime();
					
					// notify about the content change
					this.notificationService.notifyContentChange(
							prevPublishedDate, thisPublishedDate);

				}
			}

		} catch (Exception e) {
			LOG.error(e);

			// Ends the browser publishing display before the failure entry is built.
			BrowserUtils.endPublishing();

			au.com.priritra.bamboo.model.api.pub.PublishResult result = new au.com.priritra.bamboo.model.api.pub.PublishResult();

			result.setCode("PUBLISH_FAIL");
			result.setMessage(e.getMessage());
			result.setServerUrl(serverUrl);

			publication.getResults().add(result);

			// release lock
			Configuration config = configurationLogic
					.findGlobalConfiguration();
			config.setPublishLock(false);
			configurationLogic.saveAndCommit(config);

		}

		return publication;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public PublishResult exportXml() {

		// Uses the admin-side PublishResult type, which is what the publish paths parse from the
		// export URL.
		PublishResult result = new PublishResult();

		try {

			MessageSourceAccessor msa = new MessageSourceAccessor(this.messageSource);
			// export all persons on first publish, otherwise only unpublished ones
			if (repositoryLogic.getLastPublishedTime() == 0) {
				repositoryLogic.exportXml("Persons", msa);
			} else {
				// The flag is a constant true, so only exportUnpublishedPersons runs on non-first
				// publishes.
				boolean defaultExport = true;
				if (defaultExport) {
					// exports unpublished persons
					repositoryLogic.exportUnpublishedPersons(msa);
				} else {
					// unused: exports unpublished nodes of the person node types
					repositoryLogic.exportUnpublishedNodes(msa,
							"bamboo:Person", 
							"bamboo:PersonItem", 
							"bamboo:PersonLocation");
				}
			} 
			// Folders are exported in the same order importXml reads them. An exception in any
			// folder skips the remaining folders and returns PUBLISH_FAIL with the exception
			// message.
			repositoryLogic.exportXml("Titles", msa);
			repositoryLogic.exportXml("Departments", msa);
			repositoryLogic.exportXml("Offices", msa);
			repositoryLogic.exportXml("DataGroups", msa);
			repositoryLogic.exportXml("Positions", msa);
			repositoryLogic.exportXml("EmergencyContacts", msa);
			repositoryLogic.exportXml("PlanCategories", msa);
			repositoryLogic.exportXml("ActivityCategories", msa);
			repositoryLogic.exportXml("Contacts", msa);
			repositoryLogic.exportXml("ReferenceDatas", msa);
			repositoryLogic.exportXml("Plans", msa);
			repositoryLogic.exportXml("MessageTemplates", msa);
			repositoryLogic.exportXml("Procedures", msa);
			repositoryLogic.exportXml("LocateMyTeamProfiles", msa);
			repositoryLogic.exportXml("Bess", msa);
			repositoryLogic.exportXml("OptionalAlerts", msa);
			repositoryLogic.exportXml("MandatoryAlerts", msa);
			repositoryLogic.exportXml("RoleTemplates", msa);
			repositoryLogic.exportXml("PlanTemplates", msa);
			repositoryLogic.exportXml("HomeScreenCategories", msa);
			
			// Reached only when every folder exported without throwing. This exact string is what
			// the publish loops test before calling import.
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
	@Transactional(propagation = Propagation.REQUIRED)
	public au.com.priritra.bamboo.model.api.pub.PublishResult importXml() {
		au.com.priritra.bamboo.model.api.pub.PublishResult result = new au.com.priritra.bamboo.model.api.pub.PublishResult();

		try {
			MessageSourceAccessor msa = new MessageSourceAccessor(this.messageSource);
			
			// remove deleted nodes
			repositoryLogic.removeDeletedNodes();
			
			// import the xmls
			repositoryLogic.importXml("Persons", msa);
			// Same folder order as exportXml; any exception stops the remaining imports and yields
			// PUBLISH_FAIL.
			repositoryLogic.importXml("Titles", msa);
			repositoryLogic.importXml("Departments", msa);
			repositoryLogic.importXml("Offices", msa);
			repositoryLogic.importXml("DataGroups", msa);
			repositoryLogic.importXml("Positions", msa);
			repositoryLogic.importXml("EmergencyContacts", msa);
			repositoryLogic.importXml("PlanCategories", msa);
			repositoryLogic.importXml("ActivityCategories", msa);
			repositoryLogic.importXml("Contacts", msa);
			repositoryLogic.importXml("ReferenceDatas", msa);
			repositoryLogic.importXml("Plans", msa);
			repositoryLogic.importXml("MessageTemplates", msa);
			repositoryLogic.importXml("Procedures", msa);
			repositoryLogic.importXml("LocateMyTeamProfiles", msa);
			repositoryLogic.importXml("Bess", msa);
			repositoryLogic.importXml("OptionalAlerts", msa);
			repositoryLogic.importXml("MandatoryAlerts", msa);
			repositoryLogic.importXml("RoleTemplates", msa);
			repositoryLogic.importXml("PlanTemplates", msa);
			repositoryLogic.importXml("HomeScreenCategories", msa);

			// restore the items of every person with an active black berry
			// device, once per person.
			List<Licencee> licencees = licenceeLogic.findAllActiveBlackBerryDevices(null);
			// Deduplicates by person id because one person can own several active devices. For
			// licencees A(p1), B(p1) and C(p2), appendBBDevicesToItems runs once for p1 and once
			// for p2. This runs after Persons has been re-imported.
			Set<String> blackberryPersonIds = new HashSet<String>();
			for (Licencee licencee : licencees) {
				if (!blackberryPersonIds.contains(licencee.getPersonId())) {
					personLogic.appendBBDevicesToItems(licencee.getPersonId());
					blackberryPersonIds.add(licencee.getPersonId());
				}
			}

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
	@Async
	public Publication refreshApiCache(String apiUri) {
		try {
			// Waits apiRefreshDelay milliseconds before calling the servers. An interrupt only
			// logs and then proceeds at once.
			Thread.sleep(apiRefreshDelay);
		} catch (InterruptedException e) {
			LOG.debug("woke up from sleep");
		}
		
		Publication publication = new Publication();

		String serverUrl = "";

		try {

			// create a json message converter
			List<HttpMessageConverter<?>> converters = new ArrayList<HttpMessageConverter<?>>();
			MappingJacksonHttpMessageConverter jsonConverter = new MappingJacksonHttpMessageConverter();
			converters.add(jsonConverter);
			RestTemplate restTemplate = new RestTemplate();
			restTemplate.setMessageConverters(converters);

			Configuration configuration = configurationLogic
					.findGlobalConfiguration();

			String[] apiServers = StringUtils.split(
					configuration.getInternalApiServerUrls(), ",");

			if (apiServers != null) {
				for (String apiServer : apiServers) {

					if (!StringUtils.startsWithIgnoreCase(apiServer, "http")) {
						apiServer = configuration.getTransport() + "://"
								+ apiServer;
					}

					serverUrl = apiServer;
					// apiUri is appended as given to each server base. There is a single GET per
					// server and no export/import pair; the returned code is recorded as is.
					String refreshLicenseUrl = apiServer + apiUri;

					au.com.priritra.bamboo.model.api.pub.PublishResult response = restTemplate
							.getForObject(
									refreshLicenseUrl,
									au.com.priritra.bamboo.model.api.pub.PublishResult.class);

					au.com.priritra.bamboo.model.api.pub.PublishResult result = new au.com.priritra.bamboo.model.api.pub.PublishResult();

					result.setServerUrl(apiServer);
					result.setCode(response != null ? response.getCode() : null);

					publication.getResults().add(result);

				}
			}

		} catch (Exception e) {
			// As in the publish paths, the first failure ends the loop and adds one PUBLISH_FAIL
			// entry naming the last server reached.
			LOG.error(e);

			au.com.priritra.bamboo.model.api.pub.PublishResult result = new au.com.priritra.bamboo.model.api.pub.PublishResult();

			result.setCode("PUBLISH_FAIL");
			result.setMessage(e.getMessage());
			result.setServerUrl(serverUrl);

			publication.getResults().add(result);

		}

		return publication;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public PublishDetail findLastPublished() {
		// Delegates directly and is not given an explicit transaction setting of its own; the
		// class-level @Transactional applies.
		return repositoryLogic.findLastPublished();
	}
}
