/*
 * Stores, finds and edits department nodes of type bamboo:Department in the JCR repository through
 * JcrTemplate callbacks, in the same pattern as the data group repository, with delete, id lookup,
 * weak-reference checks and the final save inherited from CommonInfoImpl. Listing and searching
 * filter departments by the logged-in user's data groups, read from Constants.getLoggedInUser(),
 * unless that user has ROLE_SYSTEM_ADMIN. Saving resolves the department's data groups to nodes
 * through DataGroupInfo before copying properties, which ties department writes to data group ids
 * that already exist.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.DataGroupInfo;
import au.com.priritra.bamboo.info.DepartmentInfo;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.Department;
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

@Repository("departmentInfo")
@Transactional
public class DepartmentInfoImpl extends CommonInfoImpl implements DepartmentInfo {
    /**
     * Runs every query and save here, and is passed to the inherited helpers.
     */
    @Autowired
    @Qualifier("jcrTemplate")
    private JcrTemplate jcrTemplate;

    /**
     * Used only to turn a department's data group list into nodes during save.
     */
    @Autowired
    private DataGroupInfo dataGroupInfo;

    @Override
    public void delete(final Department department) {
        super.delete(jcrTemplate, department.getId());
    }

    /**
     * Both branches apply the same data group filter. Without a search field, results are ordered
     * by name; with one, they are ordered by newest modification first.
     */
    @Override
    public NodeIterator find(final SearchCriteria searchCriteria) {
        NodeIterator it = null;
        final SingleFieldSearchCriteria departmentSearchCriteria = (SingleFieldSearchCriteria) searchCriteria;
        if (departmentSearchCriteria == null || StringUtils.isEmpty(departmentSearchCriteria.getSearchField())) {
            it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
                public Object doInJcr(final Session session) throws RepositoryException {
                    final StringBuffer sql = new StringBuffer("");

                    final QueryManager qm = session.getWorkspace().getQueryManager();
                    sql.append("SELECT * FROM [bamboo:Department] as d ");

                    // The filter applies only when a user is logged in, has at least one data
                    // group id, and lacks ROLE_SYSTEM_ADMIN. In every other case all departments
                    // are returned.
                    if (Constants.getLoggedInUser() != null
                            && Constants.getLoggedInUser().getDataGroupIds() != null
                            && !Constants.getLoggedInUser().getDataGroupIds().isEmpty()
                            && !(Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN"))) {
                        // The ids are joined into one full-text expression, so a department
                        // matches when its bamboo:dataGroupIds contains any of them. For example,
                        // ids g1 and g2 give contains(d.[bamboo:dataGroupIds], 'g1 OR g2'). The
                        // ids are concatenated into the statement text, not bound.
                        final String dataGroupsStr = StringUtils.join(
                                Constants.getLoggedInUser().getDataGroupIds(), " OR ");
                        sql.append("where contains(d.[bamboo:dataGroupIds], '"
                                + dataGroupsStr + "') ");
                    }
                    // The trailing space on each appended fragment keeps this clause apart from
                    // the one before it.
                    sql.append("order by [bamboo:name] ASC");

                    final Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2);

                    final QueryResult result = q.execute();
                    final NodeIterator nodeIterator = result.getNodes();
                    return nodeIterator;
                }
            });
        } else {
            it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
                public Object doInJcr(final Session session) throws RepositoryException {
                    final StringBuffer sql = new StringBuffer("");

                    final QueryManager qm = session.getWorkspace().getQueryManager();
                    sql.append("SELECT * FROM [bamboo:Department] as d ");

                    // Optional conditions are collected here and then joined with " and ". The
                    // name condition is always present, so the where clause is never empty.
                    final List<String> whereConditions = new ArrayList<String>();

                    if (Constants.getLoggedInUser() != null
                            && Constants.getLoggedInUser().getDataGroupIds() != null
                            && !Constants.getLoggedInUser().getDataGroupIds().isEmpty()
                            && !(Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN"))) {
                        final String dataGroupsStr = StringUtils.join(
                                Constants.getLoggedInUser().getDataGroupIds(), " OR ");
                        whereConditions.add("contains(d.[bamboo:dataGroupIds], '"
                                + dataGroupsStr + "') ");
                    }

                    // Unlike the data group search, only bamboo:name is searched, and the text is
                    // bound as a parameter.
                    whereConditions.add("contains(d.[bamboo:name], $searchField) ");

                    sql.append("where " + StringUtils.join(whereConditions, " and "));
                    sql.append("order by d.[jcr:lastModified] DESC");

                    final Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2);

                    q.bindValue("searchField",
                            session.getValueFactory().createValue(departmentSearchCriteria.getSearchField()));

                    final QueryResult result = q.execute();
                    final NodeIterator nodeIterator = result.getNodes();
                    return nodeIterator;
                }
            });
        }
        return it;
    }

    /**
     * A department with an empty id is created under /Departments, named by its escaped name; any
     * other department is found by id. Its data groups are converted to nodes, properties are
     * copied, and the inherited save persists it.
     */
    @Override
    public void save(final Department department) {
        jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(final Session session) throws RepositoryException {
                Node departmentNode = null;
                if (StringUtils.isEmpty(department.getId())) {
                    final Node root = session.getRootNode();
                    final Node departments = root.getNode("Departments");

                    departmentNode = departments.addNode(Text.escapeIllegalJcrChars(department.getName()),
                            "bamboo:Department");
                } else {
                    departmentNode = findById(department.getId());
                }

                // A null data group list converts to an empty list. An unknown group id fails
                // here, before any property is copied.
                final List<Node> dataGroupNodeList = dataGroupInfo.convert(session, department.getDataGroups());

                Department.copyPropertiesToNode(department, departmentNode, dataGroupNodeList);

                save(jcrTemplate, session, departmentNode, department, Text.escapeIllegalJcrChars(department.getName()));

                return null;
            }
        });
    }

    @Override
    public Node findById(final String id) {
        return super.findById(jcrTemplate, id);
    }

    @Override
    public boolean hasWeakReferences(final String id) {
        return super.hasWeakReferences(jcrTemplate, id);
    }

    /**
     * Exact match on bamboo:name, returning the first hit or null. With duplicate names, which
     * node comes back is not defined, because the query has no ordering.
     */
    @Override
    public Node findByName(final String name) {
        final NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(final Session session) throws RepositoryException {
                final QueryManager qm = session.getWorkspace().getQueryManager();
                final String sql = "SELECT * FROM [bamboo:Department] where [bamboo:name] = $name";
                final Query q = qm.createQuery(sql, Query.JCR_SQL2);
                q.bindValue("name", session.getValueFactory().createValue(name));
                final QueryResult result = q.execute();
                final NodeIterator nodeIterator = result.getNodes();
                return nodeIterator;
            }
        });

        Node node = null;
        if (it.hasNext()) {
            node = it.nextNode();
        }
        return node;
    }
}
