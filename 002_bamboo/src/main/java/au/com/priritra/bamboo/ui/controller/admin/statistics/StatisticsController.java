/*
 * Provides three read-only GET endpoints behind the license role that feed the admin dashboard.
 * Each one delegates straight to StatisticsService and returns the result as the response body: a
 * device count as text, or a map of figures.
 */
package au.com.priritra.bamboo.ui.controller.admin.statistics;

import au.com.priritra.bamboo.business.StatisticsService;

import java.io.IOException;
import java.util.Calendar;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE')")
public class StatisticsController {

    @Autowired
    private StatisticsService statisticsService;

    @RequestMapping(value = "/statistics/api/activedevices", method = RequestMethod.GET)
    @ResponseBody
    public String getActiveDevices() throws IOException {
        // @ResponseBody writes the count as the plain response text, so a count of 42 is sent as
        // "42".
        long count = statisticsService.registeredDevices();
        return String.valueOf(count);
    }

    @RequestMapping(value = "/statistics/api/dashboardgeneralstatistics", method = RequestMethod.GET)
    public @ResponseBody
    Map<String, ? extends Object> dashboardGeneralStatistics() {

        return statisticsService.getGeneralStatistics();
    }

    @RequestMapping(value = "/statistics/api/dashboardusagegraph", method = RequestMethod.GET)
    public @ResponseBody
    Map<String, ? extends Object> dashboardUsageGraph() {

        // The usage window is the last seven days ending now, at the same time of day. Adding -7
        // to DAY_OF_MONTH rolls back across a month boundary, so the 3rd of a month moves into the
        // previous month.
        Calendar calFrom = Calendar.getInstance();
        calFrom.add(Calendar.DAY_OF_MONTH, -7);

        // A separate getInstance call reads the clock again, so the window ends at the moment of
        // this call, slightly after the start was taken.
        Calendar calTo = Calendar.getInstance();
        
        return statisticsService.getUsageStatistics(calFrom.getTime(), calTo.getTime());
    }

}
