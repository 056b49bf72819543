/*
 * Stores and queries bamboo:AdHoc nodes kept under the top-level /AdHoc node. find runs a
 * full-text query on the bamboo:bundleId property when a search field is given, and otherwise
 * lists every child of /AdHoc. save first tries to look up an existing node by id. It creates a
 * child of /AdHoc named from bundleId and target only when that gives no node, then copies the
 * properties and calls the inherited save. delete, findById and hasWeakReferences pass the
 * template on to CommonInfoImpl.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.AdHocInfo;
import au.com.priritra.bamboo.model.jcr.AdHoc;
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

/**
 * This class implements all methods to manage AdHoc.
 * Refer to AdHocInfo for more details.
 * 
 */

@Repository("adHocInfo")
@Transactional
public class AdHocInfoImpl extends CommonInfoImpl implements AdHocInfo {

	@Autowired
	@Qualifier("jcrTemplate")
	private JcrTemplate jcrTemplate;

	@Override
	public void delete(final AdHoc adHoc) {
		super.delete(jcrTemplate, adHoc.getId());
	}

	@SuppressWarnings("unchecked")
	@Override
	public NodeIterator find(SearchCriteria searchCriteria) {

		NodeIterator it = null;
		final SingleFieldSearchCriteria adHocSearchCriteria = (SingleFieldSearchCriteria) searchCriteria;
		// A null criteria object or an empty search field falls through to the unfiltered listing
		// below.
		if (adHocSearchCriteria != null && !StringUtils.isEmpty(adHocSearchCriteria.getSearchField())) {

			it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
				public Object doInJcr(Session session)
						throws RepositoryException {

					QueryManager qm = session.getWorkspace().getQueryManager();			

					StringBuffer sql = new StringBuffer("SELECT * FROM [bamboo:AdHoc] as o ");
					// contains is limited to the bundleId property, so other properties never
					// match the search text.
					sql.append("where contains(o.[bamboo:bundleId], $searchField) ");

					Query q = qm.createQuery(sql.toString(), "JCR-SQL2");
					q.bindValue("searchField", session.getValueFactory().createValue(adHocSearchCriteria.getSearchField()));

					QueryResult result = q.execute();
					NodeIterator nodeIterator = result.getNodes();
					return nodeIterator;
				}
			});
		}
		else {

			it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
				public Object doInJcr(Session session)
						throws RepositoryException {
					// /AdHoc must exist, because getNode throws PathNotFoundException for a
					// missing path.
					Node parentNode = session.getNode("/AdHoc");
					return parentNode.getNodes();
				}
			});
		}
		return it;
	}

	@Override
	public void save(final AdHoc adHoc) {
		
		jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				Node adHocNode = null;
				if (!StringUtils.isEmpty(adHoc.getId())) {
					adHocNode = findById(adHoc.getId());
			    }
				// A new node is created both when the id is empty and when the lookup by id
				// returns null.
				if (adHocNode == null) {
					Node root = session.getRootNode();
					Node adHocs = root.getNode("AdHoc");
					// The two parts are joined with a dot before escaping, so bundle "a.b" with
					// target "x" gives "a.b.x", and illegal JCR characters are escaped.
					adHocNode = adHocs.addNode(Text.escapeIllegalJcrChars(adHoc.getBundleId() + "." + adHoc.getTarget()), "bamboo:AdHoc");
				}
				AdHoc.copyPropertiesToNode(adHoc, adHocNode);
				
				save(jcrTemplate,
						session,
						adHocNode,
						adHoc,
						Text.escapeIllegalJcrChars(adHoc.getBundleId() + "." + adHoc.getTarget()));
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
}
