/*
 * Serves the admin pages and JSON endpoints for activities: listing, creating, editing, copying,
 * renaming and deleting them. Each request binds into an ActivityForm built by setupForm, with
 * scenario and category values converted by the editors registered in initBinder. Page handlers
 * validate with validateActivity, save only when no errors were recorded, and always finish with
 * populateModel, which loads the scenario's plan and the screen choices for the view. API handlers
 * return either the bound activity or a ResponseEntity holding a list of ApiError messages, which
 * is why they are declared to return Object.
 */
package au.com.priritra.bamboo.ui.controller.admin.activity;

import au.com.priritra.bamboo.business.ActivityService;
import au.com.priritra.bamboo.business.EmergencyContactService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.PlanService;
import au.com.priritra.bamboo.business.ProcedureService;
import au.com.priritra.bamboo.business.ReferenceDataService;
import au.com.priritra.bamboo.business.ThirdPartyContactService;
import au.com.priritra.bamboo.model.api.admin.Activities;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.jcr.Activity;
import au.com.priritra.bamboo.model.jcr.ActivityCategory;
import au.com.priritra.bamboo.model.jcr.Contact;
import au.com.priritra.bamboo.model.jcr.EmergencyContact;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.jcr.Procedure;
import au.com.priritra.bamboo.model.jcr.ReferenceData;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.jcr.Screen;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.common.BambooValidationUtils;
import au.com.priritra.bamboo.ui.controller.common.editor.ActivityCategoryEditor;
import au.com.priritra.bamboo.ui.controller.common.editor.ScenarioEditor;
import au.com.priritra.bamboo.utils.EclipseStringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.validation.Errors;
import org.springframework.validation.ObjectError;
import org.springframework.validation.ValidationUtils;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.RequestContext;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Class-level role rule; each handler below also carries its own method-level rule.
 */
@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE')")
public class ActivityController {
	
	@Autowired
	private ActivityService activityService;
	
	@Autowired
	private ReferenceDataService referenceDataService;
	
	@Autowired 
	private PlanService planService;
	
	@Autowired
	private ThirdPartyContactService thirdPartyContactService;
	
	@Autowired 
	private PersonService personService;

	@Autowired 
	private EmergencyContactService emergencyContactService;

	@Autowired 
	private ProcedureService procedureService;

	/**
	 * Used by the API handlers through a MessageSourceAccessor, since they build error text
	 * themselves instead of handing errors to a view.
	 */
	@Autowired
	private MessageSource messageSource;
	
	/**
	 * Runs before each handler, and its result is the object that request parameters bind into,
	 * because every handler's ActivityForm parameter resolves to the default attribute name
	 * activityForm. Creating the Activity and its Screen up front lets nested parameters such as
	 * activity.screen.code bind without hitting a null path.
	 */
	@ModelAttribute("activityForm")
	public ActivityForm setupForm(){
		ActivityForm form = new ActivityForm();
		form.setActivity(new Activity());
		form.getActivity().setScreen(new Screen());
		form.setSearchCriteria(new SingleDependentFieldSearchCriteria());
		return form;
	}
	
	/**
	 * Registers the editors per request, each built from the request's web application context, so
	 * that submitted values for the scenario and activityCategory properties become Scenario and
	 * ActivityCategory objects.
	 */
	@InitBinder
	public void initBinder(WebDataBinder binder, HttpServletRequest request) {
		
		// The editor is tied to the property path scenario only, so other Scenario-typed paths
		// keep default binding.
		binder.registerCustomEditor(Scenario.class, "scenario", 
				new ScenarioEditor(RequestContextUtils.getWebApplicationContext(request)));
		
		binder.registerCustomEditor(ActivityCategory.class, "activityCategory", 
				new ActivityCategoryEditor(RequestContextUtils.getWebApplicationContext(request)));
	}
	
	@PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/activity/list.html", method = RequestMethod.GET)
	public ModelAndView list(ActivityForm form, Map<String, Object> model, HttpServletRequest request) {
		populateModel(model, request, form);
		return new ModelAndView("activity/list", model);
	}
	
	@PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")
	@RequestMapping(value = "/activity/api/list.*", method=RequestMethod.GET)
	@ResponseBody
	public Activities listApi(ActivityForm form, Map<String, Object> model) {
		// The criteria object comes from setupForm and is filled from request parameters before
		// this call, so the search sees whatever filter fields the client sent.
		return activityService.findActivities(form.getSearchCriteria());
	}
	
	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")	
	@RequestMapping(value = "/activity/api/delete.*", method = RequestMethod.POST)
	@ResponseBody
	public Object deleteActivityApi(ActivityForm form, Errors errors, HttpServletRequest request) {
		// Deletion is refused while the activity still has weak references; nothing is deleted in
		// that branch and the client gets a single resolved errors.e5 message.
		if(activityService.hasWeakReferences(form.getActivity().getId())) {
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			ApiError apiError = new ApiError();
			apiError.setErrorMessage(msa.getMessage("errors.e5"));
			errList.add(apiError);
			// The error list is sent with status 404, so callers tell failure from success by the
			// status and the body shape: a list of ApiError versus the activity.
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
			return responseEntity;
		}
		// On success the same bound activity is echoed back as the response body.
		activityService.delete(form.getActivity());
		return form.getActivity();
	}
	
	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")	
	@RequestMapping(value = "/activity/api/copy.*", method = RequestMethod.POST)
	@ResponseBody
	public Object copyActivityApi(ActivityForm form, Errors errors, HttpServletRequest request) {
		// Copy checks only the name and invalid characters; the screen-specific rules in
		// validateActivity are not applied here.
		validateActivityName(form, errors, request);
		
		if(errors.hasErrors()) {
			
			//return the validation errors as a list of ApiError
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			
			// Each error is turned into text from its code and arguments; the arguments are labels
			// already resolved in validateActivityName, so they are inserted as they stand.
			for(ObjectError oe : errors.getAllErrors()) {
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
				errList.add(apiError);
			}
	        
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
			
			return responseEntity;
		}
		
		// fromActivityId names the existing activity to copy from, and the bound activity carries
		// the values for the copy, such as its new name.
		activityService.copy(form.getFromActivityId(), form.getActivity() );		
		
		return form.getActivity();
	}
	
	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")	
	@RequestMapping(value = "/activity/api/rename.*", method = RequestMethod.POST)
	@ResponseBody
	public Object renameActivityApi(ActivityForm form, Errors errors, HttpServletRequest request) {
		
        // Rename uses the same name-only validation and the same error-list response as copy.
        validateActivityName(form, errors, request);
        
        if(errors.hasErrors()) {
			
			//return the validation errors as a list of ApiError
			MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
			List<ApiError> errList = new ArrayList<ApiError>();
			
			for(ObjectError oe : errors.getAllErrors()) {
				ApiError apiError = new ApiError();
				apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
				errList.add(apiError);
			}
	        
			ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
			
			return responseEntity;
		}
		
		// Applies the bound activity's values to the activity identified by fromActivityId.
		activityService.rename(form.getFromActivityId(), form.getActivity());		
		
		return form.getActivity();		

	}
	
	/**
	 * Adds errors to the binding result for the activity page forms, choosing its rules by screen
	 * code. Name and screen code are always required; each screen code may then require a content
	 * or reference field and, for some, check that the referenced record's data groups fit the
	 * scenario's plan. An unknown or blank screen code adds no further rules.
	 */
	private void validateActivity (ActivityForm form, Errors errors, HttpServletRequest request) {
		
		RequestContext requestContext = new RequestContext(request);
		
		// Shared invalid-character check, given the screen content field path in addition to the
		// errors and request.
		BambooValidationUtils.rejectIfInvalidChars(errors, request, "activity.screen.content");
		
		// The argument array holds the translated field label, so the message for errors.e3 can
		// name the field.
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "activity.name", "errors.e3",  new String[]{requestContext.getMessage("admin.activity.name")}, "no message");
		
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "activity.screen.code","errors.e3",new String[]{requestContext.getMessage("admin.screen.screen")}, "no message" );
		
		// Read after the emptiness check, so a blank code just falls through every branch below.
		String screenCode = form.getActivity().getScreen().getCode(); 
	
		if ("WYSIWYG".equals(screenCode)) {
			
			// The maximum length is read from the message resources and parsed as an integer, so
			// that entry must be a plain number.
			Integer max = new Integer(requestContext.getMessage("wysiwyg.max.length"));
			
			ValidationUtils.rejectIfEmptyOrWhitespace(errors, "activity.screen.content","errors.e3",new String[]{requestContext.getMessage("admin.screen.content")}, "no message" );
			// StringUtils.length returns 0 for null, so missing content gives length 0 here and
			// the emptiness rule above reports it. With a maximum of 4000, content of 4001
			// characters adds errors.e20 against the content field.
			int len = StringUtils.length(form.getActivity().getScreen().getContent());
			
			if (len > max) {
				errors.rejectValue("activity.screen.content","errors.e20",new String[]{requestContext.getMessage("admin.screen.content")}, "no message" );
			} 			
		} else if( "CONTACT_A_THIRD_PARTY".equals(screenCode)) {

			ValidationUtils.rejectIfEmptyOrWhitespace(errors, "activity.screen.referToId","errors.e1", new String[]{requestContext.getMessage("admin.screen.thirdParty")}, "no message" );
			
			// The lookup runs only when an id was given; an empty id already has its field error
			// from the line above.
			if(StringUtils.isNotEmpty(form.getActivity().getScreen().getReferToId()))  {
				Contact thirdParty = thirdPartyContactService.findById( form.getActivity().getScreen().getReferToId() );
				if (thirdParty != null) {
						//then check the data group
						String planId =	form.getScenario().getPlanId();
						Plan plan = planService.findById(planId);
						if (plan != null) {
							String planDataGroupIds = plan.getDataGroupIds();
							String thirdPartyDataGroupIds = thirdParty.getDataGroupIds();	
							// Permission is granted when stringListContains finds the plan's data
							// group ids cover the third party's ids; the check is skipped if the
							// third party is not found.
							boolean hasPermission = EclipseStringUtils.stringListContains(planDataGroupIds,thirdPartyDataGroupIds);
							if (!hasPermission) {
								// Recorded as a global error with errors.e36, not against a field,
								// with the translated third party label as its argument.
								errors.reject("errors.e36",  new String[]{requestContext.getMessage("admin.screen.thirdParty")}, "" );
							}
						}
					 }
			}
		} else if( "CONTACT_AN_EXTERNAL_KEY_CONTACT".equals(screenCode)) {

			// External key contacts are only required to be chosen; no lookup or data group check
			// follows.
			ValidationUtils.rejectIfEmptyOrWhitespace(errors, "activity.screen.referToId","errors.e21",new String[]{requestContext.getMessage("admin.screen.selectExternalKeyContact")}, "no message" );
			
		} else if( "CONTACT_AN_INTERNAL_KEY_CONTACT".equals(screenCode)) {

			ValidationUtils.rejectIfEmptyOrWhitespace(errors, "activity.screen.referToId","errors.e21",new String[]{requestContext.getMessage("admin.screen.selectInternalKeyContact")}, "no message" );
			
			if(StringUtils.isNotEmpty(form.getActivity().getScreen().getReferToId()))  {
				// Same lookup and data group check as for third parties, but the record is a
				// Person and the error label names an internal key contact.
				Person person = personService.findById( form.getActivity().getScreen().getReferToId() );
				if (person != null) {
						//then check the data group
						String planId =	form.getScenario().getPlanId();
						Plan plan = planService.findById(planId);
						if (plan != null) {
							String planDataGroupIds = plan.getDataGroupIds();
							String personDataGroupIds = person.getDataGroupIds();	
							boolean hasPermission = EclipseStringUtils.stringListContains(planDataGroupIds,personDataGroupIds);
							if (!hasPermission) {
								errors.reject("errors.e36",  new String[]{requestContext.getMessage("admin.screen.internalKeyContact")}, "" );
							}
						}
					 }
			}
			
		} else if( "CONTACT_A_SPECIFIC_TEAM".equals(screenCode)) {

			ValidationUtils.rejectIfEmptyOrWhitespace(errors, "activity.screen.referToId","errors.e1", new String[]{requestContext.getMessage("admin.screen.team")}, "no message" );
			
		} else if( "CONTACT_A_SPECIFIC_TEAM_MEMBER".equals(screenCode)) {

			// Team members are looked up through the person service too, with the team member
			// label in any errors.
			ValidationUtils.rejectIfEmptyOrWhitespace(errors, "activity.screen.referToId","errors.e1", new String[]{requestContext.getMessage("admin.screen.teamMember")}, "no message" );
			
			if(StringUtils.isNotEmpty(form.getActivity().getScreen().getReferToId()))  {
				Person person = personService.findById( form.getActivity().getScreen().getReferToId() );
				if (person != null) {
						//then check the data group
						String planId =	form.getScenario().getPlanId();
						Plan plan = planService.findById(planId);
						if (plan != null) {
							String planDataGroupIds = plan.getDataGroupIds();
							String personDataGroupIds = person.getDataGroupIds();	
							boolean hasPermission = EclipseStringUtils.stringListContains(planDataGroupIds,personDataGroupIds);
							if (!hasPermission) {
								errors.reject("errors.e36",  new String[]{requestContext.getMessage("admin.screen.teamMember")}, "" );
							}
						}						
					 }
			}
			
		} else if( "RELOCATION_SITE_MAP".equals(screenCode)) {

			// Relocation sites, like teams and external key contacts, need only a chosen
			// reference.
			ValidationUtils.rejectIfEmptyOrWhitespace(errors, "activity.screen.referToId","errors.e1", new String[]{requestContext.getMessage("admin.screen.relocationSite")}, "no message" );
			
		} else if( "CODE_CONTACT_A_SPECIFIC_EMERGENCY_CONTACT".equals(screenCode)) {

			ValidationUtils.rejectIfEmptyOrWhitespace(errors, "activity.screen.referToId","errors.e1", new String[]{requestContext.getMessage("admin.screen.emergencyContact")}, "no message" );
			
			if(StringUtils.isNotEmpty(form.getActivity().getScreen().getReferToId()))  {
				// Emergency contacts use the same data group rule, read from the EmergencyContact
				// record.
				EmergencyContact emergencyContact = emergencyContactService.findById( form.getActivity().getScreen().getReferToId() );
				if (emergencyContact != null) {
						//then check the data group
						String planId =	form.getScenario().getPlanId();
						Plan plan = planService.findById(planId);
						if (plan != null) {
							String planDataGroupIds = plan.getDataGroupIds();
							String personDataGroupIds = emergencyContact.getDataGroupIds();	
							boolean hasPermission = EclipseStringUtils.stringListContains(planDataGroupIds,personDataGroupIds);
							if (!hasPermission) {
								errors.reject("errors.e36",  new String[]{requestContext.getMessage("admin.screen.emergencyContact")}, "" );
							}
						}						
					 }
			}			
			
			
		} else if( "SPECIFIC_GENERAL_CONTENT".equals(screenCode)) {

			ValidationUtils.rejectIfEmptyOrWhitespace(errors, "activity.screen.referToId", "errors.e1", new String[]{requestContext.getMessage("admin.screen.generalContent")}, "no message");
			
			if(StringUtils.isNotEmpty(form.getActivity().getScreen().getReferToId()))  {
				// General content is stored as a Procedure and checked against the plan's data
				// groups in the same way.
				Procedure generalContent = procedureService.findById(form.getActivity().getScreen().getReferToId());
				if (generalContent != null) {
						//then check the data group
						String planId =	form.getScenario().getPlanId();
						Plan plan = planService.findById(planId);
						if (plan != null) {
							String planDataGroupIds = plan.getDataGroupIds();
							String generalContentDataGroupIds = generalContent.getDataGroupIds();	
							boolean hasPermission = EclipseStringUtils.stringListContains(planDataGroupIds,generalContentDataGroupIds);
							if (!hasPermission) {
								errors.reject("errors.e36",  new String[]{requestContext.getMessage("admin.screen.generalContent")}, "" );
							}
						}						
					 }
			} 			
		} else if( "LOCATE_A_SPECIFIC_TEAM".equals(screenCode)) {

			ValidationUtils.rejectIfEmptyOrWhitespace(errors, "activity.screen.referToId","errors.e1", new String[]{requestContext.getMessage("admin.screen.team")}, "no message" );
			
		}		
		
		
	}
	
	/**
	 * Validation for copy and rename: the shared invalid-character check without a field path,
	 * then a required name.
	 */
	private void validateActivityName (ActivityForm form, Errors errors, HttpServletRequest request) {
		//copy or rename
		RequestContext requestContext = new RequestContext(request);
		BambooValidationUtils.rejectIfInvalidChars(errors, request);
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "activity.name", "errors.e3",  new String[]{requestContext.getMessage("admin.activity.name")}, "no message");
	}
	
	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")		
	@RequestMapping(value = "/activity/new.html", method = RequestMethod.GET)
	public ModelAndView createGet(ActivityForm form, Map<String, Object> model, HttpServletRequest request) {
		// Shows an empty activity page built from the form that setupForm prepared.
		populateModel(model, request, form);
		return new ModelAndView("activity/activity", model);
	}
	
	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")		
	@RequestMapping(value = "/activity/new.html", method = RequestMethod.POST)
	public ModelAndView createPost(ActivityForm form, Errors errors, HttpServletRequest request, Map<String, Object> model) {
		
		// Errors are collected first so the save below happens only for a fully valid form.
		validateActivity(form, errors, request);
		
		if (!errors.hasErrors()) {
			activityService.save(form.getActivity());
			model.put("success", true);
		}
		
		// Runs on success and on failure alike, so the page always has its plan and screen list;
		// after a failure the bound errors are shown with the submitted values.
		populateModel(model, request, form);
		return new ModelAndView("activity/activity", model);
	}
	
	@PreAuthorize("hasAnyRole('ROLE_READ', 'ROLE_WRITE', 'ROLE_DATA_GROUP_READ', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")		
	@RequestMapping(value = "/activity/edit.html", method = RequestMethod.GET)
	public ModelAndView editGet(ActivityForm form, Map<String, Object> model, HttpServletRequest request) {
		// Replaces the empty activity from setupForm with the stored one whose id was passed in
		// the request.
		Activity activity = activityService.findById(form.getActivity().getId());
		form.setActivity(activity);
		populateModel(model, request, form);
		return new ModelAndView("activity/activity", model);
	}
	
	@PreAuthorize("hasAnyRole('ROLE_WRITE', 'ROLE_DATA_GROUP_WRITE', 'ROLE_SYSTEM_ADMIN')")		
	@RequestMapping(value = "/activity/edit.html", method = RequestMethod.POST)
	public ModelAndView editPost(ActivityForm form, Errors errors, HttpServletRequest request, Map<String, Object> model) {
		
		// Edit posts follow the same validate, save and repopulate steps as create, saving the
		// bound activity.
		validateActivity(form, errors, request);
		
		if (!errors.hasErrors()) {
			activityService.save(form.getActivity());
			model.put("success", true);
		}
		
		populateModel(model, request, form);
		return new ModelAndView("activity/activity", model);
	}
	
	/**
	 * Puts the scenario's plan, its data groups and the screens offered for the plan into the
	 * model. The form's scenario must carry the id of an existing plan, since the plan's methods
	 * are called without a null check.
	 */
	private void populateModel(Map<String, Object> model, HttpServletRequest request, ActivityForm form) {

		Plan plan = planService.findById(form.getScenario().getPlanId());
		model.put("plan", plan);
		
		model.put("selectedDataGroups", plan.getDataGroups());
		
		// Template plans get their own screen list from the reference data service; other plans
		// get the general list with one screen removed.
		if (plan.isTemplate()) {
			model.put("screenList", referenceDataService.findPlanTemplateActivityScreens());
		} else {			
			List<ReferenceData> screenList = referenceDataService.findScreens();			
	
			//non-template plans do not offer the MY_ACTIVITIES screen
			List<ReferenceData> filteredScreenList = new ArrayList<ReferenceData>();
			for(ReferenceData refData : screenList) {
				if(!"MY_ACTIVITIES".equals(refData.getCode())) {
					filteredScreenList.add(refData);
				}
			}
			model.put("screenList", filteredScreenList);
		}
		
	}

}
