/*
 * Accepts bulk create/update and delete requests for relocation records on one JSON URL, with the
 * HTTP method choosing the handler. Both handlers first reject a missing or mismatched server API
 * token. They then validate every item in relocations and call relocationService only if the
 * inherited errors collection is empty, so one invalid item blocks the whole batch. Create
 * validation checks references against the plan, scenario, person and third-party contact
 * services; delete validation checks only that an external id is present. Every exit path writes
 * the buildResponse string to the response.
 */
package au.com.priritra.bamboo.controller.admin.api.controller.relocation;

import au.com.priritra.bamboo.business.ConfigurationService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.PlanService;
import au.com.priritra.bamboo.business.RelocationService;
import au.com.priritra.bamboo.business.ScenarioService;
import au.com.priritra.bamboo.business.ThirdPartyContactService;
import au.com.priritra.bamboo.controller.admin.api.controller.ApiController;
import au.com.priritra.bamboo.model.api.inbound.RelocationApiRequest;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Plan;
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

@Controller("apiRelocationController")
public class RelocationController extends ApiController {

    private static final Log LOG = LogFactory.getLog(RelocationController.class);

    @Autowired
    private RelocationService relocationService;

    @Autowired
    private ConfigurationService configurationService;

    @Autowired
    private ScenarioService scenarioService;

    @Autowired
    private PlanService planService;

    @Autowired
    private PersonService personService;

    @Autowired
    private ThirdPartyContactService thirdPartyContactService;

    /**
     * Prints buildResponse output on each of its three exits; a null relocations list gives a
     * response with nothing saved and no error.
     */
    @RequestMapping(value = "/api/relocation-site.json", method = RequestMethod.POST)
    public void relocationApi(HttpServletRequest request,
                          HttpServletResponse response,
                          @RequestBody RelocationApiRequest requestBody) throws IOException {
        LOG.debug("Start Processing Relocation API Request");
        long startTime = System.nanoTime();

        // A null body or token gives "Missing Server Token". A token not equal (exact
        // String.equals, case-sensitive) to the global configuration's token gives "Invalid Server
        // Token". Both are keyed "apiServerToken" and end the request before any item is read.
        if (requestBody == null || requestBody.getServerApiToken() == null) {
            addError("apiServerToken", "Missing Server Token");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
            return;
        }

        Configuration configuration = configurationService.findGlobalConfiguration();

        if (!configuration.getServerApiToken().equals(requestBody.getServerApiToken())) {
            addError("apiServerToken", "Invalid Server Token");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
            return;
        }

        if (requestBody.getRelocations() != null) {
            // Every item is validated regardless of earlier failures, adding at most one error
            // each; only the errors collection, not the returned boolean, decides whether anything
            // is saved.
            for (RelocationApiRequest.RelocationApi relocationApi : requestBody.getRelocations()) {
                LOG.debug("processing relocation: " + relocationApi.getExternalId());

                validateRelocation(relocationApi);
            }

            if (errors.isEmpty()) {
                LOG.debug("Save relocations");
                relocationService.save(requestBody.getRelocations());
            }
        }

        long endTime = System.nanoTime();
        long duration = (endTime - startTime);
        LOG.debug("Time to Process Relocation Import is " + (duration * 0.000000001) + " seconds");
        String responseStr = buildResponse();
        response.getWriter().print(responseStr);
    }

    /**
     * Deletion hands the whole relocations list to relocationService.delete once every item has a
     * non-empty externalId; whether each relocation exists is not checked in this controller.
     */
    @RequestMapping(value = "/api/relocation-site.json", method = RequestMethod.DELETE)
    public void relocationDeleteApi(HttpServletRequest request,
                          HttpServletResponse response,
                          @RequestBody RelocationApiRequest requestBody) throws IOException {
        LOG.debug("Start Processing Relocation delete API Request");
        long startTime = System.nanoTime();

        if (requestBody == null || requestBody.getServerApiToken() == null) {
            addError("apiServerToken", "Missing Server Token");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
            return;
        }

        Configuration configuration = configurationService.findGlobalConfiguration();

        if (!configuration.getServerApiToken().equals(requestBody.getServerApiToken())) {
            addError("apiServerToken", "Invalid Server Token");
            String responseStr = buildResponse();
            response.getWriter().print(responseStr);
            return;
        }

        if (requestBody.getRelocations() != null) {
            for (RelocationApiRequest.RelocationApi relocationApi : requestBody.getRelocations()) {
                LOG.debug("processing relocation: " + relocationApi.getExternalId());

                validateDelete(relocationApi);
            }

            if (errors.isEmpty()) {
                LOG.debug("delete relocations");
                relocationService.delete(requestBody.getRelocations());
            }
        }

        long endTime = System.nanoTime();
        long duration = (endTime - startTime);
        LOG.debug("Time to Process Relocation Delete Import is " + (duration * 0.000000001) + " seconds");
        String responseStr = buildResponse();
        response.getWriter().print(responseStr);
    }

    /**
     * Checks externalId, name and planExternalId in that order, stopping at the first missing one;
     * a missing externalId is reported under an empty key. The remaining checks depend on optional
     * fields, and true is returned once no rule has failed.
     */
    public boolean validateRelocation(RelocationApiRequest.RelocationApi relocationApi) {
        if (StringUtils.isEmpty(relocationApi.getExternalId())) {
            addError("", getMessage("api.relocation.e1"));
            return false;
        }

        if (StringUtils.isEmpty(relocationApi.getName())) {
            addError(relocationApi.getExternalId(),
                    getMessage("api.relocation.e2"));
            return false;
        }

        if (StringUtils.isEmpty(relocationApi.getPlanExternalId())) {
            addError(relocationApi.getExternalId(),
                    getMessage("api.relocation.e3"));
            return false;
        }

        // A plan and its internal scenario are looked up only when no scenario external id is
        // given. A supplied scenario id skips both lookups, so in that case neither the plan nor
        // any scenario is checked here.
        if (relocationApi.getScenarioExternalId() == null) {
            Plan plan = planService.findByExternalId(relocationApi.getPlanExternalId());
            if (plan == null) {
                addError(relocationApi.getExternalId(),
                        getMessage("api.plan.e6"));
                return false;
            }

            // The internal scenario is found by the plan's internal id, not its external id, so
            // the plan lookup above must succeed first.
            Scenario scenario = scenarioService.findInternalScenario(plan.getId());
            if (scenario == null) {
                addError(relocationApi.getExternalId(),
                        getMessage("api.relocation.e4"));
                return false;
            }
        }

        // A null contact type skips reference checks. THIRD_PARTY_CONTACT resolves
        // referToExternalId through thirdPartyContactService, and INTERNAL_KEY_CONTACT resolves it
        // through personService; both report e5 if nothing is found. Any other code, for example
        // "VENDOR" or a lower-case "third_party_contact", is rejected with e6, because matching is
        // exact.
        if (relocationApi.getContactTypeCode() != null) {
            if ("THIRD_PARTY_CONTACT".equals(relocationApi.getContactTypeCode())) {
                if (thirdPartyContactService.findByExternalId(relocationApi.getReferToExternalId()) == null) {
                    addError(relocationApi.getExternalId(),
                            getMessage("api.relocation.e5"));
                    return false;
                }
            } else if ("INTERNAL_KEY_CONTACT".equals(relocationApi.getContactTypeCode())) {
                if (personService.findByExternalId(relocationApi.getReferToExternalId()) == null) {
                    addError(relocationApi.getExternalId(),
                            getMessage("api.relocation.e5"));
                    return false;
                }
            } else {
                addError(relocationApi.getExternalId(),
                        getMessage("api.relocation.e6"));
                return false;
            }
        }

        return true;
    }

    /**
     * Requires only a non-empty externalId; name, plan, scenario and contact fields are ignored
     * for deletion.
     */
    private Boolean validateDelete(RelocationApiRequest.RelocationApi relocationApi) {
        if (StringUtils.isEmpty(relocationApi.getExternalId())) {
            addError("", getMessage("api.relocation.e1"));
            return false;
        }
        return true;
    }
}
