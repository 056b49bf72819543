/*
 * Handles JSON posts and deletes of teams on /api/team.json. It rejects a missing token or one
 * that differs from the global configuration's. It then validates every team, recording errors via
 * addError into the inherited errors. It calls TeamService.save or delete with the whole list only
 * when errors is empty. Validation for posts resolves the referenced plan, scenario and roles
 * through their services, while deletion only requires an external id. Each normal return prints
 * buildResponse() to the response writer.
 */
package au.com.priritra.bamboo.controller.admin.api.controller.team;

import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.business.PlanService;
import au.com.priritra.bamboo.business.RoleService;
import au.com.priritra.bamboo.business.ScenarioService;
import au.com.priritra.bamboo.business.TeamService;
import au.com.priritra.bamboo.controller.admin.api.controller.ApiController;
import au.com.priritra.bamboo.model.api.inbound.RoleApi;
import au.com.priritra.bamboo.model.api.inbound.TeamApiRequest;
import au.com.priritra.bamboo.model.api.inbound.TeamApiRequest.TeamApi;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.jcr.Role;
import au.com.priritra.bamboo.model.jcr.Scenario;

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

@Controller("apiTeamController")
public class TeamController extends ApiController {

    private static final Log LOG = LogFactory.getLog(TeamController.class);
    
    @Autowired
    private TeamService teamService;
    
    @Autowired
    private ConfigurationService configurationService;
    
    @Autowired
    private ScenarioService scenarioService;
    
    @Autowired
    private PlanService planService;
    
    @Autowired
    private RoleService roleService;
    
    /**
     * Team save endpoint. Unlike the scenario endpoint, it loads the configuration only after
     * confirming that a token is present.
     */
    @RequestMapping(value = "/api/team.json", method=RequestMethod.POST)
    public void teamApi(HttpServletRequest request, HttpServletResponse response, @RequestBody TeamApiRequest requestBody) throws IOException {
        LOG.debug("Start Processing Team API Request");
        long startTime = System.nanoTime();
        
        if (requestBody != null && requestBody.getServerApiToken() != null) {
	        Configuration configuration = this.configurationService.findGlobalConfiguration();
	        
	        //validate the server token
	        if (!configuration.getServerApiToken().equals(requestBody.getServerApiToken())) {
	        	addError("apiServerToken", "Invalid Server Token");
	        	String responseStr = this.buildResponse();
		        response.getWriter().print(responseStr);
	        	return;
	        }
	        
	        // A null teams list adds no error here. The response is built from whatever errors
	        // already exist, and nothing is saved.
	        if (requestBody.getTeams() != null) {
	        	// validateTeam's boolean result is ignored. The errors collection alone decides
	        	// whether the save runs, so every team is still checked after one fails.
	        	for (TeamApi teamApi : requestBody.getTeams()) {
	        		LOG.debug("processing team: " + teamApi.getExternalId());
	        		validateTeam(teamApi);
	        	}
	        	
	        	// All-or-nothing: one recorded error from any team skips the save for every team
	        	// in the request.
	        	if (errors.isEmpty()) {
	        		LOG.debug("Save teams");
	        		teamService.save(requestBody.getTeams());
	        	}
	        }
        } else {
        	this.addError("apiServerToken", "Missing Server Token");
        	String responseStr = this.buildResponse();
	        response.getWriter().print(responseStr);
        	return;
        }
       
        long endTime = System.nanoTime();
		long duration = endTime - startTime;
		LOG.debug("Time to Process Team Import is " + (double)duration*1.0e-9 + " seconds");
        
        String responseStr = this.buildResponse();
        response.getWriter().print(responseStr);
    }
    
    /**
     * Mirrors teamApi but validates only each external id, then passes the whole list to
     * TeamService.delete in a single call.
     */
    @RequestMapping(value = "/api/team.json", method=RequestMethod.DELETE)
    public void teamDeleteApi(HttpServletRequest request, HttpServletResponse response, @RequestBody TeamApiRequest requestBody) throws IOException {
        LOG.debug("Start Processing Team delete API Request");
        long startTime = System.nanoTime();
        
        if (requestBody != null && requestBody.getServerApiToken() != null) {
	        Configuration configuration = this.configurationService.findGlobalConfiguration();
	        
	        //validate the server token
	        if (!configuration.getServerApiToken().equals(requestBody.getServerApiToken())) {
	        	addError("apiServerToken", "Invalid Server Token");
	        	String responseStr = this.buildResponse();
		        response.getWriter().print(responseStr);
	        	return;
	        }
	        
	        // As in teamApi, a null teams list records nothing and deletes nothing.
	        if (requestBody.getTeams() != null) {
	        	for (TeamApi teamApi : requestBody.getTeams()) {
	        		LOG.debug("processing team: " + teamApi.getExternalId());
	        		validateDelete(teamApi);
	        	}
	        	
	        	if (errors.isEmpty()) {
	        		LOG.debug("delete teams");
	        		teamService.delete(requestBody.getTeams());
	        	}
	        }
        } else {
        	this.addError("apiServerToken", "Missing Server Token");
        	String responseStr = this.buildResponse();
	        response.getWriter().print(responseStr);
        	return;
        }
       
        long endTime = System.nanoTime();
		long duration = endTime - startTime;
		LOG.debug("Time to Process Team Delete Import is " + (double)duration*1.0e-9 + " seconds");
        
        String responseStr = this.buildResponse();
        response.getWriter().print(responseStr);
    }
    
    /**
     * Checks one team and stops at the first failing rule, recording one error and returning
     * false, so a team with several problems reports only the earliest. The rules run in this
     * order: external id, name, plan external id, sort order, plan or scenario existence,
     * hideTeam, then roles. isEmpty treats null and "" as missing but accepts whitespace-only
     * values.
     */
    public boolean validateTeam(TeamApi teamApi) {
    	if(StringUtils.isEmpty(teamApi.getExternalId())){
    		// Keyed by an empty string because there is no external id to key the error by.
    		addError("", getMessage("api.team.e3"));
    		return false;
    	}
    	
    	if(StringUtils.isEmpty(teamApi.getName())){
    		addError(teamApi.getExternalId(), getMessage("api.team.e2"));
    		return false;
    	}
    	
    	if(StringUtils.isEmpty(teamApi.getPlanExternalId())){
    		addError(teamApi.getExternalId(), getMessage("api.team.e3"));
			return false;
    	}
    	
    	if(StringUtils.isEmpty(teamApi.getSortOrder())){
    		addError(teamApi.getExternalId(), getMessage("api.team.e4"));
			return false;
    	}
    	
    	if(StringUtils.isEmpty(teamApi.getPlanExternalId())){
    		addError(teamApi.getExternalId(), getMessage("api.team.e3"));
			return false;
    	}
    	
    	// A null scenario external id means the team attaches directly to its plan. The plan must
    	// exist and must have a scenario returned by findInternalScenario for the plan's id, with
    	// isInternal() true.
    	if (teamApi.getScenarioExternalId() == null) {
    		//team is at the plan level only
    		Plan plan = this.planService.findByExternalId(teamApi.getPlanExternalId());
    		if (plan == null) {
    			addError(teamApi.getExternalId(), getMessage("api.team.e9"));
				return false;
    		}
    		Scenario scenario = this.scenarioService.findInternalScenario(plan.getId());
    		
    		if(scenario == null || !scenario.isInternal()){
    			addError(teamApi.getExternalId(), getMessage("api.team.e5"));
				return false;
    		}
    	} else {
    		//team belongs to a scenario, which must exist
    		Scenario scen = this.scenarioService.findByExternalId(teamApi.getScenarioExternalId());
    		if(scen == null){
    			addError(teamApi.getExternalId(), getMessage("api.team.e11") + " " + teamApi.getScenarioExternalId());
    			return false;
    		}
    	}
    	
    	if(teamApi.getHideTeam() == null){
    		addError(teamApi.getExternalId(), getMessage("api.team.e7"));
			return false;
    	}
    	
    	// A null roles list records e8 but does not return, so validation continues and can return
    	// true. The recorded error still blocks the caller's save.
    	if(teamApi.getAssignToRoles() == null){
    		addError(teamApi.getExternalId(), getMessage("api.team.e8"));
    	}
    	
    	if(teamApi.getAssignToRoles() != null && !teamApi.getAssignToRoles().isEmpty()){
    		// Each role external id must resolve through RoleService, and the first unknown one
    		// ends validation. For example, with roles [r1, rX] and rX missing, the message ends
    		// in " rX." and any later roles are not checked.
    		for(RoleApi roleApi : teamApi.getAssignToRoles()){
    			Role role = this.roleService.findByExternalId(roleApi.getExternalId());
    			if(role == null){
    				addError(teamApi.getExternalId(), getMessage("api.team.e10") + " " + roleApi.getExternalId() + ".");
    				return false;
    			}
    		}
    	}
    	
    	return true;
    }
    
    /**
     * Returns a boxed Boolean that teamDeleteApi ignores. Only a null or empty external id fails,
     * and the team's existence is not checked here.
     */
    private Boolean validateDelete(TeamApi teamApi) {
        if (StringUtils.isEmpty(teamApi.getExternalId())) {
        	addError("", getMessage("api.team.e3"));
        	return false;
        }
        
        return true;
    }
}
