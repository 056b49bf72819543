/*
 * Initialises device data, then device audit data, then API data through the repository service
 * whenever the Spring context is refreshed.
 */
package au.com.priritra.bamboo.api.controller;

import au.com.priritra.bamboo.business.RepositoryService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Controller;

/**
 * Listener to trigger population of application data on startup.
 */
@Controller
public class ApplicationStartupListener implements ApplicationListener<ApplicationEvent> {

	private static final Log LOG = LogFactory.getLog(ApplicationStartupListener.class);

	/**
	 * RepositoryService
	 */
	@Autowired
	private RepositoryService repositoryService;

	public void onApplicationEvent(ApplicationEvent event) {
		// The listener takes every application event, so this check limits the work to context
		// refreshes; the three initialisations run again on each refresh event received.
		if (event instanceof ContextRefreshedEvent) {
			// Runs once per refresh; a failure in any call propagates and skips the remaining
			// calls.
			LOG.info("initialise api, device data and device audit repository");

			// refresh device data
			repositoryService.initDeviceData();

			// refresh device audit
			repositoryService.initDeviceAudit();

			// refresh api
			repositoryService.initApi();
		}
	}

}
