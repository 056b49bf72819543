/*
 * Shared JCR helpers that each run against a caller-supplied JcrTemplate: lookups by path,
 * identifier, node-type query and shared set; deletion; saving with modification stamps; workspace
 * copy; and version-history pruning. Most methods wrap their work in a JcrCallback passed to
 * jcrTemplate.execute, and several (createDeleteFile, delete) call findById on the same template
 * from inside their own callback. Saving has two variants: save renames, stamps jcr:lastModified
 * and jcr:lastModifiedBy, commits the session and then copies system properties back into the
 * model; batchSave does the same without committing. Deletion can either leave a ".delete" marker
 * file under the publish path before removing the node, or record the removed id under
 * /DeletedNodes in a second repository.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.model.jcr.BaseModel;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.DeletedNode;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.QueryResult;
import javax.jcr.query.qom.Ordering;
import javax.jcr.query.qom.QueryObjectModel;
import javax.jcr.query.qom.QueryObjectModelFactory;
import javax.jcr.query.qom.Selector;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jackrabbit.util.Text;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Transactional;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.JcrTemplate;

/**
 * Common JCR operations shared by the JackRabbit info implementations
 */
@Transactional
public class CommonInfoImpl {
    /**
     * Logs the repository exceptions that the lookup methods swallow before they return null, and
     * the debug line for each removed version.
     */
    private static final Log LOG = LogFactory.getLog(CommonInfoImpl.class);

    /**
     * Suffix of the empty marker file that createDeleteFile writes: publish path, then the node's
     * parent path, then the node identifier, then this suffix.
     */
    public static final String DELETE_FILE_EXT = ".delete";

    /**
     * Find all the nodes
     * 
     * @param rootFolder
     * @return {@link NodeIterator}
     */
    public NodeIterator findAll(JcrTemplate jcrTemplate, final String rootFolder) {
        // rootFolder is resolved relative to the root node, for example "Configurations", and only
        // its direct children are returned. getNode throws PathNotFoundException when the folder
        // is absent.
        NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                Node root = session.getRootNode();
                NodeIterator nodeIterator = root.getNode(rootFolder).getNodes();
                return nodeIterator;
            }
        });
        return it;
    }

    /**
     * Find all nodes under a particular node type
     * 
     * @param rootFolder
     * @return {@link NodeIterator}
     */

    public NodeIterator findAll(JcrTemplate jcrTemplate, final String nodeType, final String rootFolder) {
        NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {

                QueryObjectModelFactory qomf = session.getWorkspace().getQueryManager().getQOMFactory();
                // The second argument of selector is the selector name, not a path, so rootFolder
                // only names the selector here. With no constraint below, the query matches every
                // node of nodeType in the workspace.
                Selector selector = qomf.selector(nodeType, rootFolder);
                // The ordering reads jcr:lastModified through the same selector name, so the most
                // recently modified nodes come first.
                Ordering[] orderings = { qomf.descending(qomf.propertyValue(rootFolder, "jcr:lastModified")) };
                QueryObjectModel qom = qomf.createQuery(selector, null, orderings, null);
                QueryResult queryresult2 = qom.execute();
                return queryresult2.getNodes();
            }
        });
        return it;
    }

    /**
     * Find jcr node by id
     * 
     * @param id
     * @return the node, or null if it cannot be found
     */
    public Node findById(JcrTemplate jcrTemplate, final String id) {
        Node node = null;

        // A null or empty id returns null without opening a callback.
        if (StringUtils.isNotEmpty(id)) {

            node = (Node) jcrTemplate.execute(new JcrCallback() {
                public Object doInJcr(Session session) throws RepositoryException {
                    Node node = null;

                    // Any RepositoryException, including an unknown identifier, is logged and
                    // turned into a null result, so callers must check for null.
                    try {
                        node = session.getNodeByIdentifier(id);
                    } catch (RepositoryException infe) {
                        LOG.error(infe);
                    }
                    return node;
                }
            });
        }

        return node;
    }

    public Node findNodeByPath(JcrTemplate jcrTemplate, final String path) {
        Node node = (Node) jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                // refresh(true) brings in changes saved by other sessions and keeps this session's
                // pending changes, so the existence check below sees the current state.
                session.refresh(true);
                Node node = null;
                try {
                    StringBuffer absPath = new StringBuffer();
                    // A relative path is made absolute, for example "Configurations/Global"
                    // becomes "/Configurations/Global". A path that already starts with "/" is
                    // kept as it is.
                    if (StringUtils.startsWith(path, "/")) {
                        absPath.append(path);

                    } else {
                        absPath.append("/").append(path);

                    }
                    // Checking nodeExists first makes a missing path return null rather than
                    // throw.
                    if (session.nodeExists(absPath.toString())) {
                        node = session.getNode(absPath.toString());
                    }
                } catch (PathNotFoundException pnf) {
                    LOG.error(pnf);
                }
                return node;
            }

        });
        return node;
    }

    /**
     * Returns true when the node has at least one weak reference or, failing that, at least one
     * strong reference. The id must resolve to an existing node, because the result of findById is
     * dereferenced directly.
     */
    public boolean hasWeakReferences(JcrTemplate jcrTemplate, String id) {
        try {
            Node node = findById(jcrTemplate, id);
            boolean found = false;
            // Strong references are only examined when no weak reference was found.
            PropertyIterator it = node.getWeakReferences();
            if (it != null && it.hasNext()) {
                found = true;
            } else {
                it = node.getReferences();
                if (it != null && it.hasNext()) {
                    found = true;
                }
            }

            return found;
        } catch (RepositoryException re) {
            throw new RuntimeException(re);
        }

    }

    /**
     * Writes an empty marker file for the node under the publish path, then removes the node from
     * the repository and saves.
     */
    public void createDeleteFile(final JcrTemplate jcrTemplate, final String id) {

        jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {

                Node node = findById(jcrTemplate, id);
                String nodeJRPath = node.getPath();

                // The marker is named after the node's identifier, not its name, so renaming a
                // node does not change its marker name.
                String filename = node.getIdentifier();
                
                String publishPath = Constants.PUBLISH_PATH;
                // Takes the node's parent path without the leading slash. For
                // "/Articles/news/item" the last "/" is at index 14, giving "Articles/news/". For
                // a top-level "/item" the index is 0 and Math.max raises it to 1, giving an empty
                // string and so just "/".
                String nodePublishPath = nodeJRPath.substring(1, Math.max(1, nodeJRPath
                        .lastIndexOf("/")))
                        + "/";
                nodePublishPath = publishPath + nodePublishPath;
                File outputFile = new File(nodePublishPath + "/" + filename + DELETE_FILE_EXT);

                try {
                    // Folders are created first. createNewFile leaves an existing marker as it is.
                    // Any failure here is thrown before the node is deleted.
                    FileUtils.forceMkdir(new File(nodePublishPath));
                    outputFile.createNewFile();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // The node is removed only after the marker file exists. If the removal fails, the
                // marker file is left behind.
                delete(jcrTemplate, id);
                return null;
            }
        });
    }
    
    /**
     * The removal is saved by the first template's execute before the deletion is recorded through
     * the second. A failure while recording therefore leaves the node already deleted.
     */
    public void deleteNode(final JcrTemplate jcrTemplate, final JcrTemplate deviceDataJcrTemplate, final String id) {

        this.delete(jcrTemplate, id);
        
        this.recordDeletion(deviceDataJcrTemplate, id);
    }
    /**
     * Needs an existing /DeletedNodes node in the repository behind this template. Adds a child
     * named after the escaped id and keeps the raw id in a property. The save call commits it and
     * passes nodeId as the new name.
     */
    private void recordDeletion(final JcrTemplate jcrTemplate, final String nodeId) {
        jcrTemplate.execute(new JcrCallback() {
                public Object doInJcr(Session session) throws RepositoryException {
                    
                    Node rootNode = session.getRootNode();
                    Node deletedNodesRoot = rootNode.getNode("DeletedNodes");
                   
                    
                    Node deleteNodeToAdd = deletedNodesRoot.addNode(Text.escapeIllegalJcrChars(nodeId));
                    deleteNodeToAdd.setProperty(NodeUtils.getName("nodeId"), nodeId);
                    // A fresh DeletedNode model is passed so that the shared save logic (stamping
                    // and setSystemProperties) has a model to read from and fill in.
                    DeletedNode baseModel = new DeletedNode();
                    save(jcrTemplate, session, deleteNodeToAdd, baseModel, nodeId);
                    
                    return null;
                }
           });   
    }
    
    /**
     * Removes the node found by id and commits at once. An unknown id gives a null node, and the
     * NullPointerException from remove propagates out of the callback.
     */
    public void delete(JcrTemplate jcrTemplate, final String id) {
        jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException, NullPointerException {
                Node node = findById(jcrTemplate, id);

                node.remove();
                // session.save persists every pending change in the session, not only this
                // removal.
                session.save();
                
                return null;
            }
        });
    }

    /**
     * Resolves one member of the node's shared set. When the set has a single member, that member
     * is the node itself. Otherwise the member whose name equals NodeUtils.getName(nodeType,
     * false, id) is returned. The result is null when no member matches or when the identifier is
     * unknown.
     */
    public Node findSharedNode(JcrTemplate jcrTemplate, final String nodeType, final String id) {
        Node node = (Node) jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                Node node = null;
                try {
                    Node masterNode = session.getNodeByIdentifier(id);
                    NodeIterator it = masterNode.getSharedSet();

                    // A shared set of size 1 means the node is not shared with any other location.
                    if (it.getSize() == 1) {
                        node = masterNode;
                    } else {
                        while (it.hasNext()) {
                            Node currNode = it.nextNode();
                            if (StringUtils.equals(currNode.getName(), NodeUtils.getName(nodeType, false, id))) {
                                node = currNode;
                                break;
                            }
                        }
                    }
                } catch (ItemNotFoundException infe) {
                    LOG.error(infe);
                }
                return node;
            }

        });
        return node;
    }

    public void save(JcrTemplate jcrTemplate, Session session, Node node, BaseModel baseModel, String newName) {
        try {
            // The rename happens only when a new name is given and differs from the current one.
            // Passing null keeps the current name.
            if (node != null && newName != null && !StringUtils.equals(node.getName(), newName)) {
                jcrTemplate.rename(node, newName);
            }

            // Models that set the skip flag are saved without touching the modification stamps.
            // The user stamp is written only when Spring Security holds an authentication, so
            // saves without one keep the previous lastModifiedBy.
            if (!baseModel.isSkipUpdateLastModifiedDatetime()) {
                // This is the expanded form of jcr:lastModified, the property that the type query
                // in findAll sorts on.
                node.setProperty("{http://www.jcp.org/jcr/1.0}lastModified", Calendar.getInstance());

                Authentication auth = SecurityContextHolder.getContext().getAuthentication();
                if (auth != null) {
                    String username = auth.getName();
                    node.setProperty("{http://www.jcp.org/jcr/1.0}lastModifiedBy", username);
                }
            }

            // Commits everything pending in the session, including the rename and the stamps set
            // above.
            session.save();

            BaseModel.setSystemProperties(node, baseModel); // the name may has
                                                            // changed, try
                                                            // this after save
                                                            // has been
                                                            // executed

        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }

    // when doing batch save, we do not call session.save() on each node
    public void batchSave(JcrTemplate jcrTemplate, Session session, Node node, BaseModel baseModel, String newName) {
        try {
            // Same rename and stamping as save, but nothing is committed. The caller must call
            // session.save after the batch for these changes to persist.
            if (node != null && newName != null && !StringUtils.equals(node.getName(), newName)) {
                jcrTemplate.rename(node, newName);
            }

            if (!baseModel.isSkipUpdateLastModifiedDatetime()) {
                node.setProperty("{http://www.jcp.org/jcr/1.0}lastModified", Calendar.getInstance());

                Authentication auth = SecurityContextHolder.getContext().getAuthentication();
                if (auth != null) {
                    String username = auth.getName();
                    node.setProperty("{http://www.jcp.org/jcr/1.0}lastModifiedBy", username);
                }
            }

            // Runs before any commit, unlike in save, so it reads the node as it stands in the
            // session's pending state.
            BaseModel.setSystemProperties(node, baseModel);

        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }

    public void copy(JcrTemplate jcrTemplate, final String srcAbsPath, final String destAbsPath) {
        jcrTemplate.execute(new JcrCallback() {

            public Object doInJcr(Session session) throws RepositoryException {
                // Workspace.copy writes straight to the workspace, so no session.save is needed.
                // The parent of destAbsPath must already exist.
                session.getWorkspace().copy(srcAbsPath, destAbsPath);
                return null;
            }

        });
    }

    /**
     * For each direct child of rootNodeName, removes every version except the first one returned,
     * which is the root version, and the base version, which the node still references. Neither
     * can be removed. Each child must be versionable.
     */
    public void deleteAllVersionHistory(JcrTemplate jcrTemplate, final String rootNodeName) {
        jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                Node rootNode = session.getRootNode().getNode(rootNodeName);
                NodeIterator iterator = rootNode.getNodes();
                // Each child is handled and saved on its own, so a failure part way through leaves
                // the earlier children already pruned.
                while (iterator != null && iterator.hasNext()) {
                    // retrive the node
                    Node nodeToBeDel = iterator.nextNode();
                    // process the version history
                    VersionHistory vh = session.getWorkspace().getVersionManager().getVersionHistory(
                            nodeToBeDel.getPath());
                    // The base version's name is captured so it can be excluded below. The node
                    // still points at that version, so it cannot be removed.
                    String baseName = session.getWorkspace().getVersionManager().getBaseVersion(
                            nodeToBeDel.getPath()).getName();
                    VersionIterator vitr = vh.getAllVersions();
                    // skipping the first version
                    vitr.skip(1);
                    List<String> vnames = new ArrayList<String>();

                    // Names are collected first and removed afterwards, so the history is not
                    // changed while its iterator is being walked. For example, with versions
                    // jcr:rootVersion, 1.0, 1.1 and 1.2 and base 1.2, the skip drops
                    // jcr:rootVersion and only 1.0 and 1.1 are removed.
                    while (vitr.hasNext()) {
                        Version v = vitr.nextVersion();
                        String vName = v.getName();

                        if (!StringUtils.equals(vName, baseName)) {
                            vnames.add(vName);
                        }
                    }
                    for (String name : vnames) {
                        LOG.debug("remove versionhistory:" + name);

                        vh.removeVersion(name);
                    }
                    session.save();
                }

                return null;
            }

        });

    }

}
