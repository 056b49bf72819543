/*
 * Manages licence records in the device data repository: a licence node named License under
 * Licenses, with licensee nodes as its children. Saving a licence or a licensee either creates the
 * node or loads it by identifier, then copies the model's fields on and finishes through the
 * base-class save with no name. find offers full-text search over licences or lists them all. The
 * path helpers rebuild the Licenses/License path from the same constant used at creation.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.LicenseInfo;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.jcr.Licencee;
import au.com.priritra.bamboo.model.jcr.License;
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

@Repository("licenseInfo")
@Transactional
public class LicenseInfoImpl extends CommonInfoImpl implements LicenseInfo {
	/**
	 * Node name given to licences created by save. findGlobalLicenseNode and findLicenceeNode
	 * build their paths from it, so changing it changes where all three look.
	 */
	private static final String GLOBAL_LICENSE_NODE_NAME = "License";

	@Autowired
	@Qualifier("deviceDataJcrTemplate")
	private JcrTemplate jcrTemplate;

	public void delete(License license) {
		super.delete(jcrTemplate, license.getId());
	}

	public void delete(Item licenseItem) {
		super.delete(jcrTemplate, licenseItem.getId());
	}

	/**
	 * Searches licences by full text, or returns all of them when no search field is given.
	 */
	public NodeIterator find(SearchCriteria searchCriteria) {
		NodeIterator it = null;
		final SingleFieldSearchCriteria licenseSearchCriteria = (SingleFieldSearchCriteria)searchCriteria;
		// A null criteria or an empty search field returns all bamboo:License nodes, through the
		// base-class helper given the Licenses path.
		if(licenseSearchCriteria == null || StringUtils.isEmpty(licenseSearchCriteria.getSearchField())) {
			it = findAll(jcrTemplate, "bamboo:License", "Licenses");
			return it;
		}

		it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
			    //NOTE: Searching ALL properties
				QueryManager qm = session.getWorkspace().getQueryManager();

			    StringBuffer sql = new StringBuffer("");
			    sql.append("select * from [bamboo:License] as p ");
			    // contains over p.* matches the term in any property of the node, using the
			    // repository's full-text index.
			    sql.append("where contains(p.*, $searchField) ");
			    Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2);
			    q.bindValue("searchField", session.getValueFactory().createValue(licenseSearchCriteria.getSearchField()));
			    QueryResult result = q.execute();
			    NodeIterator nodeIterator = result.getNodes();

				return nodeIterator;
			}
		});

		return it;
	}

	public void save(final License license) {
		jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				Node root = session.getRootNode();
				Node licenseNode = null;
				if (StringUtils.isEmpty(license.getId())) {
					Node licenses = root.getNode("Licenses");
					// New licences are always named License, the name the path helpers below look
					// up.
					licenseNode = licenses.addNode(Text.escapeIllegalJcrChars(GLOBAL_LICENSE_NODE_NAME), "bamboo:License");
				} else {
					licenseNode = findById(license.getId());
				}
				License.copyPropertiesToNode(license, licenseNode);
				save(jcrTemplate, session, licenseNode, license, null);
				return null;
			}
		});
	}

	public void delete(Licencee licencee) {
		super.delete(jcrTemplate, licencee.getId());
	}

	/**
	 * This method searches all the Licencees within a license.
	 */
	public NodeIterator findLicenceesById(final String licenseId) {
		// Returns the direct children of the node with this identifier. An unknown identifier
		// makes getNodeByIdentifier throw ItemNotFoundException inside the callback.
		NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				Node node = session.getNodeByIdentifier(licenseId);
				NodeIterator nodeIterator = node.getNodes();
				return nodeIterator;
			}
		});
		return it;
	}

	public void save(final String licenseId, final Licencee licencee) {
		jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				Node licenseNode = session.getNodeByIdentifier(licenseId);
				Node licenceeNode = null;
				if (StringUtils.isEmpty(licencee.getId())) {
					// New licensees under a licence are named by the escaped device id alone,
					// without the timestamp the licensee repository class adds, so findByDeviceId
					// finds them only through its query.
					licenceeNode = licenseNode.addNode(Text.escapeIllegalJcrChars(licencee.getDeviceId()), "bamboo:Licencee");
				}
				else {
					licenceeNode = session.getNodeByIdentifier(licencee.getId());
				}
				Licencee.copyPropertiesToNode(licencee, licenceeNode);
				save(jcrTemplate, session, licenceeNode, licencee, null);
				return null;
			}
		});
	}

	public Node findGlobalLicenseNode() {
		return findNodeByPath(jcrTemplate, "Licenses/" + Text.escapeIllegalJcrChars(GLOBAL_LICENSE_NODE_NAME));
	}

	/**
	 * The given name is appended without escaping, so callers must pass a name that is already
	 * valid in a JCR path, such as one read from an existing node.
	 */
	public Node findLicenceeNode(String licenceeNodeName) {
		return findNodeByPath(jcrTemplate, "Licenses/"+ Text.escapeIllegalJcrChars(GLOBAL_LICENSE_NODE_NAME) + "/" + licenceeNodeName);
	}

	public Node findById(final String id) {
		return super.findById(jcrTemplate, id);
	}

	public boolean hasWeakReferences(String id) {
		return super.hasWeakReferences(jcrTemplate, id);
	}
}
