/*
 * Handles JSON posts and deletes of scenarios on /api/scenario.json. Each handler first checks the
 * request's server API token against the global configuration. It then runs every scenario through
 * a validator that records problems via addError. It writes to ScenarioService only when the
 * inherited errors collection is still empty after every scenario is checked, so one bad scenario
 * blocks the whole batch. Each path that returns normally ends by printing buildResponse() to the
 * response writer.
 */
package au.com.priritra.bamboo.controller.admin.api.controller.scenario;

import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.business.PlanService;
import au.com.priritra.bamboo.business.ScenarioService;
import au.com.priritra.bamboo.business.ThirdPartyContactService;
import au.com.priritra.bamboo.controller.admin.api.controller.ApiController;
import au.com.priritra.bamboo.model.api.inbound.ScenarioApi;
import au.com.priritra.bamboo.model.api.inbound.ScenarioApiRequest;
import au.com.priritra.bamboo.model.api.inbound.ThirdPartyContactApi;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Contact;
import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.utils.EclipseStringUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller("apiScenarioController")
public class ScenarioController extends ApiController {

    private static final Log LOG = LogFactory.getLog(ScenarioController.class);
    
    @Autowired
    private ScenarioService scenarioService;
    
    @Autowired
    private PlanService planService;
    
    @Autowired
    private ConfigurationService configurationService;
    
    @Autowired
    private ThirdPartyContactService thirdPartyContactService;
    
    /**
     * Saves a batch of scenarios after two token checks in order. A missing body or null token is
     * rejected with e5, then a token that differs from the configured one is rejected with e6. In
     * both cases the response is written and the method returns at once, before any scenario is
     * looked at.
     */
    @RequestMapping(value = "/api/scenario.json", method=RequestMethod.POST)
    public void scenarioApi(HttpServletRequest request, HttpServletResponse response, @RequestBody ScenarioApiRequest requestBody) throws IOException {
        LOG.debug("Start Processing Scenario API Request");
        long startTime = System.nanoTime();
        // The configuration is loaded before the body is checked, so this lookup runs even for
        // requests that are then rejected for a missing token.
        Configuration configuration = this.configurationService.findGlobalConfiguration();
        
        if (requestBody != null && requestBody.getServerApiToken() != null) {
        	
	        //validate the server token
	        if (!configuration.getServerApiToken().equals(requestBody.getServerApiToken())) {
	        	addError("apiServerToken", getMessage("api.errors.e6.message"));
	        	String responseStr = this.buildResponse();
		        response.getWriter().print(responseStr);
	        	return;
	        }
	
	        if (requestBody.getScenarios() != null) {
				// Every scenario is validated before any is saved, and errors from all of them
				// accumulate, so one response can list problems for several scenarios.
				for (ScenarioApi eachScenario : requestBody.getScenarios()) {
					LOG.debug("processing scenario: " + eachScenario.getExternalId());
					validateScenario(eachScenario);
				}
				
				//Save all scenarios
				if (errors.isEmpty()) {
					scenarioService.save(requestBody.getScenarios());
				}
			} else {
				// A body that has a token but no scenarios list is reported with an empty field
				// key, since there is no scenario id to attach the error to.
				addError("", this.getMessage("api.scenarios.e9"));
			}
        } else {
        	addError("apiServerToken", getMessage("api.errors.e5.message"));
        	String responseStr = this.buildResponse();
	        response.getWriter().print(responseStr);
        	return;
        }
       
       
        // Only requests that got past the token checks reach this timing log; the early returns
        // skip it.
        long endTime = System.nanoTime();
		long duration = endTime - startTime;
		LOG.debug("Time to Process Plan Import is " + (double)duration*1.0e-9 + " seconds");
        
        String responseStr = this.buildResponse();
        response.getWriter().print(responseStr);
    }
      
    /**
     * Deletes scenarios by external id behind the same token gate as the POST handler, but its
     * token errors use literal English texts rather than message keys.
     */
    @RequestMapping(value = "/api/scenario.json", method=RequestMethod.DELETE)
    public void scenarioDelete(HttpServletRequest request, HttpServletResponse response, @RequestBody ScenarioApiRequest requestBody) throws IOException {
        LOG.debug("Start Processing Scenario delete Request");
        long startTime = System.nanoTime();
        
        if (requestBody != null && requestBody.getServerApiToken() != null) {
	        Configuration configuration = this.configurationService.findGlobalConfiguration();
	        
	        //validate the server token
	        if (!configuration.getServerApiToken().equals(requestBody.getServerApiToken())) {
	        	this.addError("apiServerToken", "Invalid Server Token");
	        	String responseStr = this.buildResponse();
		        response.getWriter().print(responseStr);
	        	return;
	        }
	        
	        if (requestBody.getScenarios() != null) {
				for (ScenarioApi eachScenario : requestBody.getScenarios()) {
					LOG.debug("processing scenario: " + eachScenario.getExternalId());
					validateScenarioDelete(eachScenario);
				}
				
				if (errors.isEmpty()) {
					LOG.debug("Deleting Plans");
					// Second pass, run only after all scenarios validate: each scenario is looked
					// up again by external id and deleted one at a time, unlike the save, which
					// takes the whole list in one call.
					for (ScenarioApi eachScenario : requestBody.getScenarios()) {
						Scenario scenarioToDelete = this.scenarioService.findByExternalId(eachScenario.getExternalId());
						this.scenarioService.delete(scenarioToDelete);
					}
				}
			} else {
				// An absent scenarios list is reported with an empty field key.
				addError("", this.getMessage("api.scenario.e8"));
			}
        } else {
        	this.addError("apiServerToken", "Missing Server Token");
        	String responseStr = this.buildResponse();
	        response.getWriter().print(responseStr);
        	return;
        }
        
        long endTime = System.nanoTime();
		long duration = endTime - startTime;
		LOG.debug("Time to Process Third Party Contact Import is " + (double)duration*1.0e-9 + " seconds");
        
        String responseStr = this.buildResponse();
        response.getWriter().print(responseStr);
    }
    
    /**
     * Records every failing rule for one scenario instead of stopping at the first, and returns
     * nothing; the caller reads the shared errors. Errors are keyed by the scenario's external id,
     * except a blank id, which is keyed by an empty string.
     */
    private void validateScenario(ScenarioApi scenario) {
    	// The plan lookup runs before the field checks, even when the plan external id is blank.
    	// Its result drives both the missing-plan error and the third-party checks below.
    	Plan parentPlan = this.planService.findByExternalId(scenario.getPlanExternalId());
    	
    	 // !isNotBlank catches null, empty and whitespace-only values, so a name of " " is
    	 // rejected.
    	 if (!StringUtils.isNotBlank(scenario.getName())) {
         	this.addError(scenario.getExternalId(), this.getMessage("api.scenario.e1"));
         }
         
         if (!StringUtils.isNotBlank(scenario.getExternalId())) {
         	this.addError("", this.getMessage("api.scenario.e2"));
         }
         
         if (!StringUtils.isNotBlank(scenario.getPlanExternalId())) {
         	this.addError(scenario.getExternalId(), this.getMessage("api.scenario.e3"));
         }
         

         // These are reference comparisons with the Boolean constants. A null flag matches
         // neither, so it is reported, which makes each of the three hide flags effectively
         // required.
         if (scenario.getHidePlanScenarioContacts() != Boolean.TRUE &&
         	scenario.getHidePlanScenarioContacts() != Boolean.FALSE) {
         	this.addError(scenario.getExternalId(), this.getMessage("api.scenario.e5"));
         }
         
         if (scenario.getHideOtherInternalContacts() != Boolean.TRUE &&
         	scenario.getHideOtherInternalContacts() != Boolean.FALSE) {
         	this.addError(scenario.getExternalId(), this.getMessage("api.scenario.e6"));
         }
         
         if (scenario.getHideThirdPartyContacts() != Boolean.TRUE &&
         	scenario.getHideThirdPartyContacts() != Boolean.FALSE) {
         	this.addError(scenario.getExternalId(), this.getMessage("api.scenario.e7"));
         }
         
         if (parentPlan == null) {
        	 this.addError(scenario.getExternalId(), this.getMessage("api.plan.e6"));
         }
         
         // The third-party check runs only when the plan was found and the contact list is
         // non-empty; a null or empty list adds no error.
         if (parentPlan != null && scenario.getThirdPartyContacts() != null && !scenario.getThirdPartyContacts().isEmpty()) {
        	 String planDataGroupIds = parentPlan.getDataGroupIds();
        	 
        	 for (ThirdPartyContactApi eachThirdParty : scenario.getThirdPartyContacts()) {
        		 Contact thirdPartyWithRef = this.thirdPartyContactService.findByExternalId(eachThirdParty.getExternalId());
        		 if (thirdPartyWithRef != null) {
        			 String thirdPartyDataGroupIds = thirdPartyWithRef.getDataGroupIds();
        			 // The contact's data group ids are tested against the plan's with
        			 // EclipseStringUtils.stringListContains. Each contact that fails adds its own
        			 // e10 entry, so two such contacts give two errors.
        			 boolean hasPermission = EclipseStringUtils.stringListContains(planDataGroupIds, thirdPartyDataGroupIds);
        		     if (!hasPermission) {
        		         this.addError(scenario.getExternalId(), this.getMessage("api.scenario.e10"));
        		     }
        		 } else {
        			 // A referenced contact external id that matches no stored contact is
        			 // reported, and no permission check is made for it.
        			 this.addError(scenario.getExternalId(), this.getMessage("api.thirdPartyContact.e5"));
        		 }
        	 }
         }
    }
    
    /**
     * Only checks that the external id is not blank; whether the scenario exists is not checked
     * here. The delete loop later passes whatever findByExternalId returns straight to delete.
     */
    private void validateScenarioDelete(ScenarioApi scenario) {
        if (!StringUtils.isNotBlank(scenario.getExternalId())) {
        	this.addError(scenario.getExternalId(), this.getMessage("api.scenario.e3"));
        }
   }
}
