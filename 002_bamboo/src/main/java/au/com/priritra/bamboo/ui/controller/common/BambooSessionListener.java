/*
 * Servlet session listener that gives every newly created HTTP session the inactivity timeout held
 * in Constants.SESSION_TIMEOUT, logging the value at debug level; destroyed sessions need no work.
 */
package au.com.priritra.bamboo.ui.controller.common;

import au.com.priritra.bamboo.model.jcr.Constants;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is called on each new session to set the correct timeout.
 */
public class BambooSessionListener implements HttpSessionListener {

    private static final Log LOG = LogFactory.getLog(BambooSessionListener.class);

    public void sessionCreated(HttpSessionEvent se) {
        int timeoutMinutes = Constants.SESSION_TIMEOUT;
        LOG.debug("Setting session timeout to " + timeoutMinutes + " minutes");
        // The servlet API takes the interval in seconds, so the minute value is multiplied by 60;
        // for example 30 minutes becomes 1800 seconds.
        se.getSession().setMaxInactiveInterval(timeoutMinutes * 60);
    }

    public void sessionDestroyed(HttpSessionEvent se) {
    }
}
