/*
 * Stores and queries Bes nodes through the template bean qualified as jcrTemplate. find runs a
 * full-text query with a bound variable when a search field is given, and otherwise uses the
 * inherited findAll. save creates a node under Bess named after the Bes, or updates the node found
 * by id. findByName and findByDomain each return the first matching node or null.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.BesInfo;
import au.com.priritra.bamboo.model.jcr.Bes;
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

@Repository("besInfo")
@Transactional
public class BesInfoImpl extends CommonInfoImpl implements BesInfo {

  /**
   * The qualifier selects the jcrTemplate bean. This is a different bean from the one the audit
   * code uses, so Bes nodes live in that template's repository.
   */
  @Autowired
  @Qualifier("jcrTemplate")
  private JcrTemplate jcrTemplate;

  @Override
  public void delete(Bes bes) {
    super.delete(jcrTemplate, bes.getId());
  }

  @Override
  public NodeIterator find(SearchCriteria searchCriteria) {
    NodeIterator it = null;
    final SingleFieldSearchCriteria besSearchCriteria = (SingleFieldSearchCriteria)searchCriteria;
    // isEmpty, not isBlank, is checked here, so a field of only spaces still runs the full-text
    // query instead of listing every Bes.
    if (besSearchCriteria != null && !StringUtils.isEmpty(besSearchCriteria.getSearchField())) {
      it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
        public Object doInJcr(Session session) throws RepositoryException {
          QueryManager qm = session.getWorkspace().getQueryManager();

          // The term is bound as a variable rather than spliced into the text, so quotes need no
          // escaping. Results come most recently modified first.
          String sql = "SELECT * FROM [bamboo:Bes] as Bes where contains(Bes.*, $searchField) order by Bes.[jcr:lastModified] DESC";

          Query q = qm.createQuery(sql, Query.JCR_SQL2);
          q.bindValue("searchField", session.getValueFactory().createValue(besSearchCriteria.getSearchField()));
          QueryResult result = q.execute();
          NodeIterator nodeIterator = result.getNodes();

          return nodeIterator;
        }

      });
    } else {
      // Null criteria or an empty search field list all bamboo:Bes nodes through the inherited
      // helper.
      it = super.findAll(jcrTemplate, "bamboo:Bes", "Titles");
    }
    return it;
  }

  @Override
  public void save(final Bes bes) {
    jcrTemplate.execute(new JcrCallback() {

      public Object doInJcr(Session session) throws RepositoryException {
        Node besNode = null;
        // A new Bes takes its escaped name as the node name under Bess, so characters that are
        // illegal in JCR names still give a valid node.
        if (StringUtils.isEmpty(bes.getId())) {
          Node root = session.getRootNode();
          Node bess = root.getNode("Bess");
          besNode = bess.addNode(Text.escapeIllegalJcrChars(bes.getName()), "bamboo:Bes");
        } else {
          besNode = findById(bes.getId());
        }

        Bes.copyPropertiesToNode(bes, besNode);
        // The escaped name is passed again as the last argument of the inherited save, next to the
        // node and the model it was copied from.
        save(jcrTemplate, session, besNode, bes, Text.escapeIllegalJcrChars(bes.getName()));

        return null;
      }

    });
  }

  @Override
  public Node findById(String id) {
    return super.findById(jcrTemplate, id);
  }

  @Override
  public Node findByName(final String name) {
    NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
      public Object doInJcr(Session session) throws RepositoryException {
        QueryManager qm = session.getWorkspace().getQueryManager();

        String sql = "SELECT * FROM [bamboo:Bes] where [bamboo:name] = $name";

        Query q = qm.createQuery(sql, Query.JCR_SQL2);
        q.bindValue("name", session.getValueFactory().createValue(name));
        QueryResult result = q.execute();
        NodeIterator nodeIterator = result.getNodes();

        return nodeIterator;
      }

    });

    // Only the first result is kept. With several matches, the query's result order decides which
    // node is returned; with none, the result is null.
    Node node = null;
    if (it.hasNext()) {
      node = it.nextNode();
    }

    return node;
  }

  /**
   * Works like findByName, but matches on the bamboo:domain property.
   */
  @Override
  public Node findByDomain(final String domain) {
    NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
      public Object doInJcr(Session session) throws RepositoryException {
        QueryManager qm = session.getWorkspace().getQueryManager();

        String sql = "SELECT * FROM [bamboo:Bes] where [bamboo:domain] = $domain";

        Query q = qm.createQuery(sql, Query.JCR_SQL2);
        q.bindValue("domain", session.getValueFactory().createValue(domain));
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

  @Override
  public boolean hasWeakReferences(String id) {
    return super.hasWeakReferences(jcrTemplate, id);
  }

}
