package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.pub.ApiAppVersion;
import au.com.priritra.bamboo.model.api.pub.Publication;
import au.com.priritra.bamboo.model.api.pub.PublishResult;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.IphoneCert;
import au.com.priritra.bamboo.model.jcr.IphoneDist;
import au.com.priritra.bamboo.model.jcr.IphoneIpa;

import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

/**
 * Configuration business logic
 */
public interface ConfigurationService {

	/**
	 * Saves the {@link Configuration}
	 */
	void save(Configuration configuration);

	/**
	 * Deletes the {@link Configuration}
	 */
	void delete(Configuration configuration);

	/**
	 * Finds the {@link Configuration}
	 */
	Configuration findGlobalConfiguration();

	/**
	 * Finds the {@link Configuration} by id
	 */
	Configuration findById(String id);

	/**
	 * Uploads the {@link IphoneDist}
	 */
	void upload(CommonsMultipartFile binaryFile, CommonsMultipartFile plistFile, IphoneDist iphoneDist);

	/**
	 * Updates the {@link IphoneDist}
	 */
	void update(CommonsMultipartFile binaryFile, CommonsMultipartFile plistFile, IphoneDist iphoneDist);

	/**
	 * Finds the latest app version
	 */
	ApiAppVersion findLatestAppVersion(String id);

	/**
	 * importUsers
	 */
	void importUsers();

	/**
	 * imports persons to XMPP
	 */
	String importUsersToXMPP(MessageSourceAccessor messageSourceAccessor);

	/**
	 * removes persons from XMPP
	 */
	String removeUsersFromXMPP(MessageSourceAccessor messageSourceAccessor);

	/**
	 * update progress of importUsersToXMPP operation
	 */
	void updateXMPPProgress(MessageSourceAccessor messageSourceAccessor);

	/**
	 * update publishing progress
	 */
	void updatePublishProgress(MessageSourceAccessor messageSourceAccessor);

	/**
	 * Finds the {@link IphoneIpa}
	 */
	IphoneIpa findIphoneIpa(String udid);

	/**
	 * Finds {@link IphoneCert} 
	 */
	IphoneCert findIphoneCert(String id);

	/**
	 * Update {@link IphoneIpa} on publication
	 */
	PublishResult refreshIphoneIpa();

	/**
	 * Finds the cached {@link IphoneIpa}
	 */
	IphoneIpa findIphoneIpaCached(String udid);

	/**
	 * Refreshes the {@link Configuration}
	 */
	PublishResult refreshConfigurations();

	/**
	 * Refreshes the API cache
	 */
	Publication refreshApiCache();

	/**
	 * Delete an {@link IphoneDist}
	 */
	void deleteIphoneDist(String id);

	/**
	 * Saves the export settings
	 */
	void saveExportSettings(Configuration configuration, CommonsMultipartFile password);

	/**
	 * Save all users
	 */
	String saveAllUsers();

}
