/*
 * Stores and finds reference data nodes in a JCR repository through JcrTemplate callbacks, and
 * none of its queries filter by the logged-in user's data groups. Listing everything goes to the
 * inherited findAll for the ReferenceDatas node; the other lookups are a full-text search or exact
 * matches on code or category code. Saving creates a node named after the display name or reloads
 * the stored one, copies the fields and ends in the inherited save.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.ReferenceDataInfo;
import au.com.priritra.bamboo.model.jcr.ReferenceData;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.util.Text;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.JcrTemplate;

@Repository(value = "referenceDataInfo")
@Transactional
public class ReferenceDataInfoImpl extends CommonInfoImpl implements ReferenceDataInfo {

    /**
     * Supplies the JCR Session to every callback here and is passed to each inherited helper; the
     * qualifier selects the bean named jcrTemplate.
     */
    @Autowired
    @Qualifier("jcrTemplate")
    private JcrTemplate jcrTemplate;

    /**
     * Deletes by the entry's id through the shared helper, using this class's template.
     */
    @Override
    public void delete(ReferenceData referenceData) {
        super.delete(jcrTemplate, referenceData.getId());

    }

    /**
     * Null criteria or a null or empty search field list everything through the inherited findAll,
     * given the ReferenceDatas node name. Otherwise it runs a full-text search over all reference
     * data properties, with the text bound as a value and no ordering.
     */
    @Override
    public NodeIterator find(SearchCriteria searchCriteria) {
        NodeIterator it = null;
        // Final so the anonymous callback can read it; a criteria object of another SearchCriteria
        // type fails with ClassCastException here.
        final SingleFieldSearchCriteria referenceDataSearchCriteria = (SingleFieldSearchCriteria) searchCriteria;

        if (referenceDataSearchCriteria == null
                || StringUtils.isEmpty(referenceDataSearchCriteria.getSearchField())) {
            it = super.findAll(jcrTemplate, "ReferenceDatas");
        } else {
            it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
                public Object doInJcr(Session session) throws RepositoryException {

                    QueryManager qm = session.getWorkspace().getQueryManager();
                    String sql = "SELECT * FROM [bamboo:ReferenceData] as ReferenceData where contains(ReferenceData.*, $searchField)";
                    Query q = qm.createQuery(sql, "JCR-SQL2");
                    q.bindValue("searchField", session.getValueFactory()
                            .createValue(referenceDataSearchCriteria.getSearchField()));
                    QueryResult result = q.execute();

                    NodeIterator nodeIterator = result.getNodes();
                    return nodeIterator;
                }
            });
        }
        return it;
    }

    /**
     * A null or empty id creates a new node under the root's ReferenceDatas node, and getNode
     * throws if that node does not exist. The node is named from the display name, with illegal
     * JCR name characters escaped. Any other id reloads the stored node before the properties are
     * copied onto it.
     */
    @Override
    public void save(final ReferenceData referenceData) {

        jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                Node referenceDataNode = null;
                if (StringUtils.isEmpty(referenceData.getId())) {
                    Node root = session.getRootNode();
                    Node referenceDatas = root.getNode("ReferenceDatas");
                    referenceDataNode = referenceDatas.addNode(
                            Text.escapeIllegalJcrChars(referenceData.getDisplayName()), "bamboo:ReferenceData");
                } else {
                    referenceDataNode = findById(referenceData.getId());
                }
                ReferenceData.copyPropertiesToNode(referenceData, referenceDataNode);
                save(jcrTemplate, session, referenceDataNode, referenceData,
                        Text.escapeIllegalJcrChars(referenceData.getDisplayName()));
                return null;
            }
        });

    }

    /**
     * Exact match on the code property; returns the first matching node, or null when none
     * matches.
     */
    @Override
    public Node findByCode(final String code) {
        Node node = null;
        NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                QueryManager qm = session.getWorkspace().getQueryManager();
                String sql = "SELECT * FROM [bamboo:ReferenceData] where [bamboo:code] = $code ";
                Query q = qm.createQuery(sql, "JCR-SQL2");
                q.bindValue("code", session.getValueFactory().createValue(code));
                QueryResult result = q.execute();

                NodeIterator nodeIterator = result.getNodes();
                return nodeIterator;
            }
        });
        if (it.hasNext()) {
            node = it.nextNode();
        }
        return node;
    }

    /**
     * Returns every entry whose category code equals the argument, ordered by display name;
     * JCR-SQL2 sorts ascending when no direction is given.
     */
    @Override
    public NodeIterator findByCategoryCode(final String categoryCode) {
        return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                QueryManager qm = session.getWorkspace().getQueryManager();
                StringBuffer sql = new StringBuffer();
                sql.append("SELECT * FROM [bamboo:ReferenceData] ");
                sql.append("where [bamboo:categoryCode] = $categoryCode ");
                sql.append("order by [bamboo:displayName] ");
                Query q = qm.createQuery(sql.toString(), "JCR-SQL2");
                q.bindValue("categoryCode", session.getValueFactory().createValue(categoryCode));
                QueryResult result = q.execute();

                NodeIterator nodeIterator = result.getNodes();
                return nodeIterator;
            }
        });
    }

    /**
     * Looks the node up by id through the inherited helper with this class's template.
     */
    @Override
    public Node findById(String id) {
        return super.findById(jcrTemplate, id);
    }

    /**
     * Asks the inherited helper whether any weak references point at the node with this id.
     */
    @Override
    public boolean hasWeakReferences(String id) {
        return super.hasWeakReferences(jcrTemplate, id);
    }

    /**
     * Resolves an absolute node path through the inherited helper with this class's template.
     */
    @Override
    public Node findNodeByPath(String path) {
        return super.findNodeByPath(jcrTemplate, path);
    }

}
