/*
 * Serves the admin page fragments that edit a screen attached to an activity, a role
 * responsibility, a role responsibility template or a home screen content item. Each handler
 * receives a ScreenForm bound from the request, looks up the stored screen by code and parent id,
 * and puts it in the model with a "field" name. It then hands off to a dispatcher that picks a
 * view by screen code and loads the list that view shows. getScreen scopes those lists by the
 * bound scenario. getHomeScreenContentScreen scopes them by the data groups of a home screen
 * category. Codes a dispatcher does not handle render a blank view.
 */
package au.com.priritra.bamboo.ui.controller.admin.screen;

import au.com.priritra.bamboo.business.EmergencyContactService;
import au.com.priritra.bamboo.business.ExternalKeyContactService;
import au.com.priritra.bamboo.business.HomeScreenCategoryService;
import au.com.priritra.bamboo.business.HomeScreenContentService;
import au.com.priritra.bamboo.business.OfficeService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.ProcedureService;
import au.com.priritra.bamboo.business.RelocationService;
import au.com.priritra.bamboo.business.ScreenService;
import au.com.priritra.bamboo.business.TeamService;
import au.com.priritra.bamboo.business.ThirdPartyContactService;
import au.com.priritra.bamboo.model.jcr.Contact;
import au.com.priritra.bamboo.model.jcr.HomeScreenCategory;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.jcr.Relocation;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.jcr.Screen;
import au.com.priritra.bamboo.model.jcr.Team;
import au.com.priritra.bamboo.ui.controller.common.editor.ScenarioEditor;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Spring Security checks this role before every handler method here runs, so the whole controller
 * needs ROLE_HAS_LICENSE.
 */
@PreAuthorize("hasRole('ROLE_HAS_LICENSE')")
@Controller
public class ScreenController {

    @Autowired
    private ScreenService screenService;

    @Autowired
    private ThirdPartyContactService thirdPartyContactService;

    @Autowired
    private ExternalKeyContactService externalKeyContactService;

    /**
     * Typed as PersonService; the internal key contact lists are built from Person records.
     */
    @Autowired
    private PersonService internalKeyContactService;

    @Autowired
    private RelocationService relocationService;

    @Autowired
    private TeamService teamService;

    @Autowired
    private EmergencyContactService emergencyContactService;

    @Autowired
    private ProcedureService procedureService;

    @Autowired
    private HomeScreenContentService homeScreenContentService;

    @Autowired
    private HomeScreenCategoryService homeScreenCategoryService;
    
    @Autowired
    private OfficeService officeService;

    /**
     * Spring calls this before each handler, so the bound form always starts with a non-null
     * Screen. Parameters such as the screen code fill that Screen, and handlers can call
     * form.getScreen().getCode() without a null check.
     */
    @ModelAttribute("screenForm")
    public ScreenForm setupForm() {
        ScreenForm form = new ScreenForm();
        form.setScreen(new Screen());
        Plan p = new Plan();
        p.getDataGroupIds();
        return form;
    }

    /**
     * The "scenario" parameter arrives as text. ScenarioEditor, built with the web application
     * context found from the request, converts it into the Scenario that the dispatchers read
     * through form.getScenario().
     */
    @InitBinder
    public void initBinder(WebDataBinder binder, HttpServletRequest request) {

        binder.registerCustomEditor(Scenario.class, "scenario", new ScenarioEditor(
                RequestContextUtils.getWebApplicationContext(request)));
    }

    /**
     * Fetches the activity screen whose code matches the request under parentId, exposes it as
     * "screen" with field "activity", then lets getScreen choose the view and its list.
     */
    @RequestMapping("/screen/get-activity-screen.html")
    public ModelAndView getActivityScreen(ScreenForm form, Map<String, Object> model) {
        String screenCode = form.getScreen().getCode();

        String parentId = form.getParentId();

        Screen screen = screenService.findActivityScreenByCode(screenCode, parentId);
        model.put("screen", screen);
        model.put("field", "activity");

        return getScreen(screenCode, form, model);
    }

    /**
     * Same flow as the activity handler, but uses the template lookup; the field name is
     * "roleResponsibility", the same as for non-template role responsibilities.
     */
    @RequestMapping("/screen/get-role-responsibility-template-screen.html")
    public ModelAndView getRoleResponsibilityTemplateScreen(ScreenForm form, Map<String, Object> model) {
        String screenCode = form.getScreen().getCode();

        String parentId = form.getParentId();

        Screen screen = screenService.findRoleResponsibilityTemplateScreenByCode(screenCode, parentId);
        model.put("screen", screen);
        model.put("field", "roleResponsibility");

        return getScreen(screenCode, form, model);
    }

    /**
     * Unlike the other handlers, this one loads the parent HomeScreenContent into the form. It
     * fetches the screen with the activity lookup and routes through the home-screen dispatcher,
     * so lists are scoped by category rather than scenario.
     */
    @RequestMapping("/screen/get-home-screen-content-screen.html")
    public ModelAndView getHomeScreenContentScreen(ScreenForm form, Map<String, Object> model) {
        String screenCode = form.getScreen().getCode();

        String parentId = form.getParentId();

        // isNotEmpty is false for both null and "", so a missing parent id skips the content
        // lookup and leaves homeScreenContent unset.
        if (StringUtils.isNotEmpty(form.getParentId())) {
            form.setHomeScreenContent(homeScreenContentService.findById(parentId));
        }

        Screen screen = screenService.findActivityScreenByCode(screenCode, parentId);
        model.put("screen", screen);
        model.put("field", "homeScreenContent");

        return getHomeScreenContentScreen(screenCode, form, model);
    }

    /**
     * Role responsibility counterpart of the activity handler; it differs only in the lookup used
     * and the "roleResponsibility" field name.
     */
    @RequestMapping("/screen/get-role-responsibility-screen.html")
    public ModelAndView getRoleResponsibilityScreen(ScreenForm form, Map<String, Object> model) {
        String screenCode = form.getScreen().getCode();

        String parentId = form.getParentId();

        Screen screen = screenService.findRoleResponsibilityScreenByCode(screenCode, parentId);
        model.put("screen", screen);
        model.put("field", "roleResponsibility");

        return getScreen(screenCode, form, model);
    }

    /**
     * Turns a screen code into a view name. The returned ModelAndView names only the view, and the
     * entries the handler put into model (screen, field and any list added here) are exposed to
     * that view through Spring's handler model.
     */
    private ModelAndView getScreen(String screenCode, ScreenForm form, Map<String, Object> model) {

        // The WYSIWYG editor view needs no lookup list.
        if ("WYSIWYG".equals(screenCode)) {
            return new ModelAndView("screen/screen_wysiwyg");
        } else if ("CONTACT_A_THIRD_PARTY".equals(screenCode)) {
            // With no bound scenario, every third-party contact is listed; otherwise only those
            // for the scenario's plan are listed. Both are sorted by name.
            model.put("thirdPartyList",
                    form.getScenario() == null ? Contact.sortByName(thirdPartyContactService.findAll())
                            : Contact.sortByName(thirdPartyContactService.findContactsByPlanId(form.getScenario()
                                    .getPlanId())));
            return new ModelAndView("screen/screen_contact_a_third_party");
        } else if ("CONTACT_AN_EXTERNAL_KEY_CONTACT".equals(screenCode)) {
            // External contacts are narrowed by the scenario's own id, not its plan id as for
            // third parties.
            model.put("externalKeyContactList",
                    form.getScenario() == null ? Contact.sortByName(externalKeyContactService.findAll())
                            : Contact.sortByName(externalKeyContactService.findContacts(form.getScenario().getId())));
            return new ModelAndView("screen/screen_contact_a_external_key_contact");
        } else if ("CONTACT_AN_INTERNAL_KEY_CONTACT".equals(screenCode)) {
            model.put("internalKeyContactList", Person.sortByName(internalKeyContactService.findAll()));
            return new ModelAndView("screen/screen_contact_a_internal_key_contact");
        } else if ("RELOCATION_SITE_MAP".equals(screenCode)) {
            // This branch and the team, team member and general content branches read the scenario
            // id directly, so they expect a scenario to have been bound.
            model.put("relocationList", Relocation.sortByName(relocationService.findAll(form.getScenario().getId())));
            return new ModelAndView("screen/screen_relocation");
        } else if ("CONTACT_A_SPECIFIC_TEAM".equals(screenCode)) {
            model.put("teamList", Team.sortByName(teamService.findAll(form.getScenario().getId())));
            return new ModelAndView("screen/screen_a_team");
        } else if ("CONTACT_A_SPECIFIC_TEAM_MEMBER".equals(screenCode)) {
            // Team members are listed in the order the service returns them; no name sort is
            // applied.
            model.put("teamMemberList", teamService.findTeamMembers(form.getScenario().getId()));
            return new ModelAndView("screen/screen_a_team_member");
        } else if ("CODE_CONTACT_A_SPECIFIC_EMERGENCY_CONTACT".equals(screenCode)) {
            // Emergency contacts ignore the scenario and are neither filtered nor sorted here.
            model.put("emergencyContactList", emergencyContactService.findAll());
            return new ModelAndView("screen/screen_an_emergency_contact");
        } else if ("LOCATE_A_SPECIFIC_TEAM".equals(screenCode)) {
            model.put("teamList", Team.sortByName(teamService.findAll(form.getScenario().getId())));
            return new ModelAndView("screen/screen_a_team");
        } else if ("SPECIFIC_GENERAL_CONTENT".equals(screenCode)) {
            // General content is the set of procedures belonging to the scenario's plan.
            model.put("generalContentList", procedureService.findProceduresByPlanId(form.getScenario().getPlanId()));
            return new ModelAndView("screen/screen_a_general_content");
        } else {
            // Any other code reaches this view. A null code also lands here, because each literal
            // is the receiver of equals.
            return new ModelAndView("screen/blank");
        }
    }

    /**
     * Home-screen counterpart of getScreen. Each branch that scopes a list loads the category
     * named by form.getHomeScreenCategoryId() itself. SPECIFIC_OFFICE is handled only here, while
     * the team, team member and relocation codes fall through to blank.
     */
    private ModelAndView getHomeScreenContentScreen(String screenCode, ScreenForm form, Map<String, Object> model) {

        if ("WYSIWYG".equals(screenCode)) {
            return new ModelAndView("screen/screen_wysiwyg");
        } else if ("CONTACT_A_THIRD_PARTY".equals(screenCode)) {
            // Third parties are filtered by the category's data group ids.
            HomeScreenCategory homeScreenCategory = homeScreenCategoryService.findById(form.getHomeScreenCategoryId());
            model.put("thirdPartyList",
                    Contact.sortByName(thirdPartyContactService.findByDataGroupIds(homeScreenCategory.getDataGroupIds())));
            return new ModelAndView("screen/screen_contact_a_third_party");
        } else if ("CONTACT_AN_EXTERNAL_KEY_CONTACT".equals(screenCode)) {
            // External key contacts are not scoped by category; every one is listed, sorted by
            // name.
            model.put("externalKeyContactList", Contact.sortByName(externalKeyContactService.findAll()));
            return new ModelAndView("screen/screen_contact_a_external_key_contact");
        } else if ("CONTACT_AN_INTERNAL_KEY_CONTACT".equals(screenCode)) {
            HomeScreenCategory homeScreenCategory = homeScreenCategoryService.findById(form.getHomeScreenCategoryId());
            // Internal contacts are filtered by the category's data group objects, not ids, and
            // left unsorted, unlike the name-sorted list in getScreen.
            model.put("internalKeyContactList",
                    internalKeyContactService.findPersonsInDataGroups(homeScreenCategory.getDataGroups()));
            return new ModelAndView("screen/screen_contact_a_internal_key_contact");
        } else if ("CODE_CONTACT_A_SPECIFIC_EMERGENCY_CONTACT".equals(screenCode)) {
            HomeScreenCategory homeScreenCategory = homeScreenCategoryService.findById(form.getHomeScreenCategoryId());
            // Emergency contacts are likewise filtered by data group objects.
            model.put("emergencyContactList",
                    emergencyContactService.findEmergencyContactsInDataGroups(homeScreenCategory.getDataGroups()));
            return new ModelAndView("screen/screen_an_emergency_contact");
        } else if ("SPECIFIC_GENERAL_CONTENT".equals(screenCode)) {
            HomeScreenCategory homeScreenCategory = homeScreenCategoryService.findById(form.getHomeScreenCategoryId());
            // General content is the procedures whose data group ids match the category's.
            model.put("generalContentList", procedureService.findByDataGroupIds(homeScreenCategory.getDataGroupIds()));
            return new ModelAndView("screen/screen_a_general_content");
        } else if ("SPECIFIC_OFFICE".equals(screenCode)) {
            HomeScreenCategory homeScreenCategory = homeScreenCategoryService.findById(form.getHomeScreenCategoryId());
            // Offices are filtered by the category's data group ids and shown in the
            // specific-office view.
            model.put("officeList", officeService.findByDataGroups(homeScreenCategory.getDataGroupIds()));
            return new ModelAndView("screen/screen_specific_office");
        } else {
            return new ModelAndView("screen/blank");
        }
    }
}
