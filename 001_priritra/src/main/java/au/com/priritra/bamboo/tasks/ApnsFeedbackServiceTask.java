/*
 * Calls PushApnsLogic.apnsFeedbackService on a Spring schedule, logging the time of each run at
 * debug level.
 */
package au.com.priritra.bamboo.tasks;

import au.com.priritra.bamboo.business.service.logic.PushApnsLogic;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class ApnsFeedbackServiceTask {

	private static final Log LOG = LogFactory.getLog(ApnsFeedbackServiceTask.class);

	@Autowired
	private PushApnsLogic apnsLogic;

	/**
	 * With fixedDelay, the next run starts 30000 ms after the previous one returns, so runs never
	 * overlap.
	 */
	@Scheduled(fixedDelay = 30000)
	public void process() {
		LOG.debug("processing at " + new Date());
		apnsLogic.apnsFeedbackService();
	}
}
