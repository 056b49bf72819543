/*
 * Stores, finds and deletes relocation nodes in a JCR repository, running every operation through
 * the one injected jcrTemplate. Lookups run inside JcrCallback blocks. They either walk a scenario
 * node's children or run JCR-SQL2 queries with bound values, and hand the resulting NodeIterator
 * or Node back to the caller. save creates or updates a relocation under its scenario, links the
 * contact and person nodes found by identifier, saves the session and then calls the inherited
 * save. delete, findById, hasWeakReferences, findNodeByPath and copy are passed to CommonInfoImpl
 * with the same template.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.RelocationInfo;
import au.com.priritra.bamboo.model.jcr.Relocation;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;
import au.com.priritra.bamboo.utils.NodeUtils;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.JcrTemplate;

@Repository("relocationInfo")
@Transactional
public class RelocationInfoImpl extends CommonInfoImpl implements RelocationInfo {

    /**
     * The qualifier selects the "jcrTemplate" bean by name, so this class uses that template
     * rather than any other JcrTemplate bean.
     */
    @Autowired
    @Qualifier("jcrTemplate")
    private JcrTemplate jcrTemplate;

    /*
     * (non-Javadoc)
     * 
     * @see au.com.priritra.bamboo.info.RelocationInfo#delete(au.com.priritra.bamboo.model.jcr.Relocation)
     */
    @Override
    public void delete(Relocation relocation) {
        super.delete(jcrTemplate, relocation.getId());
    }

    /*
     * (non-Javadoc)
     * 
     * @see au.com.priritra.bamboo.info.RelocationInfo#find(au.com.priritra.bamboo.model.searchcriteria.SearchCriteria)
     */
    @Override
    public NodeIterator find(SearchCriteria searchCriteria) {

        NodeIterator it = null;

        // Any other SearchCriteria subtype makes this cast throw ClassCastException, while a null
        // argument passes the cast and leads to a null result.
        SingleDependentFieldSearchCriteria relocationSearchCriteria = (SingleDependentFieldSearchCriteria) searchCriteria;

        if (null != relocationSearchCriteria) {
            // An empty search field means listing the scenario's relocations, and a non-empty one
            // means a full-text search. For example, field "" with dependent id "abc" calls
            // findByScenario("abc"), while field "smith" calls findByText with the dependent id
            // and "smith".
            if (StringUtils.isEmpty(relocationSearchCriteria.getSearchField())) {
                final String scenarioId = relocationSearchCriteria
                        .getDependentId();
                if (StringUtils.isNotEmpty(scenarioId)) {
                    return findByScenario(scenarioId);
                }
            } else {
                final String scenarioId = relocationSearchCriteria
                        .getDependentId();
                return findByText(scenarioId,
                        relocationSearchCriteria.getSearchField());
            }
        }

        // Reached only when the criteria are null, or when both the search field and the dependent
        // id are empty, so callers must handle a null iterator.
        return it;
    }

    /**
     * Full-text search of relocations below the given scenario.
     * 
     * @param scenarioId identifier of the scenario node
     * @param searchText text to search for
     * @return matching relocation nodes
     */
    private NodeIterator findByText(final String scenarioId,
            final String searchText) {
        return (NodeIterator) jcrTemplate.execute(new JcrCallback() {

            public Object doInJcr(Session session) throws RepositoryException {
                QueryManager qm = session.getWorkspace().getQueryManager();
                Node scenarioNode = session.getNodeByIdentifier(scenarioId);

                StringBuffer sql = new StringBuffer();

                // select all Relocations.
                sql.append("SELECT * FROM [bamboo:Relocation] as Relocation ");

                // query
                sql.append("where contains(Relocation.*, $searchField) ");

                // parent node.
                sql.append("and ISDESCENDANTNODE(['");
                // The scenario path is written into a quoted literal with each single quote
                // doubled, so "/s/O'Brien" becomes "/s/O''Brien" and cannot close the literal
                // early. The search text is not embedded like this but bound through $searchField.
                sql.append(StringUtils.replace(scenarioNode.getPath(), "'",
                        "''")).append("']) ");

                Query q = qm.createQuery(sql.toString(), "JCR-SQL2");

                // The name given to bindValue must match the $searchField placeholder in the query
                // text.
                q.bindValue("searchField", session.getValueFactory()
                        .createValue(searchText));

                QueryResult result = q.execute();

                NodeIterator nodeIterator = result.getNodes();
                return nodeIterator;
            }

        });
    }

    /**
     * @param scenarioId
     * @return
     */
    private NodeIterator findByScenario(final String scenarioId) {
        NodeIterator it = null;
        // An empty scenario id returns null without opening a repository callback.
        if (StringUtils.isNotEmpty(scenarioId)) {

            it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {

                public Object doInJcr(Session session)
                        throws RepositoryException {
                    Node node = session.getNodeByIdentifier(scenarioId);
                    // getNodes returns only direct children of the scenario node whose names match
                    // the pattern, unlike findByText, which matches relocations at any depth below
                    // it.
                    return node.getNodes("bamboo:Relocation *");
                }

            });
        }
        return it;
    }

    /*
     * (non-Javadoc)
     * 
     * @see au.com.priritra.bamboo.info.RelocationInfo#save(au.com.priritra.bamboo.model.jcr.Relocation)
     */
    @Override
    public void save(final Relocation relocation) {
        jcrTemplate.execute(new JcrCallback() {

            public Object doInJcr(Session session) throws RepositoryException {

                Node relocationNode = null;

                // A relocation without an id is new, so a bamboo:Relocation child is added under
                // the scenario node identified by getScenarioId.
                if (StringUtils.isEmpty(relocation.getId())) {
                    Node scenarioNode = session.getNodeByIdentifier(relocation
                            .getScenarioId());

                    relocationNode = scenarioNode.addNode(
                            NodeUtils.getName(
                                    "bamboo:Relocation", false),
                            "bamboo:Relocation");
                } else {
                    // A relocation that has an id is loaded through findById, which runs its own
                    // jcrTemplate callback.
                    relocationNode = findById(relocation.getId());
                }

                // retrieve contact from the node id
                Node contactNode = null;
                // The contact node is looked up only when both the contact and its id are present;
                // otherwise null is passed to copyPropertiesToNode.
                if (relocation.getContact() != null
                        && StringUtils.isNotEmpty(relocation.getContact()
                                .getId())) {
                    contactNode = session.getNodeByIdentifier(relocation
                            .getContact().getId());
                }

                // retrieve person from the node id
                Node personNode = null;
                // The person node follows the same rule, so a person with no id is passed on as
                // null.
                if (relocation.getPerson() != null
                        && StringUtils
                                .isNotEmpty(relocation.getPerson().getId())) {
                    personNode = session.getNodeByIdentifier(relocation
                            .getPerson().getId());
                }

                Relocation.copyPropertiesToNode(relocation, relocationNode,
                        contactNode, personNode);

                // The session is saved before the inherited save, which then receives the node and
                // a name built from the node's identifier.
                session.save();

                save(jcrTemplate, session, relocationNode, relocation,
                        NodeUtils.getName("bamboo:Relocation",
                                false, relocationNode.getIdentifier()));

                return null;
            }
        });
    }

    /**
     * @see au.com.priritra.bamboo.info.CommonInfo#findById(String)
     */
    @Override
    public Node findById(String id) {
        return super.findById(jcrTemplate, id);
    }

    /**
     * @see au.com.priritra.bamboo.info.CommonInfo#hasWeakReferences(String)
     */
    @Override
    public boolean hasWeakReferences(String id) {
        return super.hasWeakReferences(jcrTemplate, id);
    }

    /**
     * @see au.com.priritra.bamboo.info.CommonInfo#findNodeByPath(String)
     */
    @Override
    public Node findNodeByPath(String path) {
        return super.findNodeByPath(jcrTemplate, path);
    }

    /**
     * @see au.com.priritra.bamboo.info.CommonInfo#copy(String, String)
     */
    @Override
    public void copy(String srcAbsPath, String destAbsPath) {
        super.copy(jcrTemplate, srcAbsPath, destAbsPath);
    }

    /*
     * (non-Javadoc)
     * 
     * @see au.com.priritra.bamboo.info.RelocationInfo#findByExternalId(java.lang.String)
     */
    @Override
    public Node findByExternalId(final String externalId) {

        NodeIterator it = (NodeIterator) jcrTemplate
                .execute(new JcrCallback() {

                    public Object doInJcr(Session session)
                            throws RepositoryException {

                        QueryManager qm = session.getWorkspace()
                                .getQueryManager();

                        // find Relocation node based on external id
                        String sql = "SELECT * FROM [bamboo:Relocation] where [bamboo:externalId] = $externalId";

                        Query q = qm.createQuery(sql, "JCR-SQL2");

                        // The external id is bound as a value rather than concatenated into the
                        // query string.
                        q.bindValue("externalId", session.getValueFactory()
                                .createValue(externalId));

                        QueryResult result = q.execute();

                        NodeIterator nodeIterator = result.getNodes();
                        return nodeIterator;
                    }
                });

        Node node = null;

        // Returns the first match in result order, or null when no relocation has that external
        // id; any further matches are ignored.
        if (it.hasNext()) {
            node = it.nextNode();
        }

        return node;

    }
}
