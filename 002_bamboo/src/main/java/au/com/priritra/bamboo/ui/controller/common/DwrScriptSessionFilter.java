/*
 * Finds the DWR script sessions tied to the caller's existing HTTP session and binds them into the
 * current DWR web context, then passes the request on. A request without a session, or outside a
 * real DWR context, goes straight down the chain.
 */
package au.com.priritra.bamboo.ui.controller.common;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.directwebremoting.ScriptSession;
import org.directwebremoting.WebContext;
import org.directwebremoting.WebContextFactory;
import org.directwebremoting.extend.RealScriptSession;
import org.directwebremoting.extend.RealWebContext;
import org.directwebremoting.extend.ScriptSessionManager;

/**
 * Gives a publish request the DWR script session of its user's page, so that BrowserUtils pushes
 * the publish progress to that page. Runs inside DwrWebContextFilter.
 */
public class DwrScriptSessionFilter implements Filter {

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		WebContext context = WebContextFactory.get();
		// getSession(false) means a request without a session gets none created here.
		HttpSession session = ((HttpServletRequest) request).getSession(false);
		// Only RealWebContext offers initialize, so a plain WebContext cannot take a script
		// session.
		if (context instanceof RealWebContext && session != null) {
			ScriptSessionManager manager = context.getContainer().getBean(ScriptSessionManager.class);
			for (ScriptSession scriptSession : manager.getScriptSessionsByHttpSessionId(session.getId())) {
				((RealWebContext) context).initialize(scriptSession.getPage(), (RealScriptSession) scriptSession);
			}
		}
		// The chain continues whether or not a script session was bound.
		chain.doFilter(request, response);
	}

	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void destroy() {
	}
}
