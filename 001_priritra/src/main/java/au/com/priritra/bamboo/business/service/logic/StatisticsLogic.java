/*
 * Provides device and user counts, content-update download counts, a date-ranged usage map and a
 * general statistics map.
 */
package au.com.priritra.bamboo.business.service.logic;

import java.util.Date;
import java.util.Map;

public interface StatisticsLogic {

	long registeredDevices();
	
	long registeredUsers();
	
	long unregisteredUsers(long registeredUsers);
	
    long usersDownloadedLastContentUpdate();
    
    long usersNotDownloadedLastContentUpdate();
    
    public Map<String, String> getUsageStatistics(Date from, Date to);
    
	Map<String, String> getGeneralStatistics();

}
