/*
 * Declares the repository administration operations. They cover creating the workspace and root
 * folders, seeding default roles, groups, admin users, modules, configuration, plan categories,
 * reference data and the client licence, and exporting and importing XML. Further operations set
 * up the admin, API and device-data cache managers with a time-to-live, patch emergency contacts,
 * delete version history and removed nodes, and report the last publish.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.api.pub.PublishDetail;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.springframework.context.support.MessageSourceAccessor;

public interface RepositoryLogic {
	
	public void createWorkSpace();
	
	public void createRootFolderIfNotExists(String path);
	
	public void createDeviceDataRootFolderIfNotExists(String path);
	
	public void createDeviceAuditRootFolderIfNotExists(String path);
	
	public void initDefaultUserRoleNodes();

	public void initDefaultGroupNodes();
	
	public void initDefaultAdminUserNodes();
	
	public void initDefaultModuleNodes();
	
	public void initDefaultConfigurations();
	
	public void initDefaultPlanCategories();
	
	public void initDefaultReferenceDatas();
	
	public void initClientLicense();
	
	public void exportXml(String path, MessageSourceAccessor messageSourceAccessor);
	
	/**
	 * Takes any number of paths whose unpublished nodes are exported.
	 */
	public void exportUnpublishedNodes(MessageSourceAccessor messageSourceAccessor, String... unpublishedPath);
	
	public void exportUnpublishedPersons(MessageSourceAccessor messageSourceAccessor);
	
	public void importXml(String path, MessageSourceAccessor messageSourceAccessor) throws IOException;
	
	public void patchEmergencyContacts();
	
	/**
	 * Finds persons touched by unpublished changes, given the most recent publish time and a
	 * last-modified time.
	 */
	public Set<String> findPersonForUnpublishedChanges(MessageSourceAccessor msa, Date mostRecentPublishTime,
			Date lastModifiedTime);
	
	public void deleteVersionHistory(String nodeId);
	
	public void initAdminCacheManager(long ttl);
	
	public void initApiCacheManager(long ttl);
	
	public void initDeviceDataCacheManager(long ttl);
	
	public void initMandatoryAlert();
	
	public PublishDetail findLastPublished();
	
	public long getLastPublishedTime();
	
	public void removeDeletedNodes();
	

}
