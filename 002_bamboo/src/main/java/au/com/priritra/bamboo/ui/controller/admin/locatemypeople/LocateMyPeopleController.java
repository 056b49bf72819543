package au.com.priritra.bamboo.ui.controller.admin.locatemypeople;

import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.business.DataGroupService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.PersonLocation;
import au.com.priritra.bamboo.model.searchcriteria.DataGroupAndFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.common.editor.DataGroupCollectionEditor;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Controller for locating people.
 * 
 */
@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE') and hasRole('ROLE_HAS_MODULE_LOCATE_MY_TEAM')")
public class LocateMyPeopleController {

	@Autowired
	private PersonService personService;

	@Autowired
	private DataGroupService dataGroupService;

	@Autowired
	private ConfigurationService configurationService;
	
	/**
	 * Setup a default locate my people form
	 * 
	 * @return a new form with empty search criteria
	 */
	@ModelAttribute("locateMyPeopleForm")
	public LocateMyPeopleForm setupForm() {
		LocateMyPeopleForm form = new LocateMyPeopleForm();
		form.setSearchCriteria(new DataGroupAndFieldSearchCriteria());
		return form;
	}

	/**
	 * Register a custom editor so {@link DataGroupAndFieldSearchCriteria#dataGroups} can be converted to a collection of {@link DataGroup}s.
	 * 
	 * @param binder
	 */
	@InitBinder
	public void initBinder(WebDataBinder binder, HttpServletRequest request) {
		binder.registerCustomEditor(List.class, "searchCriteria.dataGroups", new DataGroupCollectionEditor(
				List.class, RequestContextUtils.getWebApplicationContext(request)));
	}
	
	/**
	 * Returns the best location we can find for a given longitude and latitude.
	 * 
	 * @param form
	 * @param model
	 * @return the json representation of the location
	 */
	@PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_LOCATE_MY_PEOPLE')")
	@RequestMapping(value = "/locate-my-people/api/reverse-geocode.*", method = RequestMethod.POST)
	public @ResponseBody Map<String, String> reverseGeocodeApi(LocateMyPeopleForm form, Map<String, Object> model) {
		return personService.reverseGeocode(form.getLongitude(), form.getLatitude());
	}

	/**
	 * Return a collection of {@link PersonLocation}s within the data groups
	 * visible to the logged in user. This is a <b>GET</b> request.
	 * 
	 * @param form
	 * @param model
	 * @return the json representation of a collection of {@link PersonLocation}s
	 */
	@PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_LOCATE_MY_PEOPLE')")
	@RequestMapping(value = "/locate-my-people/api/list.*", method = RequestMethod.GET)
	public @ResponseBody List<PersonLocation> listApiGet(LocateMyPeopleForm form,
			Map<String, Object> model) {
		List<DataGroup> groups = null;
		if (Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")) {
			groups = dataGroupService.findAll();
		} else {
			groups = personService
					.findDataGroups(Constants.getLoggedInUser().getUserId());
		}
		form.getSearchCriteria().setDataGroups(groups);
		return personService.findPersonLocations(form.getSearchCriteria());
	}
	
	/**
	 * Return a collection of {@link PersonLocation}s based on the criteria in
	 * the form. This is a <b>POST</b> request.
	 * 
	 * @param form
	 * @param model
	 * @return the json representation of a collection of {@link PersonLocation}s
	 */
	@PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_LOCATE_MY_PEOPLE')")
	@RequestMapping(value = "/locate-my-people/api/list.*", method = RequestMethod.POST)
	public @ResponseBody List<PersonLocation> listApiPost(LocateMyPeopleForm form,
			Map<String, Object> model) {
		return personService.findPersonLocations(form.getSearchCriteria());
	}
	
	/**
	 * Show all the people currently selected with the ability to get their location.
	 * 
	 * @param form
	 * @param model
	 * @return the url to the jsp (derived from the string returned from this
	 *         method)
	 */
	@PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_LOCATE_MY_PEOPLE')")
	@RequestMapping(value = "/locate-my-people/locate.html", method = RequestMethod.GET)
	public ModelAndView locateGet(LocateMyPeopleForm form,
			Map<String, Object> model, HttpServletRequest request) {
		SecurityContextHolder.getContext()
				.getAuthentication().getAuthorities();
		populateModel(model, request, form);

		model.put("enablePushMessaging", configurationService.findGlobalConfiguration().isEnablePushMessaging());
		return new ModelAndView("locatemypeople/locate", model);
	}
	
	/**
	 * Request a set of {@link PersonLocation}s from devices.
	 * 
	 * @param form
	 * @param model
	 * @return "success"
	 */
	@PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_LOCATE_MY_PEOPLE')")
	@RequestMapping(value = "/locate-my-people/request-location.*", method = RequestMethod.POST)
	public @ResponseBody String requestLocationApi(LocateMyPeopleForm form, Map<String, Object> model) {
		personService.requestLocation(form.getSearchCriteria(), false);
		return "success";
	}
	
	/**
	 * Request a set of {@link PersonLocation}s from devices - this is an emergency request.
	 * 
	 * @param form
	 * @param model
	 * @return "success"
	 */
	@PreAuthorize("hasAnyRole('ROLE_SYSTEM_ADMIN', 'ROLE_LOCATE_MY_PEOPLE')")
	@RequestMapping(value = "/locate-my-people/emergency-request-location.*", method = RequestMethod.POST)
	public @ResponseBody String emergencyRequestLocationApi(LocateMyPeopleForm form, Map<String, Object> model) {
		personService.requestLocation(form.getSearchCriteria(), true);
		return "success";
	}

	/**
	 * Populate the model with the set of {@link DataGroup}s visible to the
	 * logged in user, sorted by name.
	 * 
	 * @param model
	 * @param request
	 * @param form
	 */
	private void populateModel(Map<String, Object> model,
			HttpServletRequest request, LocateMyPeopleForm form) {
		// get all the data groups to show on the page
		if (Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN") ) {
			model.put("dataGroupList", DataGroup.sortByName(dataGroupService.findAll()));
		} else {
			String personId = Constants.getLoggedInUser().getUserId();
			model.put("dataGroupList", DataGroup.sortByName(personService.findDataGroups(personId)));
		}
		
	}

}
