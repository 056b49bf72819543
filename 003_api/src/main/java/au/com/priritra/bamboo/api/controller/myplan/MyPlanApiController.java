/*
 * Lists plans for a caller. Spring binds the email as a required request parameter, while deviceId
 * is read from the current request obtained through RequestContextHolder. The person found by
 * email is authenticated with that device before the plan service is queried by email.
 */
package au.com.priritra.bamboo.api.controller.myplan;

import au.com.priritra.bamboo.api.controller.BaseApiController;
import au.com.priritra.bamboo.business.AuthService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.PlanService;
import au.com.priritra.bamboo.model.api.pub.ApiPlans;
import au.com.priritra.bamboo.model.jcr.Person;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Controller
public class MyPlanApiController extends BaseApiController {
	@Autowired
	private PlanService planService;
	
	@Autowired
	private PersonService personService;
	
	@Autowired
	private AuthService authService;
	
	/**
	 * List plans for a given email.
	 * 
	 * GET /plan/list
	 * 
	 * @param email
	 */
	@RequestMapping(value="/plan/list", method = RequestMethod.GET)
	public @ResponseBody ApiPlans list(@RequestParam(value = "email") String email) {
		// The method has no request argument, so it takes the servlet request from the
		// thread-bound request attributes in order to read deviceId.
		HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
		Person person = personService.findByEmail(StringUtils.trimToEmpty(email));
		
		String deviceId = StringUtils.trimToEmpty(request.getParameter("deviceId"));
		authService.authenticatePersonForPublicApi(person, deviceId);
		
		// The plan lookup takes the trimmed email string rather than the person found above.
		ApiPlans plans = planService.findMyPlans(StringUtils.trimToEmpty(email));
		
		return plans;
	}
}
