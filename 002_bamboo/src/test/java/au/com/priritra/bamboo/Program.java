package au.com.priritra.bamboo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * The running program for tests: both wars in one Jetty, as servers/run.sh starts them, on a free
 * port with a fresh data folder, talking to the servers of servers/start.sh. Each web app gets a
 * licence double that enables every module: this is the one way in behind the licence check, and
 * it lives here, among the tests. For a try by hand, run {@link #main} (see the README).
 */
public final class Program {

	private static Program running;

	private final Server server;
	private final int port;
	private final WebAppContext admin;
	private final WebAppContext api;

	private Program() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		File target = new File(Program.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
		System.setProperty("bamboo.data.dir", new File(target, "it-data/" + System.nanoTime()).getAbsolutePath());
		System.setProperty("bamboo.config.default.server.url", "127.0.0.1:" + port);
		System.setProperty("static.content.url", "http://127.0.0.1:" + port + "/admin");
		server = new Server(port);
		Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		admin = webApp(new File(target, "bamboo.war"), "/admin");
		api = webApp(new File(target, "../../003_api/target/api.war"), "/api");
		ContextHandlerCollection contexts = new ContextHandlerCollection();
		contexts.addHandler(admin);
		contexts.addHandler(api);
		server.setHandler(contexts);
		server.start();
		license();
	}

	private static WebAppContext webApp(File war, String contextPath) throws IOException {
		WebAppContext context = new WebAppContext(war.getCanonicalPath(), contextPath);
		context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/[^/]*jstl[^/]*\\.jar$");
		context.setThrowUnavailableOnStartupException(true);
		return context;
	}

	/** The program, started once for all the tests of this JVM. */
	public static synchronized Program get() throws Exception {
		if (running == null) {
			running = new Program();
		}
		return running;
	}

	public static void main(String[] args) throws Exception {
		System.out.println("admin: " + get().url("/admin/login.html") + ", api: " + get().url("/api/"));
		running.server.join();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + port + path;
	}

	/**
	 * Sets a licence double enabling every module in both web apps, again after anything that
	 * reloads the stored (absent) licence.
	 */
	public void license() throws Exception {
		for (WebAppContext context : new WebAppContext[] { admin, api }) {
			ClassLoader loader = context.getClassLoader();
			Object license = Mockito.mock(loader.loadClass("au.com.priritra.bamboo.model.ClientLicense"), new Answer<Object>() {
				public Object answer(InvocationOnMock invocation) {
					Method method = invocation.getMethod();
					if (method.getName().equals("isModuleEnabled")) {
						return true;
					} else if (method.getName().equals("getDeviceLimit")) {
						return -1L;
					} else if (method.getReturnType() == String.class) {
						return "test";
					}
					return method.getReturnType() == Map.class ? new HashMap<String, String>() : null;
				}
			});
			loader.loadClass("au.com.priritra.bamboo.model.jcr.Constants").getField("CLIENT_LICENSE").set(null, license);
		}
	}

	/**
	 * Has the admin send the person's registration e-mail and answers the token in its link, read
	 * from the log of the SMTP sink that servers/start.sh runs, as the person would read the mail.
	 */
	public static String registrationToken(Browser admin, String personId, String email) throws Exception {
		File log = new File("../target/servers/smtp.log");
		int before = read(log).length();
		admin.post("/admin/person/edit.html", "action=send_reg_email&person.id=" + personId);
		Pattern link = Pattern.compile("email=" + Pattern.quote(email) + "&token=(\\S+)");
		for (int i = 0; i < 50; i++) {
			String mails = read(log);
			Matcher matcher = link.matcher(mails.substring(Math.min(before, mails.length())));
			if (matcher.find()) {
				return matcher.group(1);
			}
			Thread.sleep(200);
		}
		throw new AssertionError("no registration e-mail for " + email);
	}

	private static String read(File file) throws IOException {
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** A browser: keeps its session cookie, follows no redirect. */
	public Browser browser() {
		return new Browser();
	}

	public final class Browser {

		private String cookie;

		/** Signs in through the admin's login form; true when it lands outside the login page. */
		public boolean signIn(String username, String password) throws IOException {
			Response response = post("/admin/j_spring_security_check", "j_username=" + username + "&j_password=" + password);
			return !response.location.contains("/login.html");
		}

		public Response get(String path) throws IOException {
			return send("GET", path, null);
		}

		/** Posts a form, e.g. "office.name=Head+Office&office.address=..." (already encoded). */
		public Response post(String path, String form) throws IOException {
			return send("POST", path, form);
		}

		public Response send(String method, String path, String form) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url(path)).openConnection();
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod(method);
			if (cookie != null) {
				connection.setRequestProperty("Cookie", cookie);
			}
			if (form != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			Response response = new Response(connection);
			List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
			if (cookies != null) {
				cookie = cookies.get(0).split(";")[0];
			}
			return response;
		}
	}

	/** Status, redirect target and body of one answer. */
	public static final class Response {

		public final int status;
		public final String location;
		public final String body;

		Response(HttpURLConnection connection) throws IOException {
			status = connection.getResponseCode();
			location = String.valueOf(connection.getHeaderField("Location"));
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					bytes.write(buffer, 0, n);
				}
				in.close();
			}
			body = bytes.toString("UTF-8");
		}
	}
}
