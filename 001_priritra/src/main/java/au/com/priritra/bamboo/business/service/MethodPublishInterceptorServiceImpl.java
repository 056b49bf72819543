/*
 * Marks the logged-in user and the global configuration as having unpublished changes whenever a
 * save, copy, rename or delete method runs in the logic layer. Delete methods are advised before
 * they execute. Save, copy and rename methods are advised only after a normal return, and only
 * outside the configuration, BES, reference data, console group, licence and role template logic
 * classes. Both advice methods share one path. It stops early when no user is logged in, when the
 * user already carries the flag, or when any argument belongs to a template plan, which it finds
 * by walking up through the category, scenario and plan logic beans.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.PublishInterceptorService;
import au.com.priritra.bamboo.business.service.logic.ActivityCategoryLogic;
import au.com.priritra.bamboo.business.service.logic.ConfigurationLogic;
import au.com.priritra.bamboo.business.service.logic.PlanLogic;
import au.com.priritra.bamboo.business.service.logic.ScenarioLogic;
import au.com.priritra.bamboo.model.AuthenticatedUserDetails;
import au.com.priritra.bamboo.model.jcr.Activity;
import au.com.priritra.bamboo.model.jcr.ActivityCategory;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.jcr.Relocation;
import au.com.priritra.bamboo.model.jcr.Role;
import au.com.priritra.bamboo.model.jcr.RolePosition;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.jcr.Team;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Sets the unpublished changes flag when content is saved, copied, renamed or deleted.
 */
@Aspect
@Service("publishInterceptor")
public class MethodPublishInterceptorServiceImpl implements
		PublishInterceptorService {

	private static final Log LOG = LogFactory
			.getLog(MethodPublishInterceptorServiceImpl.class);

	@Autowired
	private ConfigurationLogic configurationLogic;
	@Autowired
	private PlanLogic planLogic;
	@Autowired
	private ScenarioLogic scenarioLogic;
	@Autowired
	private ActivityCategoryLogic activityCategoryLogic;

	/**
	 * Prefix patterns: `logic.*` matches only types directly in the logic package, not
	 * subpackages, and any method whose name starts with the prefix is caught (for example
	 * saveAndCommit matches save*).
	 */
	@Pointcut("execution(* au.com.priritra.bamboo.business.service.logic.*.save*(..))")
	public void anySaveMethod() {
	}

	@Pointcut("execution(* au.com.priritra.bamboo.business.service.logic.*.delete*(..))")
	public void anyDeleteMethod() {
	}

	@Pointcut("execution(* au.com.priritra.bamboo.business.service.logic.*.copy*(..))")
	public void anyCopyMethod() {
	}

	@Pointcut("execution(* au.com.priritra.bamboo.business.service.logic.*.rename*(..))")
	public void anyRenameMethod() {
	}
	
	/**
	 * The class-level pointcuts below are used only as exclusions for the after-returning advice;
	 * they do not narrow the delete advice, so delete methods in these classes are still advised.
	 */
	@Pointcut("execution(* au.com.priritra.bamboo.business.service.logic.ConfigurationLogic.*(..))")
	public void configurationMethod() {
	}

	@Pointcut("execution(* au.com.priritra.bamboo.business.service.logic.BesLogic.*(..))")
	public void besMethod() {
	}

	@Pointcut("execution(* au.com.priritra.bamboo.business.service.logic.ReferenceDataLogic.*(..))")
	public void referenceDataMethod() {
	}

	@Pointcut("execution(* au.com.priritra.bamboo.business.service.logic.ConsoleGroupLogic.*(..))")
	public void consoleGroupMethod() {
	}

	@Pointcut("execution(* au.com.priritra.bamboo.business.service.logic.LicenseLogic.*(..))")
	public void licenseMethod() {
	}

	@Pointcut("execution(* au.com.priritra.bamboo.business.service.logic.RoleTemplateLogic.*(..))")
	public void roleTemplateMethod() {
	}

	/**
	 * Runs before the delete, so the findById lookups in the template check can still resolve the
	 * object being deleted. The direct call does not go back through the proxy, so the advice is
	 * not applied twice.
	 */
	@Before("anyDeleteMethod()")
	public void setPublishFlagForDelete(JoinPoint jp) throws Throwable {
		setPublishFlag(jp);
	}

	/**
	 * Excluding ConfigurationLogic means the configurationLogic.save call made below is not itself
	 * advised.
	 */
	@AfterReturning("(anySaveMethod() or anyCopyMethod() or anyRenameMethod()) and "
				+ "not anyDeleteMethod() and "
            + "not configurationMethod() and "
            + "not besMethod() and "
            + "not referenceDataMethod() and "
            + "not consoleGroupMethod() and "
            + "not licenseMethod() and "
            + "not roleTemplateMethod()")
	public void setPublishFlag(JoinPoint jp) throws Throwable {
		LOG.debug("Called: " + jp.toShortString());
		AuthenticatedUserDetails user = Constants.getLoggedInUser();

		if (user == null) {
			return;
		}

		// The user flag acts as a per-user short cut. Once it is set, later calls skip both the
		// argument lookups and the configuration read.
		if (user.isUnpublishedChanges()) {
			return;
		}

		Object[] args = jp.getArgs();
		if (args != null) {
			// The first argument that resolves to a template plan ends the advice with no flag
			// set. Arguments of other types are ignored.
			for (Object arg : args) {
				if (arg instanceof Plan && isPlanFromTemplate(((Plan) arg).getId())) {
					return;
				}
				if (arg instanceof Scenario && isScenarioFromTemplate(((Scenario) arg).getId())) {
					return;
				}
				if (arg instanceof ActivityCategory && isScenarioFromTemplate(((ActivityCategory) arg).getScenarioId())) {
					return;
				}
				if (arg instanceof Activity && isActivityCategoryFromTemplate(((Activity) arg).getActivityCategoryId())) {
					return;
				}
				if (arg instanceof Role && isScenarioFromTemplate(((Role) arg).getScenarioId())) {
					return;
				}
				if (arg instanceof RolePosition && isScenarioFromTemplate(((RolePosition) arg).getScenarioId())) {
					return;
				}
				if (arg instanceof Team && isScenarioFromTemplate(((Team) arg).getScenarioId())) {
					return;
				}
				if (arg instanceof Relocation && isScenarioFromTemplate(((Relocation) arg).getScenarioId())) {
					return;
				}
			}
		}

		// The user flag is set before the configuration is read, so a failure while loading or
		// saving the configuration still leaves the user flagged.
		user.setUnpublishedChanges(true);
		
		Configuration configuration = configurationLogic.findGlobalConfiguration();
		// Saves only on the false-to-true transition, which avoids a repository write on every
		// advised call by a new user.
		if (!configuration.isUnpublishedChanges()) {
			configuration.setUnpublishedChanges(true);
			configurationLogic.save(configuration);
		}
		
		LOG.debug("Unpublished changes flag set to true");
	}

	/**
	 * A plan that cannot be found counts as not a template, so saving it sets the flag.
	 */
	private boolean isPlanFromTemplate(final String planId) {
		Plan plan = planLogic.findById(planId);
		return plan != null && plan.isTemplate();
	}

	/**
	 * Resolves scenario to plan. For example, a Team whose scenario S belongs to plan P with
	 * isTemplate true returns true, so saving that team leaves the flags unchanged.
	 */
	private boolean isScenarioFromTemplate(final String scenarioId) {
		Scenario scenario = scenarioLogic.findById(scenarioId);
		return isPlanFromTemplate(scenario.getPlanId());
	}

	/**
	 * Adds one more level for activities: activity category, then scenario, then plan.
	 */
	private boolean isActivityCategoryFromTemplate(final String activityCategoryId) {
		ActivityCategory activityCategory = activityCategoryLogic.findById(activityCategoryId);
		return isScenarioFromTemplate(activityCategory.getScenarioId());
	}
}
