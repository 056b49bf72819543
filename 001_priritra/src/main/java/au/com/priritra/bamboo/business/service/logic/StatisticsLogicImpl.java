/*
 * Passes most counts straight through to statisticsInfo. getGeneralStatistics instead combines the
 * total person count from personInfo with the registered and downloaded counts, deriving the
 * complementary figures by subtraction. All map values are decimal strings under fixed keys.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.PersonInfo;
import au.com.priritra.bamboo.info.StatisticsInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.NodeIterator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("statisticsLogic")
@Transactional
public class StatisticsLogicImpl implements StatisticsLogic {

	@Autowired
	private StatisticsInfo statisticsInfo;
	
	@Autowired
	private PersonInfo personInfo;

	/**
	 * @see StatisticsLogic#registeredDevices()
	 */
	public long registeredDevices() {
		return statisticsInfo.registeredDevices();
	}
	
	/**
	 * @see StatisticsLogic#registeredUsers()
	 */
	public long registeredUsers() {
		return statisticsInfo.registeredUsers();
	}
	
	/**
	 * @see StatisticsLogic#unregisteredUsers(long)
	 */
	public long unregisteredUsers(long registeredUsers) {
		// The registered count comes from the caller and is not recomputed here.
		return statisticsInfo.unregisteredUsers(registeredUsers);
	}
	
	/**
	 * @see StatisticsLogic#usersDownloadedLastContentUpdate()
	 */
	@Override
    public long usersDownloadedLastContentUpdate() {
		return statisticsInfo.usersDownloadedLastContentUpdate();
	}
	
	/**
	 * @see StatisticsLogic#usersNotDownloadedLastContentUpdate()
	 */
	@Override
    public long usersNotDownloadedLastContentUpdate() {
		return statisticsInfo.usersNotDownloadedLastContentUpdate();
	}
	
	/**
	 * @see StatisticsLogic#getUsageStatistics(Date, Date)
	 */
	public Map<String, String> getUsageStatistics(Date from, Date to) {
		return statisticsInfo.getUsageStatistics(from, to);
	}
	
	/**
	 * @see StatisticsLogic#getGeneralStatistics()
	 */
	public Map<String, String> getGeneralStatistics() {
		Map<String, String> values = new HashMap<String, String>();
		
		// The total is the size of an unfiltered person search. JCR RangeIterator.getSize returns
		// -1 when the size is unknown, and that value would flow into both subtractions.
		NodeIterator personIterator = personInfo.find(null);
		long totalPersonCount = personIterator.getSize();
		
		long registeredUsers = registeredUsers();
		values.put("registeredUsers", String.valueOf(registeredUsers)); 
		// Unregistered users are derived here rather than through unregisteredUsers: for example,
		// 120 persons with 80 registered gives "40".
		values.put("unregisteredUsers", String.valueOf(totalPersonCount - registeredUsers));
		
		long usersDownloadedLastContentUpdate = usersDownloadedLastContentUpdate();
		values.put("usersDownloadedLastContentUpdate", String.valueOf(usersDownloadedLastContentUpdate));
		// Likewise, 120 persons with 95 downloads of the last content update gives "25" for
		// usersNotDownloadedLastContentUpdate.
		values.put("usersNotDownloadedLastContentUpdate", String.valueOf(totalPersonCount - usersDownloadedLastContentUpdate));
		
		return values;
	}
}
