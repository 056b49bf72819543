/*
 * Loads and saves the global configuration kept in the JCR repository through configurationInfo,
 * and manages iPhone app distributions: the ipa, its certificate and a generated manifest. Saving
 * a configuration first pushes its settings into the shared JavaMailSender and into static
 * Constants fields, so mail, caches and download URLs follow the stored values. Upload and update
 * read the version and bundle id from the ipa's Info.plist, save the configuration and the ipa,
 * then render a manifest from a Velocity template and store the ipa again with it. Several steps
 * reset or rebuild static caches in Constants (APNS_SERVICES_MAP, IPHONE_IPA_MAP, the app download
 * URL), which other code reads.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.ConfigurationInfo;
import au.com.priritra.bamboo.info.RepositoryCommonInfo;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.IphoneCert;
import au.com.priritra.bamboo.model.jcr.IphoneDist;
import au.com.priritra.bamboo.model.jcr.IphoneIpa;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.utils.EclipseFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.velocity.VelocityEngineUtils;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

/**
 * The ConfigurationLogicImpl class enforces the interface rules for a Configuration entity.
 */
@Service("configurationLogic")
@Transactional
public class ConfigurationLogicImpl implements ConfigurationLogic {

	/** Declare log */
	private static final Log LOG = LogFactory.getLog(ConfigurationLogicImpl.class);

    /** The iphone template path. */
    private static final String IPHONE_TEMPLATE_PATH = "iphone/";

	/** Declare @Autowired to link the dependencies in the Spring IoC container at runtime. */
	@Autowired
	private ConfigurationInfo configurationInfo;

	/** Declare velocity engine */
	@Autowired
	private VelocityEngine velocityEngine;

	/** The mail sender. */
	@Autowired
	private JavaMailSender mailSender;

	/** The repository common info. */
	@Autowired
	private RepositoryCommonInfo repositoryCommonInfo;

	/** {@inheritDoc} */
	public void save(Configuration configuration) {
		// The caches are refreshed before the repository write, so the in-memory mail and
		// Constants settings change even if the save that follows throws.
		updateConfigurationCache(configuration);
		configurationInfo.save(configuration);
	}

	/** {@inheritDoc} */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void saveAndCommit(Configuration configuration) {
		// Runs in a new transaction, so this save commits on its own even if the caller's
		// transaction later rolls back; unlike save, it does not refresh the caches.
		configurationInfo.save(configuration);
	}

	/** {@inheritDoc} */
	public void delete(Configuration configuration) {
		configurationInfo.delete(configuration);
	}

	/** {@inheritDoc} */
	public Configuration findById(String id) {
		Configuration configuration = null;
		try {
			Node node = configurationInfo.findById(id);
			configuration = Configuration.getInstance(node);
		} catch (RepositoryException re) {
			// Repository errors are rethrown unchecked, so callers need no checked handling and
			// the class-level transaction sees a runtime failure.
			throw new RuntimeException(re);
		}
		return configuration;
	}

	/** {@inheritDoc} */
	public List<Configuration> find(SearchCriteria searchCriteria) {
		// Each node from the search is converted in iteration order; an empty iterator gives an
		// empty list, not null.
		List<Configuration> configurations = new ArrayList<Configuration>();
		try {
			NodeIterator nodeIterator = configurationInfo.find(searchCriteria);
			while (nodeIterator.hasNext()) {
				Node node = nodeIterator.nextNode();
				configurations.add(Configuration.getInstance(node));
			}
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
		return configurations;
	}

	/** {@inheritDoc} */
	public boolean hasWeakReferences(String id) {
		return configurationInfo.hasWeakReferences(id);
	}

	/** {@inheritDoc} */
	public Configuration findGlobalConfiguration() {
		try {
			// The single global configuration node is the one that upload, update, the ipa and
			// cert lookups and the cache refresh all work from.
			Node node = configurationInfo.findGlobalConfigNode();
			return Configuration.getInstance(node);
		} catch (RepositoryException e) {
			throw new RuntimeException(e);
		}
	}

	/** {@inheritDoc} */
	public void upload(CommonsMultipartFile ipaFile, CommonsMultipartFile certFile, IphoneDist iphoneDist) {
		File plistFile = null;
		try {
			Configuration configuration = findGlobalConfiguration();

			// The Info.plist inside the ipa is written to a temporary file; the finally block
			// deletes it whether or not the upload succeeds.
			plistFile = EclipseFileUtils.extractPlistFile(ipaFile, "Info.plist");
	        // CFBundleVersion and CFBundleIdentifier from the plist become the dist's version and
	        // bundle id, and that bundle id keys both the ipa and the cert stored below.
	        String iphoneAppVersion = EclipseFileUtils.extract(plistFile, "CFBundleVersion");
	        iphoneDist.setVersion(iphoneAppVersion);
	        String iphoneAppBundleId = EclipseFileUtils.extract(plistFile, "CFBundleIdentifier");
	        iphoneDist.setBundleId(iphoneAppBundleId);
	        iphoneDist.setPublished(new Date());

	        // populate iphoneDist to Configuration so that we
	        // remember which IphoneIpa is the current one to display
	        configuration.setIphoneDist(iphoneDist);
	        // save configuration
	        save(configuration);

			// save blank iphoneIpa for the first time
			configurationInfo.saveIpa(configuration, iphoneAppBundleId, ipaFile, null, iphoneDist);

			// save IphoneCert
			configurationInfo.saveCert(configuration, iphoneAppBundleId, certFile);

			// refresh pushnotificationcache setting
			Constants.APNS_SERVICES_MAP = null;
			// Runs after the save and after APNS_SERVICES_MAP is cleared, so the download URL and
			// the push settings are rebuilt from the configuration just stored; the ipa was saved
			// once without a plist because the manifest is only rendered next.
			Constants.setAppDownloadUrl(configuration);

	        // start generating iphone manifest
			String plist = generateIphoneManifest(iphoneAppVersion, iphoneAppBundleId, ipaFile.getOriginalFilename());

			// save IphoneIpa with plist value
			configurationInfo.saveIpa(configuration, iphoneAppBundleId, ipaFile, plist, iphoneDist);
		} catch (Exception e) {
			// Any failure is logged and rethrown unchecked, so the caller sees the error.
			LOG.error(e);
			throw new RuntimeException(e);
		} finally {
			// plistFile is still null if extraction failed, so only a temporary file that was
			// actually created gets deleted.
			if (plistFile != null) {
				FileUtils.deleteQuietly(plistFile);
			}
		}
	}

	/** {@inheritDoc} */
	public IphoneIpa findIphoneIpa(String bundleId) {
		IphoneIpa iphoneIpa = null;
		try {
			Configuration configuration = findGlobalConfiguration();
			// The ipa is looked up under the global configuration's id; when no node matches, null
			// is returned rather than an exception.
			Node iphoneIpaNode = configurationInfo.findIphoneIpa(configuration.getId(), bundleId);
			if (iphoneIpaNode != null) {
				iphoneIpa = IphoneIpa.getInstance(iphoneIpaNode);
			}
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
		return iphoneIpa;
	}

	/** {@inheritDoc} */
    public IphoneCert findIphoneCert(String bundleId) {
        IphoneCert iphoneCert = null;
        try {
            Configuration configuration = findGlobalConfiguration();
            // Same lookup as findIphoneIpa but for the certificate node; null when no cert is
            // stored for the bundle id.
            Node iphoneCertNode = configurationInfo.findIphoneCert(configuration.getId(), bundleId);
            if (iphoneCertNode != null) {
                iphoneCert = IphoneCert.getInstance(iphoneCertNode);
            }
        } catch (RepositoryException re) {
            throw new RuntimeException(re);
        }
        return iphoneCert;
    }

	/** {@inheritDoc} */
	public void update(CommonsMultipartFile ipaFile, CommonsMultipartFile certFile, IphoneDist iphoneDist) {

		File plistFile = null;
		try {
			// The passed dist is set on the configuration before either branch, so the upload path
			// and the edit-only path both store the new dist settings.
			Configuration configuration = findGlobalConfiguration();
            // populate iphoneDist to Configuration so that we
            // remember which IphoneIpa is the current one to display
            configuration.setIphoneDist(iphoneDist);

			// update IphoneIpa
			if (ipaFile != null && StringUtils.isNotEmpty(ipaFile.getOriginalFilename())) {
				// A new ipa is processed only when a file with a non-empty name was sent; its
				// plist then overrides whatever version and bundle id the dist carried, as in
				// upload.
				plistFile = EclipseFileUtils.extractPlistFile(ipaFile, "Info.plist");
		        String iphoneAppVersion = EclipseFileUtils.extract(plistFile, "CFBundleVersion");
		        iphoneDist.setVersion(iphoneAppVersion);
		        String iphoneAppBundleId = EclipseFileUtils.extract(plistFile, "CFBundleIdentifier");
		        iphoneDist.setBundleId(iphoneAppBundleId);
		        iphoneDist.setPublished(new Date());
		        configuration.setIphoneDist(iphoneDist);
		        // save configuration
		        save(configuration);

				// Recomputes the download URL after the save; unlike upload, APNS_SERVICES_MAP is
				// cleared below only when a new cert file is given.
				Constants.setAppDownloadUrl(configuration);
		        // start generating iphone manifest
				String plist = generateIphoneManifest(iphoneAppVersion, iphoneAppBundleId, ipaFile.getOriginalFilename());
				// save IphoneIpa with plist value
				configurationInfo.saveIpa(configuration, iphoneAppBundleId, ipaFile, plist, iphoneDist);
			} else { // edit without uploading file
			    // The push settings (certificate password, test mode) set on the configuration
			    // above are stored here too, as the upload branch does.
			    save(configuration);
			    // With no new file, the ipa is re-saved under the bundle id already on the dist,
			    // with null file and null plist.
			    configurationInfo.saveIpa(configuration, iphoneDist.getBundleId(), null, null, iphoneDist);
			}

			// update IphoneCert
			if (certFile != null && StringUtils.isNotEmpty(certFile.getOriginalFilename())) {
				// The cert is keyed by iphoneDist.getBundleId(), which the upload branch has
				// already set from the new plist, so a new ipa and a new cert land under the same
				// bundle id.
				configurationInfo.saveCert(configuration, iphoneDist.getBundleId(), certFile);
				// refresh push notification certs setting
				Constants.APNS_SERVICES_MAP = null;
			}

		} catch (Exception e) {
			LOG.error(e);
			// Rethrowing unchecked lets the class-level @Transactional roll back, since Spring
			// rolls back on runtime exceptions by default.
			throw new RuntimeException(e);
		} finally {
			if (plistFile != null) {
				FileUtils.deleteQuietly(plistFile);
			}
		}
	}

	/**
	 * Generate iphone manifest.
	 *
	 * @param appVersion the iphone version
	 * @param appBundleId the iphone bundle identifier
	 * @param appFilename the iphone bundle ipa file name
	 * @return String iphone manifest
	 */
	private String generateIphoneManifest(String appVersion, String appBundleId, String appFilename) {
		// Reloads the global configuration to fill the template with its static content URL,
		// download path and server settings.
		Configuration configuration = findGlobalConfiguration();
		String ipaPath = configuration.getIphoneDownloadPath();

		Map<String, Object> values = new HashMap<String, Object>();
		values.put("staticPath", configuration.getStaticContentUrl());
		values.put("ipaPath", ipaPath);
        values.put("appFilename", appFilename);
        values.put("appVersion", appVersion);
        values.put("appBundleId", appBundleId);
        // Transport and server URL are joined with "://", but the download path is appended with
        // no separator, so it has to carry its own leading slash.
        values.put("appDownloadUrl", configuration.getTransport() + "://" + configuration.getServerUrl()
                                                + configuration.getIphoneDownloadPath());

        // Bundle ids ending in IOS_MYRESPONSE_URL_PREFIX get the MYRESPONSE title and icon; every
        // other bundle id, and any null version, falls to the default title and icon.
        if(appVersion != null && appBundleId.endsWith(Constants.IOS_MYRESPONSE_URL_PREFIX)) {
            values.put("appTitle", Constants.MYRESPONSE_TITLE);
            values.put("icon", Constants.IOS_MYRESPONSE_URL_PREFIX);
        }
        else {
            values.put("appTitle", Constants.BAMBOO_TITLE);
            values.put("icon", Constants.IOS_BAMBOO_URL_PREFIX);
        }

        // Renders manifest.plist from the iphone/ template folder with these values; the resulting
        // string is what upload and update store with the ipa.
        String manifest = VelocityEngineUtils.mergeTemplateIntoString(velocityEngine, IPHONE_TEMPLATE_PATH + "manifest.plist", values);
        return manifest;
	}

	/** {@inheritDoc} */
	public void updateConfigurationCache(Configuration configuration) {
		// A null configuration leaves every cache and setting untouched.
		if (configuration != null) {
			((JavaMailSenderImpl) mailSender).setHost(configuration.getMailHost());
			// The injected sender has to be a JavaMailSenderImpl for these casts. The host is
			// always set, but the port only when the value is non-empty and all digits, so a blank
			// or non-numeric port keeps the sender's current one.
			if (StringUtils.isNotEmpty(configuration.getMailPort()) && StringUtils.isNumeric(configuration.getMailPort())) {
				((JavaMailSenderImpl)mailSender).setPort(new Integer(configuration.getMailPort()));
			}
			// Username and password are overwritten only when non-empty, so an empty field keeps
			// the value the sender already holds.
			if (StringUtils.isNotEmpty(configuration.getMailUsername())) {
				((JavaMailSenderImpl)mailSender).setUsername(configuration.getMailUsername());
			}
			if (StringUtils.isNotEmpty(configuration.getMailPassword())) {
				((JavaMailSenderImpl)mailSender).setPassword(configuration.getMailPassword());
			}
			Constants.setDateFormat(configuration.getDatetimeFormat());
			Constants.setStaticContentUrl(configuration.getStaticContentUrl());
            Constants.USE_TYPEKIT_FONT = configuration.isUseTypekitFont();

            // The ipa map is built only when it is absent or empty; once filled, later saves keep
            // the existing map.
            if (Constants.IPHONE_IPA_MAP == null || Constants.IPHONE_IPA_MAP.isEmpty()) {
                Constants.IPHONE_IPA_MAP = this.refreshIphoneIpaMapCache();
            }
            // Comes after the map check because setAppDownloadUrl reads Constants.IPHONE_IPA_MAP.
            Constants.setAppDownloadUrl(configuration);

	        Constants.setCdnStaticContentUrl(configuration.getCdnStaticContentUrl());

	        Constants.setSessionTimeout(configuration.getSessionTimeout());
	        Constants.setAdminUser(configuration.getAdminUser());
	        // An empty LDAP type keeps the previous setting.
	        if (StringUtils.isNotEmpty(configuration.getLdapType())) {
	            Constants.setLdapType(configuration.getLdapType());
	        }

	        // refresh caches
	        if (Constants.getLoggedInUser() == null) { // api caller
	            LOG.info("refresh API JCR cache size");
	            repositoryCommonInfo.initJcrTemplateCacheManager(configuration.getApiCacheMaxMemory());
	        } else { // admin
	            LOG.info("refresh Admin JCR cache size");
	            repositoryCommonInfo.initJcrTemplateCacheManager(configuration.getAdminCacheMaxMemory());
	        }
	        repositoryCommonInfo.initDeviceDataCacheManager(configuration.getDeviceDataCacheMaxMemory());

	        // Publish settings
	        Constants.setPublishPath(configuration.getPublishPath());
		}
	}

    /** {@inheritDoc} */
    public Map<String, IphoneIpa> refreshIphoneIpaMapCache() {
        LOG.debug("refresh iphone ipa map cache");
        // Maps each bundle id listed on the global configuration to its stored ipa; a bundle id
        // with no ipa node maps to null.
        Map<String, IphoneIpa> iphoneIpaMap = new HashMap<String, IphoneIpa>();
        Configuration configuration = this.findGlobalConfiguration();
        // With no configuration or no bundle id array, the empty map is returned and Constants is
        // left unchanged.
        if (configuration != null && configuration.getIphoneAppBundleIds() != null) {
            for (String bundleId : configuration.getIphoneAppBundleIds()) {
                LOG.debug("init=" + bundleId);
                IphoneIpa iphoneIpa = this.findIphoneIpa(bundleId);
                LOG.debug("ipa=" + iphoneIpa);
                iphoneIpaMap.put(bundleId, iphoneIpa);
            }
            // setAppDownloadUrl reads the ipas from Constants.IPHONE_IPA_MAP, so it gets the map
            // just built (the callers store it there too), not the one from before this refresh.
            Constants.IPHONE_IPA_MAP = iphoneIpaMap;
            Constants.setAppDownloadUrl(configuration);
        }
        return iphoneIpaMap;
    }

    @Override
    public void deleteIphoneDist(String bundleId) {
        boolean found=false;
        // load global configuration
        Configuration configuration = this.findGlobalConfiguration();

        // load both IphoneIpa and IphoneCert
        IphoneCert loadedIphoneCert=null;
        IphoneIpa loadedIphoneIpa=null;
        // Expects both an ipa and a cert to be stored for bundleId, since getId is called on each
        // result below.
        loadedIphoneIpa = this.findIphoneIpa(bundleId);
        LOG.info("loaded IphoneIpa= " + loadedIphoneIpa);
        loadedIphoneCert = this.findIphoneCert(bundleId);
        LOG.info("loaded IphoneCert= " + loadedIphoneCert);

        // remove IphoneIpa and IphoneCert from JCR
        LOG.info("trying to delete IphoneIpa from JCR");
        // The repository nodes are removed before the configuration arrays are edited and saved.
        configurationInfo.deleteIpa(loadedIphoneIpa.getId());
        LOG.info("IphoneIpa deleted successfully");

        LOG.info("trying to delete IphoneCert from JCR");
        configurationInfo.deleteCert(loadedIphoneCert.getId());
        LOG.info("IphoneCert deleted successfully");

        LOG.info("loading arrays");
        // The five arrays are parallel: position i in each describes the same distribution, so a
        // removal has to hit all five at the same index.
        String[] iphoneAppBundleIds = configuration.getIphoneAppBundleIds();
        String[] iphoneAppVersions = configuration.getIphoneAppVersions();
        Date[] iphoneAppPublishedDatetimes = configuration.getIphoneAppPublishedDatetimes();
        String[] notificationApnsCertPasswords = configuration.getNotificationApnsCertPasswords();
        String[] notificationTestModes = configuration.getNotificationTestModes();
        LOG.info("arrays loaded successfully");

        //create dynamic Arrays
        LOG.info("converting static arrays to ArrayLists");
        // The arrays are copied into ArrayLists because Arrays.asList views are fixed-size and
        // throw on remove.
        List<String> dyniphoneAppBundleIds = new ArrayList<String>();
        dyniphoneAppBundleIds.addAll( Arrays.asList(iphoneAppBundleIds));
        List<String> dyniphoneAppVersions = new ArrayList<String>();
        dyniphoneAppVersions.addAll(Arrays.asList(iphoneAppVersions));
        List<Date> dyniphoneAppPublishedDatetimes = new ArrayList<Date>();
        dyniphoneAppPublishedDatetimes.addAll(Arrays.asList(iphoneAppPublishedDatetimes));
        List<String> dyninotificationApnsCertPasswords = new ArrayList<String>();
        dyninotificationApnsCertPasswords.addAll(Arrays.asList(notificationApnsCertPasswords));
        List<String> dynnotificationTestModes = new ArrayList<String>();
        dynnotificationTestModes.addAll(Arrays.asList(notificationTestModes));
        LOG.info("arrays converted to lists");
        if (iphoneAppPublishedDatetimes != null) {
            LOG.info("searching array for bundle: " + bundleId);
            // Walks the published-date array's length and compares bundle ids at the same index.
            // Example: with bundle ids [a, b, c] and bundleId b, position 1 is removed from every
            // list, leaving [a, c], and the shortened arrays are written back and saved.
            for (int i = 0; i < iphoneAppPublishedDatetimes.length; i++) {
                if (StringUtils.equals(iphoneAppBundleIds[i], bundleId)) {
                    LOG.info("found bundle at position " + i);
                    found = true;
                    dyniphoneAppBundleIds.remove(i);
                    dyniphoneAppVersions.remove(i);
                    dyniphoneAppPublishedDatetimes.remove(i);
                    // The password list is shortened at the same position as the other lists.
                    dyninotificationApnsCertPasswords.remove(i);
                    dynnotificationTestModes.remove(i);
                    LOG.info("All iPhoneDist properties removed for bundleId " + bundleId);
                    //convert lists to arrays and populate arrays in configuration
                    String[] newiphoneAppBundleIds =dyniphoneAppBundleIds.toArray(new String[dyniphoneAppBundleIds.size()]);
                    String[] newiphoneAppVersions=dyniphoneAppVersions.toArray(new String[dyniphoneAppVersions.size()]);
                    Date[] newiphoneAppPublishedDatetimes=dyniphoneAppPublishedDatetimes.toArray(new Date[dyniphoneAppPublishedDatetimes.size()]);
                    String[] newnotificationApnsCertPasswords =dyninotificationApnsCertPasswords.toArray(new String[dyninotificationApnsCertPasswords.size()]);
                    String[] newnotificationTestModes=dynnotificationTestModes.toArray(new String[dynnotificationTestModes.size()]);
                    configuration.setIphoneAppBundleIds(newiphoneAppBundleIds);
                    configuration.setIphoneAppVersions(newiphoneAppVersions);
                    configuration.setIphoneAppPublishedDatetimes(newiphoneAppPublishedDatetimes);
                    configuration.setNotificationApnsCertPasswords(newnotificationApnsCertPasswords);
                    configuration.setNotificationTestModes(newnotificationTestModes);
                    // save Configuration
                    save(configuration);
                    LOG.info("configuration saved");
                }
            }
        }
    }

	@Override
	public void saveExportSettings(Configuration configuration, CommonsMultipartFile companyLogo) {
		// A non-empty logo upload goes through saveExportSettings, which stores the logo with the
		// settings; otherwise only the configuration is saved. Neither path calls
		// updateConfigurationCache.
		if (companyLogo != null && !companyLogo.isEmpty()) {
			configurationInfo.saveExportSettings(configuration, companyLogo);
		} else {
			configurationInfo.save(configuration);
		}
	}

}
