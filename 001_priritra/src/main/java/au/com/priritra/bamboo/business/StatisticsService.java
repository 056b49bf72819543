/*
 * Declares reporting queries: a registered device count, general statistics, and usage statistics
 * between two dates.
 */
package au.com.priritra.bamboo.business;

import java.util.Date;
import java.util.Map;

public interface StatisticsService {
    public long registeredDevices();

    Map<String, String> getGeneralStatistics();

    Map<String, String> getUsageStatistics(Date fromDate, Date toDate);
}
