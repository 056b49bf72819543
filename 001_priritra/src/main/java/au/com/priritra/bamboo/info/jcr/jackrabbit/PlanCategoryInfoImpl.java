/*
 * Stores and looks up plan-category nodes in a JCR repository through a Spring JcrTemplate,
 * running each JCR-SQL2 query inside a JcrCallback. A search with a non-empty term does a
 * full-text match over every property, and without one the inherited findAll lists the
 * "bamboo:PlanCategory" nodes of the "PlanCategories" folder. Saving either creates a node under
 * "PlanCategories" or reloads it by id, copies the model's properties, renames the node to the
 * escaped name plus a millisecond timestamp and then calls the inherited save. Lookups by code and
 * by external id bind the value as a query parameter, and no data group restriction applies
 * anywhere here.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.PlanCategoryInfo;
import au.com.priritra.bamboo.model.jcr.PlanCategory;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

import java.util.Date;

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
 * Registered as the "planCategoryInfo" repository bean, with Spring transaction handling on its
 * public methods.
 */
@Repository("planCategoryInfo")
@Transactional
public class PlanCategoryInfoImpl extends CommonInfoImpl implements PlanCategoryInfo {

    @Autowired
    @Qualifier("jcrTemplate")
    private JcrTemplate jcrTemplate;

    @Override
    public void delete(PlanCategory planCategory) {
        super.delete(jcrTemplate, planCategory.getId());
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public NodeIterator find(SearchCriteria searchCriteria) {
        NodeIterator it = null;
        // The cast assumes a SingleFieldSearchCriteria; any other subtype throws
        // ClassCastException.
        final SingleFieldSearchCriteria planCategorySearchCriteria = (SingleFieldSearchCriteria) searchCriteria;

        // A null criteria or an empty search field returns the full category listing from the
        // inherited findAll.
        if (planCategorySearchCriteria != null && !StringUtils.isEmpty(planCategorySearchCriteria.getSearchField())) {
            it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
                @Override
                public Object doInJcr(Session session) throws RepositoryException {

                    QueryManager qm = session.getWorkspace().getQueryManager();
                    StringBuffer sql = new StringBuffer();
                    sql.append("SELECT * FROM [bamboo:PlanCategory] as PlanCategory ");

                    // Full-text match over every property of the category, with no data group
                    // filter and no ORDER BY.
                    sql.append("where contains(PlanCategory.*, $searchField) ");
                    Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2);

                        q.bindValue("searchField",
                                session.getValueFactory().createValue(planCategorySearchCriteria.getSearchField()));

                    QueryResult result = q.execute();
                    NodeIterator nodeIterator = result.getNodes();

                    return nodeIterator;
                }
            });
        } else {
            it = super.findAll(jcrTemplate, "bamboo:PlanCategory", "PlanCategories");
        }

        return it;
    }

    /**
    *
    * {@inheritDoc}
    */
  @Override
  public NodeIterator findByCode(final String code) {
      // Returns every category whose bamboo:code equals the given code exactly, or an empty
      // iterator when none matches; callers decide what several matches mean.
      return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
          @Override
          public Object doInJcr(Session session) throws RepositoryException {
              QueryManager qm = session.getWorkspace().getQueryManager();
              StringBuffer sql = new StringBuffer();
              sql.append("SELECT * FROM [bamboo:PlanCategory] as p ");

              sql.append("where p.[bamboo:code] = $code");
              Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2);

              q.bindValue("code", session.getValueFactory().createValue(code));
              QueryResult result = q.execute();
              NodeIterator nodeIterator = result.getNodes();

              return nodeIterator;
          }
      });
  }

    @Override
    public void save(final PlanCategory planCategory) {

        jcrTemplate.execute(new JcrCallback() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {

                Node planCategoryNode = null;

                // A null or empty id means a new category node.
                if (StringUtils.isEmpty(planCategory.getId())) {

                    Node root = session.getRootNode();
                    Node planCategorys = root.getNode("PlanCategories");
                    // The node name is the escaped name, a space and the current time in
                    // milliseconds, which keeps sibling names apart when two categories share a
                    // name; for example "Build" saved at time value 1234 becomes "Build 1234".
                    planCategoryNode = planCategorys.addNode(Text.escapeIllegalJcrChars(planCategory.getName())
                            + " " + new Date().getTime(), "bamboo:PlanCategory");
                } else {
                    planCategoryNode = findById(planCategory.getId());
                }

                PlanCategory.copyPropertiesToNode(planCategory, planCategoryNode);
                // Runs on every save, including saves of existing categories, so the node name
                // follows the current category name with a freshly taken timestamp each time.
                jcrTemplate.rename(planCategoryNode,
                        Text.escapeIllegalJcrChars(planCategory.getName()) + " " + new Date().getTime());

                // Here the name and timestamp are escaped together, while the creation and rename
                // steps above escape only the name.
                save(jcrTemplate, session, planCategoryNode, planCategory,
                        Text.escapeIllegalJcrChars(planCategory.getName() + " " +new Date().getTime()));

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
    public boolean hasWeakReferences(String id) {
        return super.hasWeakReferences(jcrTemplate, id);
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public Node findNodeByPath(String path) {
        return super.findNodeByPath(jcrTemplate, path);
    }

    @Override
    public Node findByExternalId(final String externalId) {
        // The external id is bound as a parameter and the first match is returned, or null when
        // there is none.
        NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {

                QueryManager qm = session.getWorkspace().getQueryManager();
                String sql = "SELECT * FROM [bamboo:PlanCategory] where [bamboo:externalId] = $externalId";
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

}
