/*
 * Initialises repositories whenever the Spring context is refreshed, calling RepositoryService for
 * device data, then device audit, then admin. It subscribes to all application events and filters
 * for ContextRefreshedEvent, so the three init calls repeat on each refresh event it receives.
 */
package au.com.priritra.bamboo.ui.controller.admin;

import au.com.priritra.bamboo.business.RepositoryService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Controller;

@Controller
public class ApplicationStartupListener implements ApplicationListener<ApplicationEvent> {

	private static final Log LOG = LogFactory.getLog(ApplicationStartupListener.class);

	@Autowired
	private RepositoryService repositoryInitialiseService;

	@Override
	public void onApplicationEvent(ApplicationEvent event) {

		if (event instanceof ContextRefreshedEvent) {
			LOG.info("initialise admin, device_data and device_audit repository");
			repositoryInitialiseService.initDeviceData();
			repositoryInitialiseService.initDeviceAudit();
			repositoryInitialiseService.initAdmin();
		}
	}
}
