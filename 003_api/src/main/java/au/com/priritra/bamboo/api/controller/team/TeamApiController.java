/*
 * Serves GET /team/list. It reads email and scenarioId, validates scenarioId with the same e13/e14
 * checks the relocation endpoint uses, and then returns teamService.findTeams for the pair. A
 * failed validation short-circuits, so the response body is either that Errors object or the team
 * result.
 */
package au.com.priritra.bamboo.api.controller.team;

import au.com.priritra.bamboo.api.controller.BaseApiController;
import au.com.priritra.bamboo.business.ScenarioService;
import au.com.priritra.bamboo.business.TeamService;
import au.com.priritra.bamboo.model.api.admin.Errors;
import au.com.priritra.bamboo.model.jcr.Scenario;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.support.RequestContext;

@Controller
public class TeamApiController extends BaseApiController
{
   @Autowired
   private TeamService teamService;
   
   @Autowired
   private ScenarioService scenarioService;

   @RequestMapping(value="/team/list", method=RequestMethod.GET)
   @ResponseBody
   public Object list(HttpServletRequest request)
   {
      // trimToEmpty maps an absent or whitespace-only parameter to "", never null. Email is
      // forwarded without validation.
      String email = StringUtils.trimToEmpty(request.getParameter("email"));
      String scenarioId = StringUtils.trimToEmpty(request.getParameter("scenarioId"));
      Errors errors = validate(scenarioId, request);
      if (errors != null)
      {
         return errors;
      }
      return teamService.findTeams(email, scenarioId);
   }

   /**
    * Null means scenarioId is non-blank and findById returned a scenario. Any other outcome stops
    * at the first failing check and returns its single error.
    */
   private Errors validate(String scenarioId, HttpServletRequest request)
   {
      Errors errors = null;
      RequestContext requestContext = new RequestContext(request);
      if (StringUtils.isEmpty(scenarioId))
      {
         String errorString = getError(
               requestContext.getMessage("api.errors.e13.code"),
               requestContext.getMessage("api.errors.e13.message"));
         errors = getErrors(errorString);
         return errors;
      }
      
      // This runs only after the blank check, so the lookup always gets a non-empty id.
      Scenario scenario = scenarioService.findById(scenarioId);
      if (scenario == null)
      {
         String errorString = getError(
               requestContext.getMessage("api.errors.e14.code"),
               requestContext.getMessage("api.errors.e14.message"));
         errors = getErrors(errorString);
         return errors;
      }
      
      return errors;
   }

}
