/*
 * Reads and writes procedure nodes in a JCR repository, and each operation runs as a callback that
 * JcrTemplate hands a Session. The general search and the full listing narrow results to the
 * logged-in user's data groups unless that user is a system admin. Two further queries filter by
 * data groups the caller passes in, either as DataGroup objects or as a space-separated id string.
 * Saving creates a node under the Procedures root node or reloads the stored one, resolves its
 * data groups to nodes through the injected service, copies the fields and finishes in the
 * inherited save. Id lookup, reference checks, copy and delete go straight to inherited helpers
 * with this class's template.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.DataGroupInfo;
import au.com.priritra.bamboo.info.ProcedureInfo;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.Procedure;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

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

@Repository(value = "procedureInfo")
@Transactional
public class ProcedureInfoImpl extends CommonInfoImpl implements ProcedureInfo {

    /**
     * Supplies the JCR Session to every callback here and is passed to each inherited helper; the
     * qualifier selects the bean named jcrTemplate.
     */
    @Autowired
    @Qualifier("jcrTemplate")
    private JcrTemplate jcrTemplate;

    /**
     * Resolves a procedure's data groups to JCR nodes during save.
     */
    @Autowired
    private DataGroupInfo dataGroupInfo;

    public ProcedureInfoImpl() {
        super();
    }

    /**
     * Deletes by the procedure's id through the shared helper, using this class's template.
     */
    @Override
    public void delete(Procedure procedure) {
        super.delete(jcrTemplate, procedure.getId());

    }

    /**
     * Null criteria or a null or empty search field fall back to findAll. Otherwise it runs a
     * full-text search over all procedure properties, with the same data group restriction as
     * findAll, but this query adds no ORDER BY.
     */
    @Override
    public NodeIterator find(SearchCriteria searchCriteria) {
        NodeIterator it = null;
        // Final so the anonymous callback can read it; a criteria object of another SearchCriteria
        // type fails with ClassCastException here.
        final SingleFieldSearchCriteria procedureSearchCriteria = (SingleFieldSearchCriteria) searchCriteria;

        if (procedureSearchCriteria == null || StringUtils.isEmpty(procedureSearchCriteria.getSearchField())) {
            it = findAll();
        } else {
            it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
                public Object doInJcr(Session session) throws RepositoryException {

                    QueryManager qm = session.getWorkspace().getQueryManager();
                    StringBuffer sql = new StringBuffer("");
                    sql.append("select * from [bamboo:Procedure] as p ");
                    sql.append("where contains(p.*, $searchField) ");
                    String dataGroupsStr = null;
                    
                    // The restriction applies only to a logged-in user who has at least one data
                    // group id and is not in ROLE_SYSTEM_ADMIN; otherwise every procedure matching
                    // the text is returned.
                    if (Constants.getLoggedInUser() != null && Constants.getLoggedInUser().getDataGroupIds() != null
                            && !Constants.getLoggedInUser().getDataGroupIds()
                                    .isEmpty() && !Constants.getLoggedInUser()
                                            .isUserInRole("ROLE_SYSTEM_ADMIN")) {
                        dataGroupsStr = StringUtils
                                .join(Constants.getLoggedInUser().getDataGroupIds(), " OR ");
                        // Joined with AND because the search condition already opened the WHERE
                        // clause; ids g1 and g2 bind as "g1 OR g2", so either group matches.
                        sql.append("and contains(p.[bamboo:dataGroupIds], $dataGroupIds) ");
                    }

                    Query q = qm.createQuery(sql.toString(), "JCR-SQL2");
                    // The search text is bound as a value instead of being spliced into the query
                    // string.
                    q.bindValue("searchField", session.getValueFactory()
                            .createValue(procedureSearchCriteria.getSearchField()));
                    if (dataGroupsStr != null) {
                        q.bindValue("dataGroupIds", session.getValueFactory().createValue(dataGroupsStr));
                    }
                    QueryResult result = q.execute();

                    NodeIterator nodeIterator = result.getNodes();
                    return nodeIterator;

                }
            });
        }
        return it;
    }

    /**
     * Lists all procedures sorted by name ascending, limited to the logged-in user's data groups
     * when that user is not an admin and has any groups.
     */
    private NodeIterator findAll() {
        return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {

                QueryManager qm = session.getWorkspace().getQueryManager();
                StringBuffer sql = new StringBuffer("");
                sql.append("select * from [bamboo:Procedure] as p ");
                String dataGroupsStr = null;
                if (Constants.getLoggedInUser() != null && Constants.getLoggedInUser().getDataGroupIds() != null
                        && !Constants.getLoggedInUser().getDataGroupIds()
                                .isEmpty() && !Constants.getLoggedInUser()
                                        .isUserInRole("ROLE_SYSTEM_ADMIN")) {
                    dataGroupsStr = StringUtils
                            .join(Constants.getLoggedInUser().getDataGroupIds(), " OR ");
                    // Here the data group test opens the WHERE clause, so it has to be appended
                    // before the ORDER BY that follows.
                    sql.append("where contains(p.[bamboo:dataGroupIds], $dataGroupIds) ");
                }

                sql.append("order by [bamboo:name] asc ");
                Query q = qm.createQuery(sql.toString(), "JCR-SQL2");
                if (dataGroupsStr != null) {
                    q.bindValue("dataGroupIds", session.getValueFactory().createValue(dataGroupsStr));
                }
                QueryResult result = q.execute();

                NodeIterator nodeIterator = result.getNodes();
                return nodeIterator;

            }
        });
    }

    /**
     * Returns procedures tagged with any of the given data groups, sorted by name. Unlike findAll,
     * it does not look at the logged-in user and has no admin exception.
     */
    @Override
    public NodeIterator findByPlanId(final List<DataGroup> datagroups) {
        return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {

                QueryManager qm = session.getWorkspace().getQueryManager();
                StringBuffer sql = new StringBuffer("");
                sql.append("select * from [bamboo:Procedure] as p ");

                // The ids of the given groups are collected into a list and joined, so groups with
                // ids g1, g2 and g3 give "g1 OR g2 OR g3" for the full-text match.
                List<String> dataGroupIds = new ArrayList<String>(DataGroup.getIds(datagroups));
                String dataGroupsStr = StringUtils.join(dataGroupIds, " OR ");
                sql.append("where contains(p.[bamboo:dataGroupIds], $dataGroupIds) ");

                sql.append("order by [bamboo:name] asc ");
                Query q = qm.createQuery(sql.toString(), "JCR-SQL2");
                q.bindValue("dataGroupIds", session.getValueFactory().createValue(dataGroupsStr));
                QueryResult result = q.execute();

                NodeIterator nodeIterator = result.getNodes();
                return nodeIterator;

            }
        });
    }

    /**
     * A null or empty id creates a new node under the root's Procedures node, and getNode throws
     * if that node does not exist. Any other id reloads the stored node. Data groups are resolved
     * to nodes before the properties are copied, and then the inherited save runs.
     */
    @Override
    public void save(final Procedure procedure) {

        jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                Node procedureNode = null;
                if (StringUtils.isEmpty(procedure.getId())) {
                    Node root = session.getRootNode();
                    Node procedures = root.getNode("Procedures");
                    // The node name is the procedure name with characters that are illegal in JCR
                    // names escaped; the same escaped name is passed to the inherited save.
                    procedureNode = procedures.addNode(Text.escapeIllegalJcrChars(procedure.getName()),
                            "bamboo:Procedure");
                } else {
                    procedureNode = findById(procedure.getId());
                }

                List<Node> dataGroupNodeList = dataGroupInfo.convert(session, procedure.getDataGroups());
                Procedure.copyPropertiesToNode(procedure, procedureNode, dataGroupNodeList);
                save(jcrTemplate, session, procedureNode, procedure, Text.escapeIllegalJcrChars(procedure.getName()));
                return null;
            }
        });

    }

    @Override
    public Node findById(String id) {
        return super.findById(jcrTemplate, id);
    }

    @Override
    public boolean hasWeakReferences(String id) {
        return super.hasWeakReferences(jcrTemplate, id);
    }


    /**
     * Copies the node at the source path to the destination path through the inherited helper,
     * passing both paths unchanged.
     */
    @Override
    public void copy(String srcAbsPath, String destAbsPath) {
        super.copy(jcrTemplate, srcAbsPath, destAbsPath);
    }

    /**
     * Takes ids separated by single spaces and turns each space into " OR ", so "g1 g2" becomes
     * "g1 OR g2". Results are sorted by sortOrder rather than name, and, as in findByPlanId, the
     * logged-in user is not consulted.
     */
    @Override
    public NodeIterator findByDataGroupIds(final String dataGroupIds) {
        return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                QueryManager qm = session.getWorkspace().getQueryManager();
                StringBuffer sql = new StringBuffer("");
                sql.append("select * from [bamboo:Procedure] as p ");

                String dataGroupsStr = StringUtils.replace(dataGroupIds, " ", " OR ");
                sql.append("where contains(p.[bamboo:dataGroupIds], $dataGroupIds) ");

                sql.append("order by [bamboo:sortOrder] asc ");
                Query q = qm.createQuery(sql.toString(), "JCR-SQL2");
                q.bindValue("dataGroupIds", session.getValueFactory().createValue(dataGroupsStr));
                QueryResult result = q.execute();

                NodeIterator nodeIterator = result.getNodes();
                return nodeIterator;
            }
        });
    }

    /**
     * Exact-match query on the external id that returns only the first hit, or null when nothing
     * matches.
     */
    @Override
    public Node findByExternalId(final String externalId) {
        NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(Session session) throws RepositoryException {
                QueryManager qm = session.getWorkspace().getQueryManager();
                String sql = "SELECT * FROM [bamboo:Procedure] where [bamboo:externalId] = $externalId";

                Query q = qm.createQuery(sql, "JCR-SQL2");
                q.bindValue("externalId", session.getValueFactory().createValue(externalId));
                QueryResult result = q.execute();

                NodeIterator nodeIterator = result.getNodes();
                return nodeIterator;

            }
        });
        Node node = null;
        if (it.hasNext()) {
            node = (Node) it.nextNode();
        }
        return node;
    }
}
