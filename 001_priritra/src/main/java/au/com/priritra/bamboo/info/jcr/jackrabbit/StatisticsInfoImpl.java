package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.StatisticsInfo;
import au.com.priritra.bamboo.model.jcr.Licencee;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.JcrTemplate;

/**
 * Dashboard counts. Devices are the active bamboo:Licencee nodes of the device-data repository,
 * users are the bamboo:Person nodes of the content repository, and usage is the bamboo:AuditTrail
 * nodes of the audit repository. A user counts as registered when at least one active device
 * carries its person id.
 */
@Repository("statisticsInfo")
@Transactional
public class StatisticsInfoImpl extends CommonInfoImpl implements StatisticsInfo {
	private static final Log LOG = LogFactory.getLog(StatisticsInfoImpl.class);

	/**
	 * Key format of getUsageStatistics; the audit search accepts the same day format.
	 */
	private static final String USAGE_DAY_FORMAT = "yyyy-MM-dd";

	@Autowired
	@Qualifier("jcrTemplate")
	private JcrTemplate jcrTemplate;

	@Autowired
	@Qualifier("deviceDataJcrTemplate")
	private JcrTemplate deviceDataJcrTemplate;

	@Autowired
	@Qualifier("deviceAuditJcrTemplate")
	private JcrTemplate deviceAuditJcrTemplate;

	/**
	 * Active devices, whoever they belong to.
	 */
	@Override
	public long registeredDevices() {
		return count(findActiveLicencees(null));
	}

	/**
	 * Distinct persons that own at least one active device. Devices left behind by deleted persons
	 * are not counted.
	 */
	@Override
	public long registeredUsers() {
		return countPersons(findPersonIds(findActiveLicencees(null)));
	}

	/**
	 * The argument is the registered user count, as StatisticsLogic passes it, so the result is
	 * every person less that count (never below zero).
	 */
	@Override
	public long unregisteredUsers(long registeredUsers) {
		return Math.max(0, countPersons() - registeredUsers);
	}

	/**
	 * Distinct persons with an active device whose device data date is at or after the last
	 * published date of the global configuration. Devices report the publish date of the content
	 * they hold (LicenceeService.updateDeviceDate), so an equal date means the last update was
	 * downloaded. Nothing published yet gives 0.
	 */
	@Override
	public long usersDownloadedLastContentUpdate() {
		Date lastPublished = findLastPublished();
		if (lastPublished == null) {
			return 0;
		}
		return countPersons(findPersonIds(findActiveLicencees(lastPublished)));
	}

	/**
	 * Every person less those that downloaded the last update, the same split as
	 * StatisticsLogic.getGeneralStatistics: persons without a device count as not downloaded.
	 */
	@Override
	public long usersNotDownloadedLastContentUpdate() {
		return Math.max(0, countPersons() - usersDownloadedLastContentUpdate());
	}

	/**
	 * Audit trails per day, keyed yyyy-MM-dd in the server time zone, from the day of from to the
	 * day of to in date order; days without entries are "0". Only entries whose timestamp lies in
	 * [from, to) are counted, so with the dashboard's seven-day window the first and last days are
	 * partial. A null, empty or reversed range gives an empty map.
	 */
	@Override
	public Map<String, String> getUsageStatistics(Date from, Date to) {
		Map<String, String> usage = new LinkedHashMap<String, String>();
		if (from == null || to == null || !from.before(to)) {
			return usage;
		}
		SimpleDateFormat dayFormat = new SimpleDateFormat(USAGE_DAY_FORMAT);
		Map<String, Long> counts = new LinkedHashMap<String, Long>();
		// One key per calendar day, starting at local midnight of the first day.
		Calendar day = Calendar.getInstance();
		day.setTime(from);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		while (day.getTime().before(to)) {
			counts.put(dayFormat.format(day.getTime()), Long.valueOf(0));
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		NodeIterator it = findAuditTrails(from, to);
		while (it.hasNext()) {
			String key = dayFormat.format(new Date(NodeUtils.getLong(it.nextNode(), "timestamp")));
			Long count = counts.get(key);
			if (count != null) {
				counts.put(key, Long.valueOf(count.longValue() + 1));
			}
		}
		for (Map.Entry<String, Long> entry : counts.entrySet()) {
			usage.put(entry.getKey(), String.valueOf(entry.getValue()));
		}
		return usage;
	}

	/**
	 * Active licencees, and with a date only those whose device data date is at or after it.
	 */
	private NodeIterator findActiveLicencees(final Date deviceDataSince) {
		return (NodeIterator) deviceDataJcrTemplate.execute(new JcrCallback() {
			@Override
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				StringBuffer sql = new StringBuffer("");
				sql.append("select * from [bamboo:Licencee] as l ");
				sql.append("where l.[bamboo:statusCode] = $statusCode ");
				// The clause and its bind stay under the same condition.
				if (deviceDataSince != null) {
					sql.append("and l.[bamboo:deviceDataDate] >= $deviceDataSince ");
				}
				Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2);
				q.bindValue("statusCode", session.getValueFactory().createValue(Licencee.CODE_ACTIVE));
				if (deviceDataSince != null) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(deviceDataSince);
					q.bindValue("deviceDataSince", session.getValueFactory().createValue(cal));
				}
				QueryResult result = q.execute();
				return result.getNodes();
			}
		});
	}

	/**
	 * Audit trails whose device timestamp (epoch ms) lies in [from, to).
	 */
	private NodeIterator findAuditTrails(final Date from, final Date to) {
		return (NodeIterator) deviceAuditJcrTemplate.execute(new JcrCallback() {
			@Override
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				String sql = "SELECT * FROM [bamboo:AuditTrail] as a "
						+ "where a.[bamboo:timestamp] >= $startTimestamp and a.[bamboo:timestamp] < $endTimestamp";
				Query q = qm.createQuery(sql, Query.JCR_SQL2);
				q.bindValue("startTimestamp", session.getValueFactory().createValue(from.getTime()));
				q.bindValue("endTimestamp", session.getValueFactory().createValue(to.getTime()));
				QueryResult result = q.execute();
				return result.getNodes();
			}
		});
	}

	/**
	 * Last published date of /Configurations/Global, or null when there is no configuration or
	 * nothing has been published.
	 */
	private Date findLastPublished() {
		return NodeUtils.getDate(findNodeByPath(deviceDataJcrTemplate, "Configurations/Global"), "lastPublished");
	}

	private Set<String> findPersonIds(NodeIterator licencees) {
		Set<String> personIds = new HashSet<String>();
		while (licencees.hasNext()) {
			String personId = NodeUtils.getString(licencees.nextNode(), "personId");
			if (StringUtils.isNotEmpty(personId)) {
				personIds.add(personId);
			}
		}
		return personIds;
	}

	/**
	 * Every bamboo:Person in the content repository.
	 */
	private long countPersons() {
		return count((NodeIterator) jcrTemplate.execute(new JcrCallback() {
			@Override
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				Query q = qm.createQuery("SELECT * FROM [bamboo:Person]", Query.JCR_SQL2);
				return q.execute().getNodes();
			}
		}));
	}

	/**
	 * How many of the ids are bamboo:Person nodes of the content repository. Ids that do not
	 * resolve, such as those of deleted persons, are left out.
	 */
	private long countPersons(final Set<String> personIds) {
		if (personIds.isEmpty()) {
			return 0;
		}
		return ((Long) jcrTemplate.execute(new JcrCallback() {
			@Override
			public Object doInJcr(Session session) throws RepositoryException {
				long count = 0;
				for (String personId : personIds) {
					try {
						if (session.getNodeByIdentifier(personId).isNodeType("bamboo:Person")) {
							count++;
						}
					} catch (RepositoryException re) {
						LOG.debug("no person for device person id " + personId, re);
					}
				}
				return Long.valueOf(count);
			}
		})).longValue();
	}

	/**
	 * The iterator size when the repository knows it, otherwise the nodes are counted one by one.
	 */
	private static long count(NodeIterator it) {
		long size = it.getSize();
		if (size >= 0) {
			return size;
		}
		size = 0;
		while (it.hasNext()) {
			it.nextNode();
			size++;
		}
		return size;
	}
}
