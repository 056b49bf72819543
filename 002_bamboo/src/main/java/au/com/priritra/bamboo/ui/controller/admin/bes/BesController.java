/*
 * Administers BES records through HTML pages and JSON endpoints, open to users with both the
 * licence and system administrator roles. For each request, setupForm supplies a fresh BesForm,
 * values bind into its Bes and criteria, and initBinder routes Bes-typed values through BesEditor.
 * Every write handler runs validate first and calls BesService only if no error was recorded,
 * while delete is guarded by BesService.hasWeakReferences instead. JSON callers receive either a
 * result or a list of ApiError messages with status 404.
 */
package au.com.priritra.bamboo.ui.controller.admin.bes;

import au.com.priritra.bamboo.business.BesService;
import au.com.priritra.bamboo.model.api.admin.ApiError;
import au.com.priritra.bamboo.model.api.admin.Bess;
import au.com.priritra.bamboo.model.api.admin.IdName;
import au.com.priritra.bamboo.model.jcr.Bes;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;
import au.com.priritra.bamboo.ui.controller.common.BambooValidationUtils;
import au.com.priritra.bamboo.ui.controller.common.editor.BesEditor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.RequestContext;
import org.springframework.web.servlet.support.RequestContextUtils;
import org.springframework.web.util.HtmlUtils;

/**
 * @Title: BesController.java
 * @Description: controller for BES
 */
@Controller
@PreAuthorize("hasRole('ROLE_HAS_LICENSE') and hasRole('ROLE_SYSTEM_ADMIN')")
@SuppressWarnings("unchecked")
public class BesController {
    /**
     * Plain string body that rename and delete send on success.
     */
    private static final String JSON_SUCCESS = "success";

    @Autowired
    private BesService besService;

    @Autowired
    private MessageSource messageSource;

    /**
     * Fresh per request, so nested parameters such as bes.name have objects to bind into.
     */
    @ModelAttribute("besForm")
    public BesForm setupForm() {
        BesForm form = new BesForm();
        form.setBes(new Bes());
        form.setSearchCriteria(new SingleFieldSearchCriteria());
        return form;
    }

    @InitBinder
    public void initBinder(WebDataBinder binder, HttpServletRequest request) {
        // Registered for the Bes type, with the web application context found for this request.
        binder.registerCustomEditor(Bes.class, new BesEditor(RequestContextUtils
                .getWebApplicationContext(request)));
    }

    @RequestMapping(value = "/bes/api/list", method = RequestMethod.GET)
    public @ResponseBody Bess listApi(BesForm form, Map<String, Object> model) {
        // The criteria is whatever this request bound into the form.
        return besService.findBess(form.getSearchCriteria());
    }

    /**
     * Runs validate before saving, as save and the form posts do.
     */
    @RequestMapping(value = "/bes/api/edit.*", method = RequestMethod.POST)
    public @ResponseBody Object editApi(BesForm form, Errors errors, HttpServletRequest request) {
        return save(form, errors, request);
    }

    @RequestMapping(value = "/bes/api/save.*", method = RequestMethod.POST)
    public
    @ResponseBody
    Object save(BesForm form, Errors errors, HttpServletRequest request) {
        // Adds to the same Errors that binding filled, so hasErrors below covers bind failures as
        // well as these checks.
        validate(form, errors, request);
        if (errors.hasErrors()) {
            MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
            List<ApiError> errList = new ArrayList<ApiError>();
            ApiError apiError;
            // Each error code and its arguments become display text through the MessageSource; a
            // blank name, for example, yields errors.e3 with the BES name label as its argument.
            for (ObjectError oe : (List<ObjectError>) errors.getAllErrors()) {
                apiError = new ApiError();
                apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
                errList.add(apiError);
            }
            // Failures go back as status 404 with the message list as body, so they differ from
            // success by both status and body shape.
            ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
            return responseEntity;
        } else {
            besService.save(form.getBes());
            IdName idName = new IdName();
            // The id and name are HTML-escaped after saving, so characters such as < and & reach
            // the client as entities.
            idName.setId(HtmlUtils.htmlEscape(form.getBes().getId()));
            idName.setName(HtmlUtils.htmlEscape(form.getBes().getName()));
            return idName;
        }
    }
    
    @RequestMapping(value = "/bes/api/rename.*", method = RequestMethod.POST)
    public
    @ResponseBody
    Object rename(BesForm form, Errors errors, HttpServletRequest request) {
        // Uses the same checks and error response as save; the BES is renamed only when no error
        // was recorded.
        validate(form, errors, request);
        if (errors.hasErrors()) {
            MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
            List<ApiError> errList = new ArrayList<ApiError>();
            ApiError apiError;
            for (ObjectError oe : (List<ObjectError>) errors.getAllErrors()) {
                apiError = new ApiError();
                apiError.setErrorMessage(msa.getMessage(oe.getCode(), oe.getArguments()));
                errList.add(apiError);
            }
            ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
            return responseEntity;
        } else {
            // Passes fromBesId together with the bound Bes; nothing is read back from the call,
            // and only "success" is returned.
            besService.rename(form.getFromBesId(), form.getBes());
            return JSON_SUCCESS;
        }
    }    

    @RequestMapping(value = "/bes/list.html",  method = RequestMethod.GET)
    public ModelAndView list() {
        return new ModelAndView("bes/list");
    }

    @RequestMapping(value = "/bes/api/delete.*", method = RequestMethod.POST)
    public @ResponseBody Object delete(BesForm form, Errors errors, HttpServletRequest request) {        
        // Delete skips validate. If the id has weak references, nothing is deleted and errors.e5
        // is returned with status 404.
        if (besService.hasWeakReferences(form.getBes().getId())) {
            MessageSourceAccessor msa = new MessageSourceAccessor(messageSource);
            List<ApiError> errList = new ArrayList<ApiError>();
            ApiError apiError = new ApiError();
            apiError.setErrorMessage(msa.getMessage("errors.e5"));
            errList.add(apiError);
            ResponseEntity<List<ApiError>> responseEntity = new ResponseEntity<List<ApiError>>(errList, HttpStatus.NOT_FOUND);
            return responseEntity;
        }
        
        besService.delete(form.getBes());
        return JSON_SUCCESS;
    }
    
    /**
     * First checks the request for invalid characters, then rejects a blank or whitespace-only
     * bes.name with errors.e3, whose argument is the admin.bes.name label in the request's locale.
     * Both checks add to the same Errors, which callers read only after both have run.
     */
    private void validate(BesForm form, Errors errors, HttpServletRequest request) {
        RequestContext requestContext = new RequestContext(request);
        BambooValidationUtils.rejectIfInvalidChars(errors, request);
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "bes.name", "errors.e3",
                new String[] { requestContext.getMessage("admin.bes.name") }, "no message");
    }

    // *****************//
    // *** Edit BES ***//
    // *****************//

    @RequestMapping(value = "/bes/new.html", method = RequestMethod.GET)
    public ModelAndView createGet(BesForm form, Map<String, Object> model) {
        model.put("action", "create");
        // Every stored BES is reloaded for the page on each request.
        model.put("besList", besService.findAll());
        return new ModelAndView("bes/bes", model);
    }

    @RequestMapping(value = "/bes/new.html", method = RequestMethod.POST)
    public ModelAndView createPost(BesForm form, Errors errors, HttpServletRequest request,
            Map<String, Object> model) {
        validate(form, errors, request);
        // Saves only when validation passed; besList is reloaded either way so the page can render
        // again with its errors.
        if (errors.hasErrors() == false) {
        	besService.save(form.getBes());
            model.put("success", true);
        }
        model.put("besList", besService.findAll());
        return new ModelAndView("bes/bes");
    }

    @RequestMapping(value = "/bes/edit.html", method = RequestMethod.GET)
    public ModelAndView editGet(@RequestParam(value = "id") String id, BesForm form, Map<String, Object> model) {
        Bes bes = besService.findById(id);
        // Replaces the blank Bes from setupForm with the stored one, so the page shows its current
        // values.
        form.setBes(bes);
        model.put("action", "edit");
        model.put("besList", besService.findAll());
        return new ModelAndView("bes/bes", model);
    }

    @RequestMapping(value = "/bes/edit.html", method = RequestMethod.POST)
    public ModelAndView editPost(BesForm form, Errors errors, HttpServletRequest request,
            Map<String, Object> model) {
        validate(form, errors, request);
        // As in createPost, the save happens only without errors, but here the model map is passed
        // to the view.
        if (errors.hasErrors() == false) {
        	besService.save(form.getBes());
            model.put("success", true);
        }
        model.put("besList", besService.findAll());
        return new ModelAndView("bes/bes", model);
    }
}
