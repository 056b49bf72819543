/*
 * Serves the audit trail pages and their JSON and spreadsheet endpoints to users with the licence
 * role. For each request, setupForm supplies a fresh AuditForm, and request parameters bind into
 * its AuditDateFieldSearchCriteria. A handler then adds paging, sorting or a row cap to that
 * criteria and passes it to AuditService.findAudits. The JSON list reports its row window in a
 * Content-Range header, while the export hands every found entry to auditExcelView.
 */
package au.com.priritra.bamboo.ui.controller.admin.audit;

import au.com.priritra.bamboo.business.AuditService;
import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.model.jcr.AuditTrail;
import au.com.priritra.bamboo.model.searchcriteria.AuditDateFieldSearchCriteria;
import au.com.priritra.bamboo.utils.DateUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE')")
public class AuditController {
    /**
     * Text that follows the field name when paging is packed into searchField; in
     * "name.json?page=3" the field is "name".
     */
    private static final String SEARCH_PARAM_SEPARATOR = ".json?";
    /**
     * The text after this marker is read as the page number; in "name.json?page=3" that is "3".
     */
    private static final String PAGE_PARAM_SEPARATOR = ".json?page=";

    @Autowired
    private AuditService auditService;
    @Autowired
    private ConfigurationService configurationService;

    /**
     * Runs before each handler, so the bound form always has a non-null criteria object for
     * parameters to fill.
     */
    @ModelAttribute("auditForm")
    public AuditForm setupForm() {
        AuditForm form = new AuditForm();
        form.setSearchCriteria(new AuditDateFieldSearchCriteria());
        return form;
    }

    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_REPORT')")
    @RequestMapping(value = "/audit/api/list.*", method = RequestMethod.GET)
    public
    @ResponseBody
    List<AuditTrail> listApi(AuditForm form, HttpServletRequest request, HttpServletResponse response) {
        int page = 1;
        AuditDateFieldSearchCriteria searchCriteria = form.getSearchCriteria();
        String searchFieldStr = request.getParameter("searchField");
        String pageStr = "";
        // When searchField is sent, the page comes only from the text after the page marker and
        // the page parameter is ignored; with no marker the page stays 1.
        if (StringUtils.isNotEmpty(searchFieldStr)) {
            String searchField = StringUtils.substringBefore(searchFieldStr, SEARCH_PARAM_SEPARATOR);
            searchCriteria.setSearchField(searchField);
            pageStr = StringUtils.substringAfter(searchFieldStr, PAGE_PARAM_SEPARATOR);
        } else {
            pageStr = request.getParameter("page");
        }
        if (StringUtils.isNotEmpty(pageStr)) {
            // Text that is not a whole number makes Integer.valueOf throw NumberFormatException.
            page = Integer.valueOf(pageStr);
        }

        int perPage = 20;
        String perPageStr = request.getParameter("per_page");
        if (StringUtils.isNotEmpty(perPageStr)) {
            perPage = Integer.valueOf(perPageStr);
        }
        // Turns a one-based page into an inclusive window: page 3 with 20 per page gives startNo
        // 40 and endNo 59.
        int startNo = (page - 1) * perPage;
        searchCriteria.setStartNo(startNo);
        int endNo = startNo + perPage - 1;
        searchCriteria.setEndNo(endNo);
        String sortBy = request.getParameter("sortBy");
        if (StringUtils.isNotEmpty(sortBy)) {
            searchCriteria.setSortField(sortBy);
        }
        String sortDir = request.getParameter("sortDir");
        if (StringUtils.isNotEmpty(sortDir)) {
            searchCriteria.setSort(sortDir);
        }
        List<AuditTrail> audits = auditService.findAudits(searchCriteria).getItems();

        // Built after the search, so it reads the criteria's total as it stands then, e.g.
        // "items=40-59/135".
        response.setHeader("Content-Range", "items=" + searchCriteria.getStartNo() + "-" + searchCriteria.getEndNo()
                     + "/" + searchCriteria.getTotal());
        response.setHeader("Pragma", "no-cache");
        // An Expires time one millisecond after the epoch is already past, and addHeader appends
        // no-store as a second Cache-Control value rather than replacing no-cache.
        response.setDateHeader("Expires", 1);
        response.setHeader("Cache-Control", "no-cache");
        response.addHeader("Cache-Control", "no-store");

        return audits;
    }

    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_REPORT')")
    @RequestMapping(value = "/audit/api/export.xls", method = RequestMethod.GET)
    public ModelAndView exportListCsv(AuditForm form, HttpServletRequest request, Map<String, Object> model) {        
        AuditDateFieldSearchCriteria searchCriteria = form.getSearchCriteria();
        String searchFieldStr = request.getParameter("searchField");
        // Any page text after the separator is dropped, since the export always starts at row 0.
        if (StringUtils.isNotEmpty(searchFieldStr)) {
            String searchField = StringUtils.substringBefore(searchFieldStr, SEARCH_PARAM_SEPARATOR);
            searchCriteria.setSearchField(searchField);
        }
        searchCriteria.setStartNo(0);
        int limit = (int) configurationService.findGlobalConfiguration().getMaxAuditCountLimit();
        // A limit of 500 gives rows 0 to 499, while zero or a negative limit leaves the end at
        // Integer.MAX_VALUE.
        searchCriteria.setEndNo (limit > 0 ? limit - 1 : Integer.MAX_VALUE);

        List<AuditTrail> audits = auditService.findAudits(searchCriteria).getItems();
        model.put("audits", audits);
        return new ModelAndView("auditExcelView", model);
    }
    
    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_REPORT')")
    @RequestMapping(value = "/audit/list.html", method = RequestMethod.GET)
    public ModelAndView list(Map<String, Object> model) {
        // Today's date as yyyy-MM-dd text, exposed to the list page as "today".
        String today = DateUtils.getDateFormattedd(new Date(), "yyyy-MM-dd");
        model.put("today", today);
        return new ModelAndView("audit/list", model);
    }

    @PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_REPORT')")
    @RequestMapping(value = "/audit/view.html", method = RequestMethod.GET)
    public ModelAndView editGet(@RequestParam(value = "auditId") String id, AuditForm form, Map<String, Object> model) {
        // Looks up the single entry named by the required auditId parameter and shows it with
        // action "view".
        AuditTrail audit = auditService.findById(id);
        model.put("action", "view");
        model.put("audit", audit);
        return new ModelAndView("audit/audit", model);
    }
}
