/*
 * Stores the application configuration in the repository reached through the autowired
 * deviceDataJcrTemplate, and passes that template into every inherited CommonInfoImpl operation. A
 * configuration lives under /Configurations. Creating a new one adds a node named Global, and
 * iPhone distribution data hangs below it as per-bundle children named "ipa_" or "cert_" plus the
 * bundle id, holding uploaded binaries. Each write follows the same path: find or create the node,
 * copy the model's fields onto it with the model's copyPropertiesToNode, then call the inherited
 * save to stamp and commit. Lookups return null for missing nodes, and find offers either a
 * JCR-SQL2 full-text query or a plain listing of /Configurations.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.ConfigurationInfo;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.IphoneCert;
import au.com.priritra.bamboo.model.jcr.IphoneDist;
import au.com.priritra.bamboo.model.jcr.IphoneIpa;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

import java.io.IOException;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jackrabbit.util.Text;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.commons.CommonsMultipartFile;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.JcrTemplate;

/**
 * JackRabbit implementation of {@link ConfigurationInfo}
 */

@Repository("configurationInfo")
@Transactional
public class ConfigurationInfoImpl extends CommonInfoImpl implements ConfigurationInfo {
    /**
     * Hides the superclass logger and records the I/O and repository errors raised in this class
     * before they are rethrown.
     */
    private static final Log LOG = LogFactory.getLog(ConfigurationInfoImpl.class);

    /**
     * Name of the node created for a new configuration. findMandatoryAlertNode also uses it, under
     * /MandatoryAlerts.
     */
    private static final String GLOBAL_CONFIG_NODE_NAME = "Global";

    /**
     * The prefixes keep ipa and cert children of the same bundle apart. For bundle id "app1" the
     * names are "ipa_app1" and "cert_app1", escaped before use.
     */
    public static final String IPA_NODE_PREFIX = "ipa_";
    public static final String CERT_NODE_PREFIX = "cert_";

    /**
     * Every operation in this class, including each call into the superclass, runs through this
     * one template.
     */
    @Autowired
    @Qualifier("deviceDataJcrTemplate")
    private JcrTemplate jcrTemplate;

    @Override
    public void delete(Configuration configuration) {
        // Removes the node by the configuration's id and commits. An id with no node makes the
        // inherited delete throw.
        super.delete(this.jcrTemplate, configuration.getId());
    }

    /**
     * Full text search over the configurations, or all configurations when no
     * search field is given
     */
    @Override
    public NodeIterator find(SearchCriteria searchCriteria) {
        NodeIterator it = null;
        // The criteria must be a SingleFieldSearchCriteria, otherwise the cast throws
        // ClassCastException. Null criteria, or an empty search field, fall through to listing
        // every configuration.
        final SingleFieldSearchCriteria configurationSearchCriteria = (SingleFieldSearchCriteria) searchCriteria;
        if (configurationSearchCriteria != null && !StringUtils.isEmpty(configurationSearchCriteria.getSearchField())) {
            it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
                public Object doInJcr(Session session) throws RepositoryException {

                    QueryManager qm = session.getWorkspace().getQueryManager();
                    // contains(Configuration.*) searches the full text of every property of
                    // bamboo:Configuration nodes. The term is bound as a value rather than joined
                    // into the query string.
                    String sql = "SELECT * FROM [bamboo:Configuration] as Configuration where contains(Configuration.*, $searchField)";
                    Query q = qm.createQuery(sql, Query.JCR_SQL2);
                    q.bindValue("searchField", session.getValueFactory().createValue(
                            configurationSearchCriteria.getSearchField()));

                    QueryResult result = q.execute();
                    NodeIterator nodeIterator = result.getNodes();

                    return nodeIterator;
                }
            });

        } else {
            // Lists the direct children of /Configurations with no ordering applied.
            it = super.findAll(this.jcrTemplate, "Configurations");
        }

        return it;
    }

    @Override
    public void save(final Configuration configuration) {

        jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                Node configurationNode = null;
                // An empty id marks a new configuration, so a node of type bamboo:Configuration
                // named Global is added under /Configurations.
                if (StringUtils.isEmpty(configuration.getId())) {
                    Node root = session.getRootNode();
                    Node configurations = root.getNode("Configurations");
                    configurationNode = configurations.addNode(Text.escapeIllegalJcrChars(GLOBAL_CONFIG_NODE_NAME),
                            "bamboo:Configuration");

                } else {
                    configurationNode = findById(configuration.getId());
                }
                Configuration.copyPropertiesToNode(configuration, configurationNode);
                // newName is null, so the node keeps its name. The inherited save stamps the
                // modification properties and commits the session.
                ConfigurationInfoImpl.this.save(jcrTemplate, session, configurationNode, configuration, null);
                return null;
            }
        });
    }

    @Override
    public Node findIphoneIpa(final String configurationId, final String bundleId) {
        // Returns null when the configuration id does not resolve or when it has no child for this
        // bundle. Any other repository error is logged and rethrown unchecked.
        Node iphoneIpaNode = null;
        // currently only single node exists for each ipa. bundleId is used
        // to identify individual ipa.
        Node configurationNode = this.findById(configurationId);
        if (configurationNode != null) {
            try {
                // Looks the child up by the same escaped "ipa_" name that saveIpa creates, so each
                // bundle id has at most one ipa node per configuration.
                iphoneIpaNode = configurationNode.getNode(Text.escapeIllegalJcrChars(getIpaNodeName(bundleId)));
            } catch (PathNotFoundException e) {
                // PathNotFoundException is thrown when the node does not exist.
                // In this situation, do nothing.
            } catch (RepositoryException e) {
                LOG.error(e);
                throw new RuntimeException(e);
            }

        }
        return iphoneIpaNode;
    }

    @Override
    public Node findIphoneCert(final String configurationId, final String bundleId) {

        Node iphoneCertNode = null;
        Node configurationNode = this.findById(configurationId);
        if (configurationNode != null) {
            try {
                // Uses the same naming scheme as saveCert, so an existing cert node for the bundle
                // is found and overwritten rather than duplicated.
                iphoneCertNode = configurationNode.getNode(Text.escapeIllegalJcrChars(getCertNodeName(bundleId)));
            } catch (PathNotFoundException e) {
                // PathNotFoundException is thrown when the node does not exist.
                // In this situation, do nothing.
            } catch (RepositoryException e) {
                LOG.error(e);
                throw new RuntimeException(e);
            }
        }

        return iphoneCertNode;
    }

    @Override
    public IphoneIpa saveIpa(final Configuration configuration, final String bundleId, final CommonsMultipartFile ipaFile,
            final String plist, final IphoneDist iphoneDist) {

        return (IphoneIpa) jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                // Unlike findById, getNodeByIdentifier throws for an unknown configuration id
                // instead of returning null.
                Node configurationNode = session.getNodeByIdentifier(configuration.getId());

                Node iphoneIpaNode = findIphoneIpa(configuration.getId(), bundleId);

                // The existing child is reused when present; otherwise a bamboo:IphoneIpa node is
                // added under the configuration.
                if (iphoneIpaNode == null) {
                    String pathName = Text.escapeIllegalJcrChars(getIpaNodeName(bundleId));
                    iphoneIpaNode = configurationNode.addNode(pathName, "bamboo:IphoneIpa");
                }
                // The model is built fresh on each call, from the arguments and from iphoneDist,
                // which must not be null.
                IphoneIpa iphoneIpa = new IphoneIpa();
                iphoneIpa.setBundleId(bundleId);
                iphoneIpa.setPlist(plist);
                iphoneIpa.setAuthenticateDownload(iphoneDist.getAuthenticateDownload());
                iphoneIpa.setUsername(iphoneDist.getUsername());
                iphoneIpa.setPassword(iphoneDist.getPassword());

                try {
                    // With no uploaded file, the model carries neither an ipa binary nor a
                    // filename.
                    if (ipaFile != null) {
                        iphoneIpa.setIpa(session.getValueFactory().createBinary(ipaFile.getInputStream()));
                        iphoneIpa.setIpaFilename(ipaFile.getOriginalFilename());
                    }
                } catch (IOException e) {
                    LOG.error(e);
                    throw new RuntimeException(e);
                }

                IphoneIpa.copyPropertiesToNode(iphoneIpa, iphoneIpaNode);
                ConfigurationInfoImpl.this.save(jcrTemplate, session, iphoneIpaNode, iphoneIpa, null);
                // Returns the populated model rather than the node.
                return iphoneIpa;
            }
        });
    }

    @Override
    public void saveCert(final Configuration configuration, final String bundleId, final CommonsMultipartFile certFile) {

        jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                Node configurationNode = session.getNodeByIdentifier(configuration.getId());

                // certFile is read below without a null check, so it is required here, unlike
                // ipaFile in saveIpa.
                Node iphoneCertNode = findIphoneCert(configuration.getId(), bundleId);

                if (iphoneCertNode == null) {
                    String pathName = Text.escapeIllegalJcrChars(getCertNodeName(bundleId));
                    iphoneCertNode = configurationNode.addNode(pathName, "bamboo:IphoneCert");
                }
                IphoneCert iphoneCert = new IphoneCert();
                iphoneCert.setBundleId(bundleId);
                try {
                    iphoneCert.setCert(session.getValueFactory().createBinary(certFile.getInputStream()));
                    iphoneCert.setCertFilename(certFile.getOriginalFilename());
                } catch (IOException e) {
                    LOG.error(e);
                    throw new RuntimeException(e);
                }

                IphoneCert.copyPropertiesToNode(iphoneCert, iphoneCertNode);
                ConfigurationInfoImpl.this.save(jcrTemplate, session, iphoneCertNode, iphoneCert, null);

                return null;
            }

        });

    }

    @Override
    public void saveExportSettings(final Configuration configuration, final CommonsMultipartFile companyLogo) {
        jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                try {
                    // The logo fields of the configuration are replaced only when a file was
                    // uploaded. Otherwise whatever the model already holds is copied to the node.
                    if (companyLogo != null) {
                        configuration.setExportCompanyLogo(session.getValueFactory().createBinary(
                                companyLogo.getInputStream()));
                        configuration.setExportCompanyLogoFileName(companyLogo.getOriginalFilename());
                    }
                } catch (IOException e) {
                    LOG.error(e);
                    throw new RuntimeException(e);
                }

                Node configurationNode = null;
                // The binary is created in this session before the node lookup and travels to the
                // node through the model's copyPropertiesToNode.
                configurationNode = findById(configuration.getId());

                Configuration.copyPropertiesToNode(configuration, configurationNode);
                ConfigurationInfoImpl.this.save(jcrTemplate, session, configurationNode, configuration, null);
                return null;
            }
        });

    }

    /**
     * Returns the raw name. Callers escape it with Text.escapeIllegalJcrChars before using it as a
     * path segment.
     */
    private String getIpaNodeName(String bundleId) {
        return IPA_NODE_PREFIX + bundleId;
    }

    private String getCertNodeName(String bundleId) {
        return CERT_NODE_PREFIX + bundleId;
    }

    /**
     * find the global config node
     * 
     * @return the global config node, or null if it does not exist
     */
    @Override
    public Node findGlobalConfigNode() {
        // Looks up the path "Configurations/Global". findNodeByPath adds the leading slash and
        // refreshes the session before checking existence.
        return super.findNodeByPath(jcrTemplate, "Configurations" + "/" + GLOBAL_CONFIG_NODE_NAME);
    }

    // methods delegated to the super

    @Override
    public Node findById(String id) {
        return super.findById(this.jcrTemplate, id);
    }

    @Override
    public boolean hasWeakReferences(String id) {
        // True when the node has any weak or strong reference.
        return super.hasWeakReferences(this.jcrTemplate, id);
    }

    /**
     * Find the mandatory alert node
     * 
     * @return the mandatory alert node, or null if it does not exist
     */
    public Node findMandatoryAlertNode() {
        // Looks up "MandatoryAlerts/Global" in the same repository as the configurations.
        return super.findNodeByPath(jcrTemplate, "MandatoryAlerts" + "/" + GLOBAL_CONFIG_NODE_NAME);
    }

    @Override
    public void deleteIpa(String id) {
        // Takes the id of the ipa child node itself. It removes and commits only that node, with
        // no marker file and no deletion record.
        super.delete(this.jcrTemplate, id);
    }

    @Override
    public void deleteCert(String id) {
        // Same as deleteIpa, applied to a cert child node's id.
        super.delete(this.jcrTemplate, id);
    }

}
