/*
 * Serves the office list to an authenticated caller. It reads email and deviceId, looks up the
 * Person by email, and asks AuthService to authenticate that person with the device. Only after
 * that does it return what OfficeService finds. The lookup must come first because the Person
 * object, not the raw email, is what gets checked.
 */
package au.com.priritra.bamboo.api.controller.office;

import au.com.priritra.bamboo.business.AuthService;
import au.com.priritra.bamboo.business.OfficeService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.model.jcr.Person;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * OfficeApiController
 *
 *
 */
@Controller
public class OfficeApiController
{
    private static final Log LOG = LogFactory.getLog(OfficeApiController.class);

    @Autowired
    private AuthService authService;
    @Autowired
    private OfficeService officeService;
    @Autowired
    private PersonService personService;

    /**
     * Lists offices after authenticating the requesting person.
     *
     * @param request request carrying email and deviceId
     * @return Object
     */
    @RequestMapping(value = "/office/list", method = RequestMethod.GET)
    @ResponseBody
    public Object getOfficeList(final HttpServletRequest request)
    {
        LOG.debug("Called Office List");

        final String email = StringUtils.trimToEmpty(request.getParameter("email"));
        final String deviceId = StringUtils.trimToEmpty(request.getParameter("deviceId"));

        final Person person = personService.findByEmail(email);
        // Nothing from this call is inspected, so it can only stop the office list being returned
        // by throwing. Whatever findByEmail returned is passed on as it stands.
        authService.authenticatePersonForPublicApi(person, deviceId);

        return officeService.findOffices(null);
    }
}
