/*
 * Spring service that forwards the device count, general statistics and date-bounded usage
 * statistics requests to StatisticsLogic.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.StatisticsService;
import au.com.priritra.bamboo.business.service.logic.StatisticsLogic;

import java.util.Date;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("statisticsService")
@Transactional
public class StatisticsServiceImpl implements StatisticsService {
	
	@Autowired private StatisticsLogic statisticsLogic;

	@Override
	public long registeredDevices() {
		return statisticsLogic.registeredDevices();
	}

	@Override
	public Map<String, String> getGeneralStatistics() {
		return statisticsLogic.getGeneralStatistics();
	}

	@Override
	public Map<String, String> getUsageStatistics(Date fromDate, Date toDate) {
		// Both dates are passed through unchanged; this layer checks neither for null nor their
		// order.
		return statisticsLogic.getUsageStatistics(fromDate, toDate);
	}

}
