/*
 * Serves the touch-base message centre. It renders the main page, which shows one touch base and
 * its responses when a touchBaseId is given. It also exposes a paged JSON list of touch bases
 * sorted by SMS sent time, newest first. A poll endpoint returns the result of checkResponses
 * formatted as a date string, and an HTML fragment re-renders the response list. Access requires
 * the license, the touch-base module and either the touch-base or the system-admin role.
 */
package au.com.priritra.bamboo.ui.controller.admin.touchbase;

import au.com.priritra.bamboo.business.TouchBaseService;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.TouchBase;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.admin.myalertbutton.MyAlertButtonForm;
import au.com.priritra.bamboo.utils.DateUtils;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE') and hasRole('ROLE_HAS_MODULE_TOUCH_BASE') and "
		+ "(hasRole('ROLE_TOUCH_BASE') or hasRole('ROLE_SYSTEM_ADMIN'))")
public class MessageCentreController {
	@Autowired
	private TouchBaseService touchBaseService;
	
	@RequestMapping(value = "/touch-base/message-centre.html", method = RequestMethod.GET)
    public ModelAndView listMessageCentre(Map<String, Object> model, HttpServletRequest request) {

		// trimToEmpty turns a missing parameter into "", so the lookups are skipped and the page
		// renders without touch-base data.
		String touchBaseId = StringUtils.trimToEmpty(request.getParameter("touchBaseId"));

		if (StringUtils.isNotEmpty(touchBaseId)) {
			model.put("touchBase", touchBaseService.findById(touchBaseId));
			model.put("touchBaseResponses", touchBaseService.findResponses(touchBaseId));
		}
        return new ModelAndView("touchbase/message_centre",model);
    }
	
	@RequestMapping(value = "/touch-base/api/list.*", method = RequestMethod.GET)
    @ResponseBody
    public List<TouchBase> listApi(HttpServletRequest request, HttpServletResponse response) {
        // Pagination matches the replies list: page defaults to 1 and per_page to 20. Non-numeric
        // values make Integer.valueOf throw.
        int page = 1;
        String pageStr = "";
        
        pageStr = request.getParameter("page");
        if (StringUtils.isNotEmpty(pageStr)) {
        	page = Integer.valueOf(pageStr);
        }
        int perPage = 20;
        String perPageStr = request.getParameter("per_page");
        if (StringUtils.isNotEmpty(perPageStr)) {
        	perPage = Integer.valueOf(perPageStr);
        }
        
        SearchCriteria searchCriteria = new SingleFieldSearchCriteria();
        // With page 2 and perPage 20, the window is rows 20 to 39 inclusive.
        int startNo = (page - 1) * perPage;
        searchCriteria.setStartNo(startNo);
        int endNo = (startNo + perPage) - 1;
        searchCriteria.setEndNo(endNo);
        searchCriteria.setSortField("SMS_SENT_DATETIME"); // Default
        searchCriteria.setSort("desc");
        
        List<TouchBase> touchBaseList = touchBaseService.find(searchCriteria);
        // Content-Range carries the requested window and the criteria's total as read after find
        // returns.
        response.setHeader("Content-Range", "items=" + searchCriteria.getStartNo() + "-"
				+ searchCriteria.getEndNo() + "/" + searchCriteria.getTotal());
        return touchBaseList;
    }
	
	@RequestMapping(value = "/touch-base/api/check-responses.*", method = RequestMethod.GET)
    @ResponseBody
    public String checkResponsesApi(HttpServletRequest request, HttpServletResponse response) {
        // A missing id is passed to the service as "". The returned value is formatted with
        // Constants.DATE_FORMAT.
        String touchBaseId = StringUtils.trimToEmpty(request.getParameter("touchBaseId"));
        
        return DateUtils.getDateFormattedd(touchBaseService.checkResponses(touchBaseId), Constants.DATE_FORMAT);
    }
	
	@RequestMapping(value = "/touch-base/get-responses.html", method = RequestMethod.GET)
    public ModelAndView getResponseContent(HttpServletRequest request, HttpServletResponse response, Map<String, Object> model) {
		String touchBaseId = StringUtils.trimToEmpty(request.getParameter("touchBaseId"));

		if (StringUtils.isNotEmpty(touchBaseId)) {
			// The responses go into the implicit model map, which Spring still exposes to the
			// fragment view even though the ModelAndView is built without it.
			model.put("touchBaseResponses", touchBaseService.findResponses(touchBaseId));
		}
		return new ModelAndView("touchbase/message_centre_response");
	}
	
	 @RequestMapping(value = "/touch-base/api/export.xls", method = RequestMethod.GET)
	 	public ModelAndView exportListCsv(MyAlertButtonForm form, HttpServletRequest request, Map<String, Object> model) {
	        return new ModelAndView("touchBaseResponseExcelView", model);
	    }
}
