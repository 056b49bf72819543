/*
 * Declares repository-wide operations not tied to one model type: setting up workspaces and root
 * folders, listing or deleting nodes by path, XML import and export, date-window queries and cache
 * setup.
 */
package au.com.priritra.bamboo.info;

import java.util.Date;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

public interface RepositoryCommonInfo {

	public void createWorkspaces();

	public void createRootFolderIfNotExists(String path);

	public void createDeviceDataRootFolderIfNotExists(String path);

	public void createDeviceAuditRootFolderIfNotExists(String path);

	public NodeIterator getChildren(String path);
	
	public NodeIterator getChildrenFromDevice(String path);

	public void removeDeletedNodesFromApi(String workspaceName, String path);

	public void deleteFromApi(NodeIterator nodeIterator);

	public void importXml(String systemPath, String sourcePath);

	public void importXmlSubNodes(String systemPath, String sourcePath);

	public void exportXml(String systemPath, String dirPath, String fileName);

	/**
	 * Both bounds are Dates, and the varargs node types narrow the search; the overload below
	 * takes no node types.
	 */
	NodeIterator findUnpublishedNodes(Date lastSyncDate, Date syncDate,
			String... nodeTypes);

	NodeIterator findUnpublishedNodes(Date lastSyncDate, Date syncDate);

	void deleteVersionHistory(String path);

	void deleteRootFromDevice(String path);

	/**
	 * This is the only method here that declares the checked RepositoryException, so every caller
	 * must handle or rethrow it.
	 */
	void delete(String path) throws RepositoryException;
	
	/**
	 * Takes the cache duration in minutes as a long, as does the device data variant below.
	 */
	void initJcrTemplateCacheManager(long minutes);
	
	void initDeviceDataCacheManager(long minutes);
}
