/*
 * Keeps licensee records, one bamboo:Licencee node per device under Licenses/License, in the
 * repository reached through the device data JcrTemplate. Saving creates a node named from the
 * escaped device id and a millisecond timestamp, or reloads one by identifier, then copies the
 * model onto it before the base-class save. Most finders run JCR-SQL2 queries filtering on status,
 * client type, person id or device data date, with values bound as parameters rather than spliced
 * into the text. acquireLock and releaseLock coordinate per-device work through a LOCK_ child
 * node, and delete releases that node before removing the record.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.LicenceeInfo;
import au.com.priritra.bamboo.model.jcr.Licencee;

import java.util.Calendar;
import java.util.Date;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jackrabbit.util.Text;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.JcrTemplate;

@Repository("licenceeInfo")
@Transactional
public class LicenceeInfoImpl extends CommonInfoImpl implements LicenceeInfo {
	private static final Log LOG = LogFactory.getLog(LicenceeInfoImpl.class);

	/**
	 * Device data template, the same one the licence repository class uses; all record and lock
	 * nodes here are read and written through it.
	 */
	@Autowired
	@Qualifier("deviceDataJcrTemplate")
	private JcrTemplate jcrTemplate;

	public void delete(final Licencee licencee) {
		jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				// Release lock
				releaseLock(licencee.getDeviceId());

				// The removal only reaches the repository once the session is saved on the
				// following line.
				Node node = findById(licencee.getId());
				node.remove();
				session.save();
				return null;
			}
		});
	}

	public NodeIterator findAll() {
		// Delegates with the fixed Licenses/License path, the parent under which save creates new
		// records.
		return super.findAll(jcrTemplate, "Licenses/License");
	}

	public NodeIterator findAllActive() {
		// Status must equal 'active' exactly, and results are sorted by device id.
		return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				StringBuffer sql = new StringBuffer("");
				sql.append("select * from [bamboo:Licencee] as l ");
				sql.append("where l.[bamboo:statusCode] = 'active' ");
				sql.append("order by l.[bamboo:deviceId] ");
				Query q = qm.createQuery(sql.toString(), "JCR-SQL2");
				QueryResult result = q.execute();
				return result.getNodes();
			}
		});
	}

	public void save(final Licencee licencee) {
		jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				Node licenceeNode = null;
				// New records go under the fixed Licenses/License node, named from the escaped
				// device id, a space and the current time in milliseconds. For example, device
				// "abc" gives "abc 12345"; findByDeviceId relies on this prefix.
				if (StringUtils.isEmpty(licencee.getId())) {
					Node root = session.getRootNode();
					Node license = root.getNode("Licenses/License");
					licenceeNode = license.addNode(Text.escapeIllegalJcrChars(licencee.getDeviceId()) + " "
							+ new Date().getTime(), "bamboo:Licencee");
				} else {
					licenceeNode = findById(licencee.getId());
				}
				Licencee.copyPropertiesToNode(licencee, licenceeNode);

				// No name is passed to the base-class save here, unlike the home screen content
				// save.
				save(jcrTemplate, session, licenceeNode, licencee, null);
				return null;
			}
		});
	}

	public Node findById(final String id) {
		return super.findById(jcrTemplate, id);
	}

	public boolean hasWeakReferences(String id) {
		return super.hasWeakReferences(jcrTemplate, id);
	}

	public Node findNodeByPath(String path) {
		return super.findNodeByPath(jcrTemplate, path);
	}

	/**
	 * Returns every record for the person, whatever its status.
	 */
	public NodeIterator findAll(final String personId) {
		return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				StringBuffer sql = new StringBuffer("");
				sql.append("select * from [bamboo:Licencee] as l ");
				sql.append("where l.[bamboo:personId] = $personId ");
				Query q = qm.createQuery(sql.toString(), "JCR-SQL2");
				// Binding the value as a parameter means quotes in the id cannot change the query
				// text.
				q.bindValue("personId", session.getValueFactory().createValue(String.valueOf(personId)));
				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();
				return nodeIterator;
			}
		});
	}

	/**
	 * Same query as findAll(String) with the active status filter added.
	 */
	public NodeIterator findAllActive(final String personId) {
		return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				StringBuffer sql = new StringBuffer("");
				sql.append("select * from [bamboo:Licencee] as l ");
				sql.append("where l.[bamboo:personId] = $personId ");
				sql.append("and l.[bamboo:statusCode] = 'active' ");
				Query q = qm.createQuery(sql.toString(), "JCR-SQL2");
				q.bindValue("personId", session.getValueFactory().createValue(String.valueOf(personId)));
				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();
				return nodeIterator;
			}
		});
	}

	public NodeIterator findAllActiveAppleDevices(final String personId) {
		return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				StringBuffer sql = new StringBuffer("");
				sql.append("select * from [bamboo:Licencee] as l ");
				sql.append("where l.[bamboo:statusCode] = 'active' ");
				// The parentheses group the three client types as one alternative, so the status
				// and person filters apply to each of them.
				sql.append("and (l.[bamboo:clientType] = 'ipad' ");
				sql.append("or l.[bamboo:clientType] = 'iphone' ");
				sql.append("or l.[bamboo:clientType] = 'ipodtouch') ");
				// A null or empty person id drops the person filter, so the query covers active
				// Apple clients of every person. The bind below is skipped in that case, because
				// binding a variable the query does not declare raises IllegalArgumentException.
				if (StringUtils.isNotEmpty(personId)) {
					sql.append("and l.[bamboo:personId] = $personId ");
				}
				Query q = qm.createQuery(sql.toString(), "JCR-SQL2");
				if (StringUtils.isNotEmpty(personId)) {
					q.bindValue("personId", session.getValueFactory().createValue(personId));
				}
				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();
				return nodeIterator;
			}
		});
	}

	/**
	 * Same shape as the Apple query, but it matches only the blackberry client type.
	 */
	public NodeIterator findAllActiveBlackBerryDevices(final String personId) {
		return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				StringBuffer sql = new StringBuffer("");
				sql.append("select * from [bamboo:Licencee] as l ");
				sql.append("where l.[bamboo:statusCode] = 'active' ");
				sql.append("and l.[bamboo:clientType] = 'blackberry' ");
				if (StringUtils.isNotEmpty(personId)) {
					sql.append("and l.[bamboo:personId] = $personId ");
				}
				Query q = qm.createQuery(sql.toString(), "JCR-SQL2");
				if (StringUtils.isNotEmpty(personId)) {
					q.bindValue("personId", session.getValueFactory().createValue(personId));
				}
				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();
				return nodeIterator;
			}
		});
	}

	/**
	 * Same shape again for the windowsphone client type.
	 */
	public NodeIterator findAllActiveWindowsDevices(final String personId) {
		return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				StringBuffer sql = new StringBuffer("");
				sql.append("select * from [bamboo:Licencee] as l ");
				sql.append("where l.[bamboo:statusCode] = 'active' ");
				sql.append("and l.[bamboo:clientType] = 'windowsphone' ");
				if (StringUtils.isNotEmpty(personId)) {
					sql.append("and l.[bamboo:personId] = $personId ");
				}
				Query q = qm.createQuery(sql.toString(), "JCR-SQL2");
				if (StringUtils.isNotEmpty(personId)) {
					q.bindValue("personId", session.getValueFactory().createValue(personId));
				}
				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();
				return nodeIterator;
			}
		});
	}

	public NodeIterator findByDeviceId(final String deviceId) {
		return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				// Try matching by node name first
				Node root = session.getRootNode();
				Node licenseNode = root.getNode("Licenses/License");
				// The pattern matches children named with the device id, a space and anything,
				// which is how save names new records; for example, "abc *" matches "abc 12345".
				// The query below runs only when nothing matches by name.
				NodeIterator licenceeNodeIterator = licenseNode.getNodes(deviceId + " *");
				if (licenceeNodeIterator != null && licenceeNodeIterator.hasNext()) {
					return licenceeNodeIterator;
				}

				QueryManager qm = session.getWorkspace().getQueryManager();
				StringBuffer sql = new StringBuffer("");
				sql.append("select * from [bamboo:Licencee] as l ");
				// Covers records whose node name does not follow that pattern, such as licensees
				// the licence repository class creates, which are named by the escaped device id
				// alone.
				sql.append("where l.[bamboo:deviceId] = $deviceId ");
				Query q = qm.createQuery(sql.toString(), "JCR-SQL2");
				q.bindValue("deviceId", session.getValueFactory().createValue(String.valueOf(deviceId)));
				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();
				return nodeIterator;
			}
		});
	}

	public NodeIterator findDeviceDataDateAfterEquals(final Date publishDate) {
		return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				StringBuffer sql = new StringBuffer("");
				sql.append("select * from [bamboo:Licencee] as l ");
				// Uses >= so a record dated exactly at publishDate is included.
				// findDeviceDataDateBefore uses <, so together the two split dated records without
				// overlap.
				sql.append("where l.[bamboo:deviceDataDate] >= $publishDate");
				Query q = qm.createQuery(sql.toString(), "JCR-SQL2");
				// JCR date values are built from a Calendar, so the Date is wrapped in one set to
				// the default time zone.
				Calendar cal = Calendar.getInstance();
				cal.setTime(publishDate);
				q.bindValue("publishDate", session.getValueFactory().createValue(cal));

				QueryResult result = q.execute();
				return result.getNodes();
			}
		});
	}

	public NodeIterator findDeviceDataDateBefore(final Date publishDate) {
		return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				StringBuffer sql = new StringBuffer("");
				sql.append("select * from [bamboo:Licencee] as l ");
				sql.append("where l.[bamboo:deviceDataDate] < $publishDate");
				Query q = qm.createQuery(sql.toString(), "JCR-SQL2");
				Calendar cal = Calendar.getInstance();
				cal.setTime(publishDate);
				q.bindValue("publishDate", session.getValueFactory().createValue(cal));

				QueryResult result = q.execute();
				return result.getNodes();
			}
		});
	}

	/**
	 * Returns true when the lock was taken. It returns false, logging the error rather than
	 * rethrowing it, on any exception, including a LockException when the node is already locked.
	 */
	public boolean acquireLock(final String deviceId) {
		try {
			jcrTemplate.execute(new JcrCallback() {
				public Object doInJcr(Session session) throws RepositoryException {
					Node root = session.getRootNode();
					Node license = root.getNode("Licenses/License");
					String licenceeLockNodePath = "LOCK_" + Text.escapeIllegalJcrChars(deviceId);
					// The lock node is created on first use and saved before locking, since only a
					// persisted node carrying mix:lockable can be locked.
					if (!license.hasNode(licenceeLockNodePath)) {
						Node licenceeLockNode = license.addNode(licenceeLockNodePath);
						licenceeLockNode.addMixin("mix:lockable");
						session.save();
					}
					Node licenceeLockNode = license.getNode(licenceeLockNodePath);
					// Takes a shallow, open-scoped lock, which outlives this session until it is
					// unlocked, removed or timed out. The 60 second timeout is only a hint that
					// the repository may honour or ignore, and the owner info is empty.
					session.getWorkspace().getLockManager().lock(licenceeLockNode.getPath(), false, false, 60, "");
					return null;
				}
			});
			return true;
		} catch (Exception e) {
			LOG.error(e);
			return false;
		}
	}

	public void releaseLock(final String deviceId) {
		jcrTemplate.execute(new JcrCallback() {
			public Object doInJcr(Session session) throws RepositoryException {
				// Refreshes while keeping pending changes, so the check below sees the lock node
				// as it is currently stored.
				session.refresh(true);
				Node root = session.getRootNode();
				Node license = root.getNode("Licenses/License");
				// Releases by removing the LOCK_ node, which drops its lock with it; the next
				// acquireLock creates the node again. When no such node exists, nothing is saved.
				if (license.hasNode("LOCK_" + Text.escapeIllegalJcrChars(deviceId))) {
					license.getNode("LOCK_" + Text.escapeIllegalJcrChars(deviceId)).remove();
					session.save();
				}
				return null;
			}
		});
	}
}
