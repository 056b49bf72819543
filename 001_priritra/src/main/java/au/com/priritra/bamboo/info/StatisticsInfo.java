/*
 * Declares read-only counters of devices and users, plus usage figures between two dates returned
 * as a string map.
 */
package au.com.priritra.bamboo.info;

import java.util.Date;
import java.util.Map;

public interface StatisticsInfo {
	public long registeredDevices();
	public long registeredUsers();
	public long unregisteredUsers(long days);
	public long usersDownloadedLastContentUpdate();
	public long usersNotDownloadedLastContentUpdate();
	public Map<String, String> getUsageStatistics(Date from, Date to);
}
