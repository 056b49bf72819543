/*
 * Stores and looks up optional-alert nodes in a JCR repository through a Spring JcrTemplate, with
 * each query built as JCR-SQL2 inside a JcrCallback so it runs against the template's session.
 * Saving creates a node under the root "OptionalAlerts" folder when the model has no id, or
 * otherwise reloads the existing node by identifier. It then resolves the linked data groups and
 * assignees to nodes through the injected DataGroupInfo and PersonInfo before copying properties
 * and handing off to the inherited save. The listing queries limit results to the logged-in user's
 * data group ids unless that user holds the system-admin role. Deletion, lookup by id and
 * reference checks pass this class's template to the CommonInfoImpl helpers.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.DataGroupInfo;
import au.com.priritra.bamboo.info.OptionalAlertInfo;
import au.com.priritra.bamboo.info.PersonInfo;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.OptionalAlert;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.List;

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

@Repository("optionalAlertInfo")
@Transactional
public class OptionalAlertInfoImpl extends CommonInfoImpl implements OptionalAlertInfo {

    /**
     * Shared by every method here and passed into each inherited CommonInfoImpl helper; the
     * qualifier selects the bean named "jcrTemplate".
     */
    @Autowired
    @Qualifier("jcrTemplate")
    private JcrTemplate jcrTemplate;

    /**
     * Used by save to turn the alert's data group models into repository nodes.
     */
    @Autowired
    private DataGroupInfo dataGroupInfo;

    /**
     * Used by save to turn the alert's assignTo people into repository nodes.
     */
    @Autowired
    private PersonInfo personInfo;

    @Override
    public void delete(OptionalAlert group) {
        super.delete(jcrTemplate, group.getId());
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public NodeIterator find(SearchCriteria searchCriteria) {

        NodeIterator it = null;
        // The cast assumes callers pass a SingleFieldSearchCriteria; any other subtype throws
        // ClassCastException here.
        final SingleFieldSearchCriteria fieldSearchCriteria = (SingleFieldSearchCriteria) searchCriteria;

        // A null criteria or an empty search field falls through to findAll, which lists every
        // visible alert with no full-text term.
        if (fieldSearchCriteria != null && !StringUtils.isEmpty(fieldSearchCriteria.getSearchField())) {
            it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
                @Override
                public Object doInJcr(Session session) throws RepositoryException {

                    QueryManager qm = session.getWorkspace().getQueryManager();
                    StringBuffer sql = new StringBuffer();
                    sql.append("SELECT * FROM [bamboo:OptionalAlert] as p ");
                    List<String> whereClause = new ArrayList<String>();
                    // The data group filter applies only when a user is logged in, has at least
                    // one data group id and is not a system admin. For example, ids a and b become
                    // contains([bamboo:dataGroupIds], 'a OR b'), so a node matching either id is
                    // kept.
                    if (Constants.getLoggedInUser() != null && Constants.getLoggedInUser().getDataGroupIds() != null
                            && !Constants.getLoggedInUser().getDataGroupIds().isEmpty()
                            && !Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")) {

                        String dataGroupsStr = StringUtils.join(Constants.getLoggedInUser().getDataGroupIds(), " OR ");
                        whereClause.add(" contains([bamboo:dataGroupIds], '" + dataGroupsStr + "') ");
                    }

                    // The guard above already requires a non-empty search field, so this clause is
                    // always added; the term is matched across every property of the node (p.*)
                    // and is bound as $searchField rather than joined into the text.
                    if (StringUtils.isNotEmpty(fieldSearchCriteria.getSearchField())) {
                        whereClause.add(" contains(p.*, $searchField) ");
                    }
                    if (!whereClause.isEmpty()) {
                        // The clauses are joined with " and ", so an alert must satisfy both the
                        // data group and the search term; when the list is empty no WHERE is
                        // written.
                        sql.append("where " + StringUtils.join(whereClause, " and "));
                    }
                    // Most recently modified alerts come first.
                    sql.append("order by p.[jcr:lastModified] DESC ");
                    Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2);

                    // The parameter must be bound after createQuery and before execute, and its
                    // name must match the $searchField placeholder in the query text.
                    if (StringUtils.isNotEmpty(fieldSearchCriteria.getSearchField())) {
                        q.bindValue("searchField",
                                session.getValueFactory().createValue(fieldSearchCriteria.getSearchField()));
                    }

                    QueryResult result = q.execute();
                    NodeIterator nodeIterator = result.getNodes();

                    return nodeIterator;
                }
            });
        } else {
            it = findAll();
        }

        return it;
    }

    /**
     * Lists every optional alert, newest first, applying the same data group restriction as find
     * but with no search term.
     */
    private NodeIterator findAll() {
        return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {

                QueryManager qm = session.getWorkspace().getQueryManager();
                StringBuffer sql = new StringBuffer("");
                sql.append("select * from [bamboo:OptionalAlert] as p ");
                if (Constants.getLoggedInUser().getDataGroupIds() != null
                        && !Constants.getLoggedInUser().getDataGroupIds().isEmpty()
                        && !Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")) {

                    String dataGroupsStr = StringUtils.join(Constants.getLoggedInUser().getDataGroupIds(), " OR ");
                    sql.append("where contains(p.[bamboo:dataGroupIds], '" + dataGroupsStr + "') ");
                }

                sql.append("order by [jcr:lastModified] desc ");
                Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2);

                QueryResult result = q.execute();
                NodeIterator nodeIterator = result.getNodes();

                return nodeIterator;
            }
        });
    }

    @Override
    public void save(final OptionalAlert optionalAlert) {
        jcrTemplate.execute(new JcrCallback() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {

                Node optionalAlertNode = null;

                // A null or empty id marks a new alert, which gets a fresh node; any other id is
                // treated as an existing node.
                if (StringUtils.isEmpty(optionalAlert.getId())) {

                    Node root = session.getRootNode();
                    // getNode throws PathNotFoundException if the root has no "OptionalAlerts"
                    // child. The node name is the alert name with characters that are illegal in
                    // JCR names escaped.
                    Node optionalAlerts = root.getNode("OptionalAlerts");
                    optionalAlertNode = optionalAlerts.addNode(Text.escapeIllegalJcrChars(optionalAlert.getName()),
                       "bamboo:OptionalAlert");
                } else {
                    optionalAlertNode = findById(optionalAlert.getId());
                }

                // Both lists are resolved with the session that performs the write, so the
                // referenced nodes come from the same session as the alert node.
                List<Node> dataGroupNodeList = dataGroupInfo.convert(session, optionalAlert.getDataGroups());
                List<Node> assignToNodeList = personInfo.convert(session, optionalAlert.getAssignTo());

                OptionalAlert.copyPropertiesToNode(optionalAlert, optionalAlertNode, dataGroupNodeList, assignToNodeList);

                // Hands the base save the same escaped name that was used when the node was
                // created.
                save(jcrTemplate, session, optionalAlertNode, optionalAlert,
                        Text.escapeIllegalJcrChars(optionalAlert.getName()));

                return null;
            }
        });
    }

    @Override
    public Node findById(String id) {
        return super.findById(jcrTemplate, id);
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public Node findByName(final String name) {

        // The name is bound as a parameter. The query has no ORDER BY, so when several alerts
        // share a name the one returned depends on the repository's result order.
        NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {

                QueryManager qm = session.getWorkspace().getQueryManager();
                String sql = "SELECT * FROM [bamboo:OptionalAlert] where [bamboo:name] = $name";
                Query q = qm.createQuery(sql, Query.JCR_SQL2);
                q.bindValue("name", session.getValueFactory().createValue(name));
                QueryResult result = q.execute();
                NodeIterator nodeIterator = result.getNodes();

                return nodeIterator;
            }
        });

        Node node = null;
        // Returns null when no alert has this name.
        if (it.hasNext()) {
            node = it.nextNode();
        }

        return node;
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public boolean hasWeakReferences(String id) {
        return super.hasWeakReferences(jcrTemplate, id);
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public List<Node> convert(Session session, List<OptionalAlert> optionalAlertList) {

        try {
            List<Node> nodeList = new ArrayList<Node>();
            // A null list yields an empty list instead of an exception.
            if (optionalAlertList != null) {
                for (OptionalAlert optionalAlert : optionalAlertList) {
                    // An id with no matching node makes getNodeByIdentifier throw
                    // ItemNotFoundException, a RepositoryException that is rethrown unchecked
                    // below.
                    Node optionalAlertNode = session.getNodeByIdentifier(optionalAlert.getId());
                    nodeList.add(optionalAlertNode);
                }
            }
            return nodeList;
        } catch (RepositoryException re) {
            throw new RuntimeException(re);
        }
    }

    /**
     * Returns true as soon as one alert tagged with the given data group has its "enabled"
     * property set to true, and false when there is none.
     */
    @Override
    public boolean hasActiveLMTProfile(final String dataGroupId) {

        boolean found = false;

        NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {

                QueryManager qm = session.getWorkspace().getQueryManager();
                StringBuffer sql = new StringBuffer("");
                sql.append("select * from [bamboo:OptionalAlert] as p ");
                // Single quotes in the id are doubled so that it stays one string literal; for
                // example o'x is written as 'o''x'.
                sql.append("where contains(p.[bamboo:dataGroupIds], '"
                        + StringUtils.replace(dataGroupId, "'", "''") + "') ");
                Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2);

                QueryResult result = q.execute();
                NodeIterator nodeIterator = result.getNodes();

                return nodeIterator;
            }
        });
        if (it != null) {
            while (it.hasNext()) {
                Node lmtProfileNode = it.nextNode();
                // The "enabled" flag is read through NodeUtils.getBoolean, and the loop stops at
                // the first enabled alert.
                boolean profileEnabled = NodeUtils.getBoolean(lmtProfileNode, "enabled");
                if (lmtProfileNode != null && profileEnabled) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }
}
