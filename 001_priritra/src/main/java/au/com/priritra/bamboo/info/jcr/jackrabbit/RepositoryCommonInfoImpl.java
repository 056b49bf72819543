package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.RepositoryCommonInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.jcr.ImportUUIDBehavior;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.cache.CacheManager;
import org.apache.jackrabbit.util.Text;
import org.apache.tika.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.JcrTemplate;

/**
 * {@link RepositoryCommonInfo} implementation
 * 
 *
 */
@Repository(value = "repositoryCommonInfo")
@Transactional(propagation = Propagation.REQUIRED)
public class RepositoryCommonInfoImpl extends CommonInfoImpl implements RepositoryCommonInfo {

    private static final Log LOG = LogFactory.getLog(RepositoryCommonInfoImpl.class);

    /**
     * Appended to the file names in exportXml and importXml. importXmlSubNodes expects jrRoot to
     * contain the full file name already.
     */
    public static final String XML_FILE_EXT = ".xml";

    /**
     * The main template serves most methods. The device-data template is used only for its root
     * folder, getChildrenFromDevice, its cache manager and deleteRootFromDevice. The device-audit
     * template is used only to create its root folder.
     */
    @Autowired
    @Qualifier("jcrTemplate")
    private JcrTemplate jcrTemplate;

    @Autowired
    @Qualifier("deviceDataJcrTemplate")
    private JcrTemplate deviceDataJcrTemplate;

    @Autowired
    @Qualifier("deviceAuditJcrTemplate")
    private JcrTemplate deviceAuditJcrTemplate;

    /**
     * Creates the bamboo workspace if it does not exist yet.
     */
    @Override
    public void createWorkspaces() {
        jcrTemplate.execute(new JcrCallback() {

            public Object doInJcr(Session session) throws RepositoryException {
                // get all available workspaces
                String workspaceNames[] = session.getWorkspace().getAccessibleWorkspaceNames();

                // find out if workspace already exists
                boolean workspaceExists = false;
                // Workspace names are matched exactly, so case matters. The new workspace is
                // created through the main template's session.
                for (String workspaceName : workspaceNames) {
                    if (workspaceName.equals("bamboo")) {
                        workspaceExists = true;
                    }
                }

                // if workspace not found, create it.
                if (!workspaceExists) {
                    session.getWorkspace().createWorkspace("bamboo");
                }

                return null;
            }
        });

    }

    /**
     * {@inheritDoc}
     * 
     * @see au.com.priritra.bamboo.info.RepositoryCommonInfo
     *      #createRootFolderIfNotExists(java.lang.String)
     */
    @Override
    public void createRootFolderIfNotExists(final String folder) {

        createRootFolderIfNotExists(jcrTemplate, folder);
    }

    /**
     * {@inheritDoc}
     * 
     * @see au.com.priritra.bamboo.info.RepositoryCommonInfo
     *      #createDeviceDataRootFolderIfNotExists(java.lang.String)
     */
    @Override
    public void createDeviceDataRootFolderIfNotExists(final String folder) {

        createRootFolderIfNotExists(deviceDataJcrTemplate, folder);
    }

    /**
     * {@inheritDoc}
     * 
     * @see au.com.priritra.bamboo.info.RepositoryCommonInfo
     *      #createDeviceAuditRootFolderIfNotExists(java.lang.String)
     */
    @Override
    public void createDeviceAuditRootFolderIfNotExists(final String folder) {

        createRootFolderIfNotExists(deviceAuditJcrTemplate, folder);
    }

    /**
     * Generic root node creation for different JCR templates.
     * 
     * @param folder Name of the root folder created by this method.
     * @param jcrTmpl JCR template in which the folder is created.
     */
    private void createRootFolderIfNotExists(JcrTemplate jcrTmpl, final String folder) {

        jcrTmpl.execute(new JcrCallback() {

            public Object doInJcr(Session session)
                    throws RepositoryException {
                // find out if root already exists
                Node root = session.getRootNode();

                // if folder not found, create it.
                if (!root.hasNode(Text.escapeIllegalJcrChars(folder))) {
                    LOG.info(folder + "root folder not found, creating...");
                    // Illegal JCR characters in the folder name are escaped before the node is
                    // added.
                    root.addNode(Text.escapeIllegalJcrChars(folder));
                    session.save();
                }

                return null;
            }
        });
    }

    /**
     * Get all children nodes according to node structure
     * 
     * @param parentName Parent node name
     * @return Node iterator
     */
    @Override
    public NodeIterator getChildren(final String parentName) {
        return (NodeIterator) jcrTemplate.execute(new JcrCallback() {

            public Object doInJcr(Session session)
                    throws RepositoryException, PathNotFoundException {
                // parentName is taken relative to the root, so "users" becomes "/users"; a missing
                // path throws PathNotFoundException.
                Node parentNode = session.getNode("/" + parentName);
                return parentNode.getNodes();
            }
        });
    }

    /**
     * Get all children nodes according to node structure
     * using the device data JCR template.
     * 
     * @param parentName Parent node name
     * @return Node iterator
     */
    @Override
    public NodeIterator getChildrenFromDevice(final String parentName) {
        return (NodeIterator) deviceDataJcrTemplate.execute(new JcrCallback() {

            public Object doInJcr(Session session)
                    throws RepositoryException, PathNotFoundException {
                Node parentNode = session.getNode("/" + parentName);
                return parentNode.getNodes();
            }
        });
    }

    /**
     * {@inheritDoc}
     * 
     * @see au.com.priritra.bamboo.info.RepositoryCommonInfo #exportXml(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void exportXml(final String nodePublishPath, final String nodeJRPath,
            final String filename) {

        jcrTemplate.execute(new JcrCallback() {

            public Object doInJcr(Session session) throws RepositoryException {

                // The parts are joined without a separator, so nodePublishPath must end with one,
                // e.g. "/data/pub/" + "users" + ".xml" gives "/data/pub/users.xml".
                File outputFile = new File(nodePublishPath + filename + XML_FILE_EXT);

                FileOutputStream out = null;
                try {
                    // The directory is created before the stream is opened, so a missing directory
                    // does not make FileOutputStream fail.
                    FileUtils.forceMkdir(new File(nodePublishPath));
                    out = new FileOutputStream(outputFile);
                    // Binary values are included (skipBinary false) and the whole subtree is
                    // exported (noRecurse false).
                    session.exportSystemView("/" + nodeJRPath, out, false, false);

                } catch (Exception e) {
                    // Checked exceptions are wrapped unchecked; the finally block still closes the
                    // stream.
                    throw new RuntimeException(e);
                } finally {
                    IOUtils.closeQuietly(out);
                }
                return null;
            }
        });
    }

    /**
     * {@inheritDoc}
     * 
     * @see au.com.priritra.bamboo.info.RepositoryCommonInfo #importXml(java.lang.String, java.lang.String)
     */
    @Override
    public void importXml(final String publishPath, final String parentNode) {

        jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {

                // parentNode carries a leading "/", e.g. publishPath "/data/pub" and parentNode
                // "/users" give "/data/pub/users.xml" and the root child "users".
                File inputFile = new File(publishPath + parentNode + XML_FILE_EXT);

                FileInputStream in = null;
                // A missing file makes the import a no-op and raises no error.
                if (inputFile.exists()) {
                    try {
                        FileUtils.forceMkdir(new File(publishPath));
                        
                        LOG.info("checking if node exists - " + parentNode.substring(1));
                        // The old node is removed first so the imported one takes its place. The
                        // removal stays transient until the session.save below.
                        boolean nodeExists = session.getRootNode().hasNode(parentNode.substring(1));
                        if (nodeExists) {
                            // first delete any data for the parent node that was exported.
                            LOG.info("start delete old root node for " + parentNode);
                            session.getRootNode().getNode(parentNode.substring(1)).remove();
                            LOG.info("end delete old root node for " + parentNode);
                        }

                        in = new FileInputStream(inputFile);

                        LOG.info("start import " + parentNode);

                        // import extracted XML into respective parent node
                        session.importXML("/", in, ImportUUIDBehavior.IMPORT_UUID_COLLISION_REPLACE_EXISTING);
                        // UUID Collision should be handled. i.e. UUIDs that already exist should be replaced.

                        LOG.info("end import " + parentNode);

                        LOG.info("start save changes for " + parentNode);
                        session.save();
                        LOG.info("end save changes for " + parentNode);

                        // remove the XML after the data has been parsed.
                        FileUtils.forceDelete(inputFile);
                    } catch (Exception e) {
                        LOG.error(e);
                        throw new RuntimeException(e);
                    } finally {
                        IOUtils.closeQuietly(in);
                    }
                }

                return null;
            }
        });
    }

    /**
     * {@inheritDoc}
     * 
     * @see
     * au.com.priritra.bamboo.info.RepositoryCommonInfo
     * #importXmlSubNodes(java.lang.String, java.lang.String) For example, if we want to import files
     * in the folder:
     * user/somebambootestdata/bamboo:ContentAccess then we should have a
     * publishPath of
     * user/somebambootestdata and jrRoot of
     * /bamboo:ContentAccess.xml
     * 
     */
    @Override
    public void importXmlSubNodes(final String publishPath, final String jrRoot) {
        jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {

                // jrRoot holds the path and file name, e.g. publishPath "data" and jrRoot
                // "/users/a.xml" read "data/users/a.xml" and import under "/users". A jrRoot
                // without "/" makes the substring throw, and the error is rethrown wrapped.
                File inputFile = new File(publishPath + jrRoot);

                FileInputStream in = null;
                if (inputFile.exists()) {
                    try {

                        in = new FileInputStream(inputFile);

                        // remove the filename from the jrRoot for import.
                        String parentNodePath = jrRoot.substring(0, jrRoot.lastIndexOf("/"));
                        if (parentNodePath.length() == 0) {
                            parentNodePath = "/";
                        }

                        LOG.info("start import " + jrRoot);
                        // import extracted XML into respective parent node
                        session.importXML(parentNodePath, in, ImportUUIDBehavior.IMPORT_UUID_COLLISION_REMOVE_EXISTING);
                        // UUID Collision should be handled. i.e. nodes with UUIDs that already exist are removed.
                        LOG.info("end import " + jrRoot);

                        LOG.info("start save changes for " + jrRoot);
                        session.save();
                        LOG.info("end save changes for " + jrRoot);

                        // remove the XML after the data has been parsed.
                        FileUtils.forceDelete(inputFile);

                    } catch (Exception e) {
                        LOG.error(e);
                        throw new RuntimeException(e);
                    } finally {
                        IOUtils.closeQuietly(in);
                    }
                }

                return null;
            }
        });
    }

    /**
     * {@inheritDoc}
     * 
     * @see au.com.priritra.bamboo.info.RepositoryCommonInfo #removeDeletedNodesFromApi(java.lang.String, java.lang.String)
     */
    @Override
    public void removeDeletedNodesFromApi(final String publishPath, final String jrRoot) {

        jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {

                // The identifier is the file name after the last "/" with its last 7 characters
                // dropped, e.g. "del/abc.delete" gives "abc". The suffix itself is never checked.
                File inputFile = new File(publishPath + "/" + jrRoot);

                FileInputStream in = null;
                // we extract just the nodeIdentifier from the file name for easy search.
                String nodeIdentifier = jrRoot.substring(jrRoot.lastIndexOf("/") + 1, jrRoot.length()
                        - ".delete".length());
                Node nodeToDelete = null;

                if (inputFile.exists()) {

                    try {
                        // see if the node exists, if so obtain the node.
                        nodeToDelete = getNode(session, nodeIdentifier);

                        // A node that no longer exists is not an error. The save and file deletion
                        // still run, so the delete marker is consumed either way.
                        if (nodeToDelete != null) {
                            // nodes that the API has to delete have been deleted from the user during runtime.
                            LOG.info("start delete node: " + nodeIdentifier);
                            nodeToDelete.remove();
                            LOG.info("end delete node: " + nodeIdentifier);
                        }

                        // propagate the delete from the API
                        LOG.info("start save changes for delete node: " + nodeIdentifier);
                        session.save();
                        LOG.info("end save changes for delete node: " + nodeIdentifier);

                        // remove the file after the deletion of the API node.
                        FileUtils.forceDelete(inputFile);

                    } catch (Exception e) {
                        LOG.error(e);
                        throw new RuntimeException(e);
                    } finally {
                        IOUtils.closeQuietly(in);
                    }
                }

                return null;
            }
        });
    }

    /**
     * Delete a set of nodes from an internal bamboo API.
     * @param nodesToDeleteFromApi
     */
    @Override
    public void deleteFromApi(final NodeIterator nodesToDeleteFromApi) {

        jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {

                Node nodeToFind = null;
                String nodeToFindId = null;
                Node nodeToDelete = null;

                while (nodesToDeleteFromApi.hasNext()) {
                    // find next node and obtain its ID.
                    nodeToFind = nodesToDeleteFromApi.nextNode();
                    // The name of each listed node, not its identifier, is looked up as an
                    // identifier in this session.
                    nodeToFindId = nodeToFind.getName();

                    // see if the node exists, if so obtain the node.
                    nodeToDelete = getNode(session, nodeToFindId);

                    // All removals are persisted by the single save below, so a failing save
                    // persists none of them.
                    if (nodeToDelete != null) {
                        nodeToDelete.remove();
                    }

                }

                // propagate the delete from the API
                session.save();

                return null;
            }
        });
    }

    /**
     * Finds a node based on its identifier.
     * @param session
     * @param nodeIdentifier
     * @return the node, or null if it cannot be found
     */
    private Node getNode(Session session, final String nodeIdentifier) {
        Node nodeToRemove = null;
        try {
            // get the node by its identifier (UUID)
            nodeToRemove = session.getNodeByIdentifier(nodeIdentifier);

        } catch (ItemNotFoundException e) {
            // A missing node is reported as null, which callers treat as nothing to delete;
            // other repository errors propagate.
            return null;

        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }

        return nodeToRemove;
    }

    /**
     * @see au.com.priritra.bamboo.info.RepositoryCommonInfo#findUnpublishedNodes(java.util.Date, java.util.Date)
     */
    @Override
    @SuppressWarnings("unchecked")
    public NodeIterator findUnpublishedNodes(final Date prevPublishedDate, final Date thisPublishedDate) {

        // The modification window is [prev, this), and either bound may be null to leave that side
        // open.
        return (NodeIterator) jcrTemplate.execute(new JcrCallback() {

            public Object doInJcr(Session session) throws RepositoryException {

                QueryManager qm = session.getWorkspace()
                        .getQueryManager();

                // obtain unpublishable nodes, no content should be published/synchronized
                // from these nodes.
                List<String> unpublishableNodeTypes = findUnpublishableNodeTypes();

                // create an OR separated list of all nodes to search for.
                String unpublishableNodeTypesStr = StringUtils.join(unpublishableNodeTypes, " OR ");

                StringBuffer sql = new StringBuffer();

                // select all unstructured nodes.
                sql.append("SELECT * FROM [nt:unstructured] ");

                // primary node type field.
                sql.append("where (not contains([jcr:primaryType], '"
                        + unpublishableNodeTypesStr + "')) ");

                // The lower bound is inclusive and the upper bound exclusive, so consecutive
                // publish windows neither overlap nor skip a modification time.
                if (prevPublishedDate != null) {

                    // publisher date.
                    sql.append("and [jcr:lastModified] >= $prevPublishedDate ");
                }

                if (thisPublishedDate != null) {

                    // current published date.
                    sql.append("and [jcr:lastModified] < $thisPublishedDate ");
                }

                Query q = qm.createQuery(sql.toString(), "JCR-SQL2");

                if (prevPublishedDate != null) {
                    // Calendar.getInstance uses the default time zone, but setTime keeps the
                    // Date's instant.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(prevPublishedDate);

                    // binding the publish date with node date modified.
                    q.bindValue("prevPublishedDate", session.getValueFactory().createValue(cal));
                }

                if (thisPublishedDate != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(thisPublishedDate);

                    q.bindValue("thisPublishedDate", session.getValueFactory().createValue(cal));
                }

                QueryResult result = q.execute();

                NodeIterator nodeIterator = result.getNodes();
                return nodeIterator;
            }

        });
    }

    /**
     * @see au.com.priritra.bamboo.info.RepositoryCommonInfo#findUnpublishedNodes(java.util.Date, java.util.Date, java.lang.String...)
     */
    @Override
    @SuppressWarnings("unchecked")
    public NodeIterator findUnpublishedNodes(final Date prevPublishedDate, final Date thisPublishedDate, final String... nodeTypes) {

        return (NodeIterator) jcrTemplate.execute(new JcrCallback() {

            public Object doInJcr(Session session) throws RepositoryException {

                QueryManager qm = session.getWorkspace()
                        .getQueryManager();

                // create an OR separated list of all nodes to search for.
                String nodeTypesToSearch = StringUtils.join(nodeTypes, " OR ");

                StringBuffer sql = new StringBuffer();

                // select all unstructured nodes.
                sql.append("SELECT * FROM [nt:unstructured] ");

                // primary node type field.
                sql.append("where (contains([jcr:primaryType], $nodeTypesToSearch)) ");

                if (prevPublishedDate != null) {

                    // publisher date.
                    sql.append("and [jcr:lastModified] >= $prevPublishedDate ");
                }

                if (thisPublishedDate != null) {

                    // current published date.
                    sql.append("and [jcr:lastModified] < $thisPublishedDate ");
                }

                Query q = qm.createQuery(sql.toString(), "JCR-SQL2");

                q.bindValue("nodeTypesToSearch", session.getValueFactory().createValue(String.valueOf(nodeTypesToSearch)));

                if (prevPublishedDate != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(prevPublishedDate);

                    // binding the publish date with node date modified.
                    q.bindValue("prevPublishedDate", session.getValueFactory().createValue(cal));
                }

                if (thisPublishedDate != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(thisPublishedDate);

                    q.bindValue("thisPublishedDate", session.getValueFactory().createValue(cal));
                }

                QueryResult result = q.execute();

                NodeIterator nodeIterator = result.getNodes();
                return nodeIterator;
            }

        });
    }

    /**
     * Determine a list of all unpublishable node types. These node types shall not be synchronized
     * from the current device environment, to the main cloud location.
     * @return
     */
    private List<String> findUnpublishableNodeTypes() {

        // Get all those node types that are excluded from publishing.
        List<String> unpublishableNodeTypes = new ArrayList<String>();

        // The list applies only to the overload without node types; adding a type here excludes it
        // from that overload's results.
        unpublishableNodeTypes.add("bamboo:AuditTrail");
        unpublishableNodeTypes.add("bamboo:Configuration");
        unpublishableNodeTypes.add("bamboo:ConsoleGroup");
        unpublishableNodeTypes.add("bamboo:Licencee");
        unpublishableNodeTypes.add("bamboo:License");
        unpublishableNodeTypes.add("bamboo:Module");
        unpublishableNodeTypes.add("bamboo:RoleTemplate");
        unpublishableNodeTypes.add("bamboo:Bes");
        unpublishableNodeTypes.add("bamboo:ReferenceData");

        return unpublishableNodeTypes;
    }

    /**
     * @see au.com.priritra.bamboo.info.RepositoryCommonInfo#deleteVersionHistory(java.lang.String)
     */
    @Override
    public void deleteVersionHistory(String rootNodeName) {
        super.deleteAllVersionHistory(jcrTemplate, rootNodeName);
    }

    /**
     * Initialises the cache manager of the main JCR template.
     * 
     * @param cacheMaxMemory maximum cache memory
     */
    public void initAdminCacheManager(long cacheMaxMemory) {
        // Same effect as initJcrTemplateCacheManager, applied to the main template's repository.
        initJcrTemplateCacheManager(cacheMaxMemory);
    }

    /**
     * {@inheritDoc}
     * 
     * @see au.com.priritra.bamboo.info.RepositoryCommonInfo#initJcrTemplateCacheManager(long)
     */
    @Override
    public void initJcrTemplateCacheManager(long cacheMaxMemory) {

        jcrTemplate.execute(new JcrCallback() {

            public Object doInJcr(Session session) throws RepositoryException {

                // cacheMaxMemory is read in MB and rounded down to a multiple of 16. For example,
                // 100 gives ratio 6: 96 MB total, 24 MB per cache and 768 KB minimum per cache.
                // Values below 16 set every limit to 0.
                int ratio = (int) (cacheMaxMemory / 16);

                // The session's repository must be Jackrabbit core's RepositoryImpl, or the cast
                // throws. The limits apply to that repository's shared cache manager.
                RepositoryImpl repository = (RepositoryImpl) session.getRepository();
                CacheManager manager = repository.getCacheManager();

                // The products are computed in long, so large settings stay within range.
                manager.setMaxMemory(ratio * 16L * 1024 * 1024);
                manager.setMaxMemoryPerCache(ratio * 4L * 1024 * 1024);
                manager.setMinMemoryPerCache(ratio * 128L * 1024);

                return null;
            }

        });
    }

    /**
     * {@inheritDoc}
     * 
     * @see au.com.priritra.bamboo.info.RepositoryCommonInfo#initDeviceDataCacheManager(long)
     */
    @Override
    public void initDeviceDataCacheManager(long cacheMaxMemory) {
        deviceDataJcrTemplate.execute(new JcrCallback() {

            public Object doInJcr(Session session) throws RepositoryException {

                // Same MB rounding and long arithmetic as initJcrTemplateCacheManager, applied to
                // the device-data repository.
                int ratio = (int) (cacheMaxMemory / 16);

                RepositoryImpl repository = (RepositoryImpl) session.getRepository();
                CacheManager manager = repository.getCacheManager();

                manager.setMaxMemory(ratio * 16L * 1024 * 1024);
                manager.setMaxMemoryPerCache(ratio * 4L * 1024 * 1024);
                manager.setMinMemoryPerCache(ratio * 128L * 1024);

                return null;
            }

        });

    }

    /**
     * {@inheritDoc}
     * 
     * @see
     * au.com.priritra.bamboo.info.RepositoryCommonInfo
     * #deleteRootFromDevice(java.lang.String)
     */
    @Override
    public void deleteRootFromDevice(final String rootNodeName) {

        // retrieve the parent of the node that needs to be deleted
        // and delete the parent. If this is where a node gets
        // deleted, the whole path gets deleted as well, as all of the
        // rest of the nodes are children of that parent.
        Node rootNodeToDelete = super.findNodeByPath(deviceDataJcrTemplate, rootNodeName);

        // Deleting this node removes its whole subtree, since the remaining nodes under the path
        // are its descendants.
        try {
            LOG.debug("Deleting " + rootNodeName + " parent.");

            // get the ID of the parent nodes and delete.
            String nodeId = rootNodeToDelete.getIdentifier();
            super.delete(deviceDataJcrTemplate, nodeId);

        } catch (RepositoryException e) {
            // A RepositoryException is only logged at debug level, and the method returns
            // normally.
            LOG.debug("Deletion of " + rootNodeName + " parent failed.");
        }
    }

    /**
     * @see au.com.priritra.bamboo.info.RepositoryCommonInfo#delete(java.lang.String)
     */
    @Override
    public void delete(final String nodeId) throws RepositoryException {
        super.delete(jcrTemplate, nodeId);
    }

}
