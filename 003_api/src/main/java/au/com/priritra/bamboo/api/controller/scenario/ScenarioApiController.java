/*
 * Serves GET /scenario/list. It reads the email and planId query parameters, requires planId to
 * match a stored plan, and then returns the scenarios findMyScenarios finds for that email and
 * plan. A failed check returns an Errors object in place of the list, so callers must handle
 * either shape in the response body.
 */
package au.com.priritra.bamboo.api.controller.scenario;

import au.com.priritra.bamboo.api.controller.BaseApiController;
import au.com.priritra.bamboo.business.PlanService;
import au.com.priritra.bamboo.business.ScenarioService;
import au.com.priritra.bamboo.model.api.admin.Errors;
import au.com.priritra.bamboo.model.jcr.Plan;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.support.RequestContext;

@Controller
public class ScenarioApiController extends BaseApiController
{
   @Autowired
   private ScenarioService scenarioService;
   
   @Autowired
   private PlanService planService;

   @RequestMapping(value="/scenario/list", method=RequestMethod.GET)
   @ResponseBody
   public Object list(HttpServletRequest request)
   {
      // A missing parameter becomes "" rather than null. Only planId is validated; email goes to
      // the service unchecked.
      String email = StringUtils.trimToEmpty(request.getParameter("email"));
      String planId = StringUtils.trimToEmpty(request.getParameter("planId"));
      Errors errors = validate(planId, request);
      if (errors != null)
      {
         return errors;
      }
      return scenarioService.findMyScenarios(email, planId);
   }

   /**
    * Returns null when the plan exists. Otherwise it returns e11 for a blank planId, or e12 when
    * findById returns null; the code and message text come from the request's message source.
    */
   private Errors validate(String planId, HttpServletRequest request)
   {
      Errors errors = null;
      RequestContext requestContext = new RequestContext(request);
      // The blank check comes first, so no empty id reaches planService.findById.
      if (StringUtils.isEmpty(planId))
      {
         String errorString = getError(
               requestContext.getMessage("api.errors.e11.code"),
               requestContext.getMessage("api.errors.e11.message"));
         errors = getErrors(errorString);
         return errors;
      }
      
      Plan plan = planService.findById(planId);
      if (plan==null)
      {
         String errorString = getError(
               requestContext.getMessage("api.errors.e12.code"),
               requestContext.getMessage("api.errors.e12.message"));
         errors = getErrors(errorString);
         return errors;
      }
      return errors;
   }

}
