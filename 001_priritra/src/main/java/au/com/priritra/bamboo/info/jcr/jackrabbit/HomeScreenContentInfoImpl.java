/*
 * Stores home screen content entries as bamboo:HomeScreenContent nodes beneath their category
 * node, reaching the repository through the injected JcrTemplate, whose callbacks receive the
 * session. Saving either creates a new child under the category or loads the existing node by
 * identifier. It then copies the model's fields onto that node and hands off to the shared save in
 * the base class. Lookups, deletion, copying and reference checks pass the same template to
 * base-class helpers.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.HomeScreenContentInfo;
import au.com.priritra.bamboo.model.jcr.HomeScreenContent;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;

import java.util.Date;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.util.Text;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.JcrTemplate;

@Repository("homeScreenContentInfo")
@Transactional
public class HomeScreenContentInfoImpl extends CommonInfoImpl implements HomeScreenContentInfo {
	/**
	 * Template named jcrTemplate; every repository call in this class goes through it, while the
	 * two licence classes use the device data template instead.
	 */
	@Autowired
	@Qualifier("jcrTemplate")
    private JcrTemplate jcrTemplate;

	public void save(final HomeScreenContent homeScreenContent) {
		jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				Node homeScreenContentNode = null;
				// An empty id marks a new entry, which needs a category id to find its parent. The
				// node name is the escaped content name, a space and the current time in
				// milliseconds, so "News" gives a name such as "News 12345".
				if(StringUtils.isEmpty(homeScreenContent.getId())) {
					Node homeScreenCategoryNode = session.getNodeByIdentifier(homeScreenContent.getHomeScreenCategoryId());
					homeScreenContentNode = homeScreenCategoryNode.addNode(Text.escapeIllegalJcrChars(homeScreenContent.getName()) + " " + new Date().getTime(), "bamboo:HomeScreenContent");
				}
				else {
					homeScreenContentNode = session.getNodeByIdentifier(homeScreenContent.getId());
				}
				HomeScreenContent.copyPropertiesToNode(homeScreenContent, homeScreenContentNode);
				// Passes the session, the node, the model and a name built the same way as above
				// to the base-class save.
				save(jcrTemplate, session, homeScreenContentNode, homeScreenContent, Text.escapeIllegalJcrChars(homeScreenContent.getName()) + " " + new Date().getTime());
				return null;
			}
		});
	}

	public void delete(HomeScreenContent homeScreenContent) {
		super.delete(jcrTemplate, homeScreenContent.getId());
	}

	public NodeIterator find(SearchCriteria searchCriteria) {
		NodeIterator it = null;
		SingleDependentFieldSearchCriteria homeScreenContentSearchCriteria = (SingleDependentFieldSearchCriteria)searchCriteria;
		// A null criteria object, or any non-empty search field, returns null. Only an empty
		// search field goes on to the category lookup using the dependent id.
		if(homeScreenContentSearchCriteria == null || !StringUtils.isEmpty(homeScreenContentSearchCriteria.getSearchField())) {
			// Text search is not supported; only lookup by category
			return it;
		}
		return findHomeScreenContentByHomeScreenCategoryId(homeScreenContentSearchCriteria.getDependentId());
	}

	public Node findById(String id) {
		return super.findById(jcrTemplate, id);
	}

	public boolean hasWeakReferences(String id) {
		return super.hasWeakReferences(jcrTemplate, id);
	}

	public Node findNodeByPath(String path) {
		return super.findNodeByPath(jcrTemplate, path);
	}

	public void copy(String srcAbsPath, String destAbsPath) {
		super.copy(jcrTemplate, srcAbsPath, destAbsPath);
	}

	/**
	 * Lists the direct children of the category node. When the category id is null or empty it
	 * returns null without calling the repository.
	 */
	public NodeIterator findHomeScreenContentByHomeScreenCategoryId(final String homeScreenCategoryId) {
		NodeIterator it = null;
		if (StringUtils.isNotEmpty(homeScreenCategoryId)) {
			it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
				public Object doInJcr(Session session) throws RepositoryException {
					Node node = session.getNodeByIdentifier(homeScreenCategoryId);
					return node.getNodes();
				}
			});
		}
		return it;
	}
}
