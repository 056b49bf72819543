/*
 * Exposes the full person list through PersonService, with no request parameters and no
 * authentication step in this method.
 */
package au.com.priritra.bamboo.api.controller.person;

import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.model.api.admin.Persons;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * PersonController
 *
 *
 */
@Controller
public class PersonController
{
    @Autowired
    private PersonService personService;

    /**
     * listApi
     *
     * @param model model
     * @return Persons
     */
    @RequestMapping(value = "/person/api/list.*", method = RequestMethod.GET)
    @ResponseBody
    public Persons listApi(final Map<String, Object> model)
    {
        // The model argument is never read. The pattern list.* lets any extension match, for
        // example /person/api/list.json or /person/api/list.xml.
        return personService.findPersons(null);
    }
}
