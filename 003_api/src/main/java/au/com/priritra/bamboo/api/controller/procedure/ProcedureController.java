/*
 * Returns the procedure list after authenticating the caller named by the email query parameter.
 * The email is resolved to a Person through PersonService, that Person goes to AuthService, and
 * ProcedureService supplies the result.
 */
package au.com.priritra.bamboo.api.controller.procedure;

import au.com.priritra.bamboo.business.AuthService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.ProcedureService;
import au.com.priritra.bamboo.model.api.pub.ApiProcedures;
import au.com.priritra.bamboo.model.jcr.Person;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * ProcedureController
 *
 *
 */
@Controller
public class ProcedureController
{
    @Autowired
    private ProcedureService procedureService;
    @Autowired
    private PersonService personService;
    @Autowired
    private AuthService authService;

    /**
     * Lists procedures after authenticating the requesting person.
     *
     * @param request request carrying email
     * @return ApiProcedures
     */
    @RequestMapping(value = "/procedure/list", method = RequestMethod.GET)
    @ResponseBody
    public ApiProcedures list(final HttpServletRequest request)
    {
        final String email = StringUtils.trimToEmpty(request.getParameter("email"));
        final Person person = personService.findByEmail(email);
        // Unlike the office list, no deviceId is read here, so authentication is asked with null
        // for the device. The result is not checked, so only an exception can keep findProcedures
        // from running.
        authService.authenticatePersonForPublicApi(person, null);

        return procedureService.findProcedures();
    }
}
