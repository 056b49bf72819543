/*
 * Maps the admin UI's common pages: static error and access-denied views, the login page, the home
 * page, a device-count endpoint and a public API registration descriptor. The pages return logical
 * view names, while the device count and registration are written directly as response bodies.
 */
package au.com.priritra.bamboo.ui.controller.admin;

import au.com.priritra.bamboo.business.LicenceeService;
import au.com.priritra.bamboo.info.jcr.jackrabbit.CommonInfoImpl;
import au.com.priritra.bamboo.model.api.pub.ApiModule;
import au.com.priritra.bamboo.model.api.pub.Registration;
import au.com.priritra.bamboo.model.jcr.Constants;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class CommonController extends CommonInfoImpl {

	@Autowired
	private LicenceeService licenceeService;

	@RequestMapping(value = {"/refresh-device-count.html"}, method = RequestMethod.GET)
	public @ResponseBody
	Long refreshDeviceCount () {
		// Returns the licensee service's total device count as the response body.
		return licenceeService.getTotalDeviceCount();
	}
	
	@RequestMapping(value = { "/page-not-found.html" }, method = RequestMethod.GET)
	public ModelAndView pageNotFound() {
		return new ModelAndView("static/404");
	}

	@RequestMapping(value = { "/error.html" }, method = RequestMethod.GET)
	public ModelAndView errorPage() {

		return new ModelAndView("static/500");
	}

	@RequestMapping(value = { "/index.html" }, method = RequestMethod.GET)
	public ModelAndView homePage() {
		// The checks run in order: a user holding ROLE_PASSWORD_RESET is sent to change the
		// password before the licence is checked, and only after both checks pass is the home page
		// shown. login_error=25 is passed to the change-password page as a query parameter.
		if (Constants.getLoggedInUser().isUserInRole("ROLE_PASSWORD_RESET")) {
			return new ModelAndView("redirect:/change-password.html?login_error=25");
		}

		// With no CLIENT_LICENSE set, the user is sent to edit the global licence instead of
		// seeing the home page.
		if (Constants.CLIENT_LICENSE == null) {
			return new ModelAndView("redirect:/license/edit.html?license=global");
		}
		return new ModelAndView("homepage/index");
	}

	@RequestMapping(value = { "/login.html" }, method = RequestMethod.GET)
	public ModelAndView loginPage() {
		return new ModelAndView("login/login");

	}

	@RequestMapping(value = { "/access-denied.html" }, method = RequestMethod.GET)
	public ModelAndView accessDeniedPage() {
		return new ModelAndView("static/access_denied");
	}

	@RequestMapping(value = { "/api/register.*" }, method = RequestMethod.GET)
	public @ResponseBody
	Registration registerApi() {
		// The descriptor lists a single module, CALL_TREE at /admin/api/calltree.json; adding more
		// ApiModule entries to getModules() advertises more.
		Registration reg = new Registration();

		ApiModule module1 = new ApiModule();
		module1.setCode("CALL_TREE");
		module1.setUrl("/admin/api/calltree.json");
		reg.getModules().add(module1);

		return reg;
	}
	
}
