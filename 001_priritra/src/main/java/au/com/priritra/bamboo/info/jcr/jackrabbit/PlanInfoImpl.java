/*
 * Stores and looks up plan nodes in a JCR repository through a Spring JcrTemplate. Plans and plan
 * templates share the node type bamboo:Plan but live under the separate root folders "Plans" and
 * "PlanTemplates", and each query picks a folder with ISDESCENDANTNODE. Only ordinary plans are
 * limited to the logged-in user's data group ids, and system admins are exempt from that limit.
 * Saving picks the folder from the template flag, resolves the category through PlanCategoryInfo
 * and the data groups through DataGroupInfo, copies the properties and then calls the inherited
 * save. Delete, copy, lookup by path and reference checks delegate to CommonInfoImpl with this
 * class's template.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.DataGroupInfo;
import au.com.priritra.bamboo.info.PlanCategoryInfo;
import au.com.priritra.bamboo.info.PlanInfo;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.TemplateAndFieldSearchCriteria;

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

/**
 * Registered as the "planInfo" repository bean, with Spring transaction handling on its public
 * methods.
 */
@Repository("planInfo")
@Transactional
public class PlanInfoImpl extends CommonInfoImpl implements PlanInfo {

    @Autowired
    @Qualifier("jcrTemplate")
    private JcrTemplate jcrTemplate;

    /**
     * Used by save to load the plan's category node by id.
     */
    @Autowired
    private PlanCategoryInfo planCategoryInfo;

    /**
     * Used by save to turn the plan's data group models into nodes.
     */
    @Autowired
    private DataGroupInfo dataGroupInfo;

    @Override
    public void delete(Plan plan) {
        super.delete(jcrTemplate, plan.getId());
    }

    /**
     * Overload that deletes any Item by its id through the same base helper.
     */
    public void delete(Item planItem) {
        super.delete(jcrTemplate, planItem.getId());
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public NodeIterator find(SearchCriteria searchCriteria) {
        NodeIterator it = null;
        // The cast assumes a TemplateAndFieldSearchCriteria, which carries both the search term
        // and the template flag.
        final TemplateAndFieldSearchCriteria planSearchCriteria = (TemplateAndFieldSearchCriteria) searchCriteria;

        if (planSearchCriteria != null && !StringUtils.isEmpty(planSearchCriteria.getSearchField())) {
            it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
                @Override
                public Object doInJcr(Session session) throws RepositoryException {

                    QueryManager qm = session.getWorkspace().getQueryManager();
                    StringBuffer sql = new StringBuffer("");
                    sql.append("select * from [bamboo:Plan] as p ");

                    sql.append("where contains(p.*, $searchField) ");

                    // The template flag picks the folder. Quotes are doubled so that the folder
                    // name stays inside the bracketed path literal, for example ['/Plans'].
                    String rootFolder = planSearchCriteria.isTemplate() ? "PlanTemplates" : "Plans";
                    sql.append("and ISDESCENDANTNODE(['/");
                    sql.append(StringUtils.replace(rootFolder, "'", "''")).append("']) ");
                    // Templates are never filtered by data group; ordinary plans are filtered
                    // unless the user has no data group ids or is a system admin.
                    if (!planSearchCriteria.isTemplate() && Constants.getLoggedInUser().getDataGroupIds() != null
                            && !Constants.getLoggedInUser().getDataGroupIds().isEmpty()
                            && !Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")) {

                        String dataGroupsStr = StringUtils.join(Constants.getLoggedInUser().getDataGroupIds(), " OR ");
                        sql.append("and contains(p.[bamboo:dataGroupIds], '" + dataGroupsStr + "') ");
                    }

                    String sqlText = sql.toString();
                    Query q = qm.createQuery(sqlText, Query.JCR_SQL2);

                    // The search term is bound as a parameter rather than joined into the query
                    // text.
                    q.bindValue("searchField",
                            session.getValueFactory().createValue(planSearchCriteria.getSearchField()));

                    QueryResult result = q.execute();
                    NodeIterator nodeIterator = result.getNodes();

                    return nodeIterator;
                }
            });
        } else if (planSearchCriteria.isTemplate()) {
            // Without a search term, templates are listed unfiltered from PlanTemplates, while
            // ordinary plans come from Plans with the data group filter.
            it = findAll("PlanTemplates", false);
        } else {
            it = findAll("Plans", true);
        }

        return it;
    }

    /**
     * Lists the bamboo:Plan nodes below /rootFolder sorted by name, adding the data group
     * restriction only when filterByDataGroup is true and the user is neither without data group
     * ids nor a system admin.
     */
    private NodeIterator findAll(final String rootFolder, final boolean filterByDataGroup) {

        return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {

                QueryManager qm = session.getWorkspace().getQueryManager();
                StringBuffer sql = new StringBuffer("");
                sql.append("select * from [bamboo:Plan] ");
                sql.append("where ISDESCENDANTNODE(['/");
                sql.append(StringUtils.replace(rootFolder, "'", "''")).append("']) ");
                if (filterByDataGroup
                        && Constants.getLoggedInUser().getDataGroupIds() != null
                        && !Constants.getLoggedInUser().getDataGroupIds().isEmpty()
                        && !Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")) {

                    String dataGroupsStr = StringUtils.join(Constants.getLoggedInUser().getDataGroupIds(), " OR ");
                    sql.append("and contains([bamboo:dataGroupIds], '" + dataGroupsStr + "') ");
                }

                sql.append("order by [bamboo:name] ASC ");
                Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2);

                QueryResult result = q.execute();
                NodeIterator nodeIterator = result.getNodes();

                return nodeIterator;
            }
        });
    }

    @Override
    public void save(final Plan plan) {

        jcrTemplate.execute(new JcrCallback() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {

                Node root = session.getRootNode();
                Node planNode = null;

                // A null or empty id means a new plan, placed under PlanTemplates when the
                // template flag is set and under Plans otherwise, with an escaped node name.
                if (StringUtils.isEmpty(plan.getId())) {
                    Node plans = root.getNode("Plans");
                    if (plan.isTemplate()) {
                        plans = root.getNode("PlanTemplates");
                    }
                    planNode = plans.addNode(Text.escapeIllegalJcrChars(plan.getName()), "bamboo:Plan");
                } else {
                    planNode = findById(plan.getId());
                }

                // The category is loaded by its id so that copyPropertiesToNode can link the plan
                // node to the stored category node.
                Node planCategoryNode = planCategoryInfo.findById(plan.getCategory().getId());
                List<Node> dataGroupNodeList = dataGroupInfo.convert(session, plan.getDataGroups());
                // The category node and the data group nodes are resolved before copying, because
                // copyPropertiesToNode takes them as arguments.
                Plan.copyPropertiesToNode(plan, planNode, planCategoryNode, dataGroupNodeList);

                save(jcrTemplate, session, planNode, plan, Text.escapeIllegalJcrChars(plan.getName()));

                return null;
            }
        });
    }

    @Override
    public Node findById(String id) {
        return super.findById(jcrTemplate, id);
    }


    @Override
    public Node findByExternalId(final String externalId) {
        // There is no path constraint, so both Plans and PlanTemplates are searched, and the first
        // match or null is returned.
        NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {

                QueryManager qm = session.getWorkspace().getQueryManager();
                String sql = "SELECT * FROM [bamboo:Plan] where [bamboo:externalId] = $externalId";
                Query q = qm.createQuery(sql, Query.JCR_SQL2);

                q.bindValue("externalId", session.getValueFactory().createValue(externalId));
                QueryResult result = q.execute();
                NodeIterator nodeIterator = result.getNodes();

                return nodeIterator;
            }
        });

        Node node = null;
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
    public void copy(String srcAbsPath, String destAbsPath) {
        // Copies the node at srcAbsPath to destAbsPath through the base helper; both must be
        // absolute repository paths.
        super.copy(jcrTemplate, srcAbsPath, destAbsPath);
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public Node findNodeByPath(String path) {
        return super.findNodeByPath(jcrTemplate, path);
    }
}
