// Stand-in for Confluence itself: loads the plug-in into a Spring context beside the host services and serves it over HTTP.
package stubs.host;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.actions.AbstractUserProfileAction;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpFilter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.AbstractEnvironment;

import stubs.gitlab.GitLabServer;

@Slf4j
@Getter
public class ConfluenceHost {

    private static final String CONFLUENCE_VERSION = "7.19.0";

    private final PluginDescriptor descriptor = new PluginDescriptor();
    private final H2ActiveObjects activeObjects;
    private final HostUsers users = HostUsers.load();
    private final HostLicenses licenses;
    private final HostScheduler scheduler = new HostScheduler();
    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    @Getter(AccessLevel.NONE)
    private Server server;

    public ConfluenceHost(String jdbcUrl, String baseUrl) {
        activeObjects = new H2ActiveObjects(jdbcUrl);
        H2PluginSettingsFactory settingsFactory = new H2PluginSettingsFactory(activeObjects);
        licenses = new HostLicenses(descriptor.getKey());
        // One instance per stand-in, so each interface it implements finds exactly one bean
        Object[] services = {activeObjects, new MemoryCacheManager(), new HostTransactionTemplate(), settingsFactory,
                new BundleI18nResolver(descriptor.getI18nBundle()), new VelocityTemplateRenderer(),
                new HostUrls(baseUrl, CONFLUENCE_VERSION), new HostPluginAccessor(descriptor, settingsFactory),
                licenses, users, new HostSpaces(), new HostMacroMetadata(descriptor), scheduler, new HostTimeZone()};
        // An environment without property sources: the plug-in sees no system properties (no velnezo.dev.mode)
        context.setEnvironment(new AbstractEnvironment() {
        });
        for (Object service : services) {
            context.getBeanFactory().registerSingleton(StringUtils.uncapitalize(service.getClass().getSimpleName()), service);
        }
        // The plug-in is wired by a plain Spring classpath scan into one context beside the host
        // services, not loaded as an OSGi bundle as in Confluence, so its components see these
        // host beans directly.
        context.scan("at.alrelin.confluence", "com.velnezo");
        context.refresh();
        runUpgradeTasks();
        context.getBeansOfType(LifecycleAware.class).values().forEach(LifecycleAware::onStart);
    }

    @SneakyThrows
    private void runUpgradeTasks() {
        List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>();
        for (String task : descriptor.getUpgradeTasks()) {
            tasks.add((ActiveObjectsUpgradeTask) context.getBean(Class.forName(task)));
        }
        tasks.sort(Comparator.comparingInt(ConfluenceHost::version));
        for (ActiveObjectsUpgradeTask task : tasks) {
            int current = activeObjects.getModelVersion();
            if (version(task) <= current) {
                continue;
            }
            log.info("Running AO upgrade task {} from model version {} to {}", task.getClass().getSimpleName(), current, version(task));
            // A failing upgrade task is only logged here: the model version stays where it was and
            // the later tasks still run from it, whereas Active Objects in Confluence raises the
            // failure instead of carrying on.
            try {
                task.upgrade(ModelVersion.valueOf(String.valueOf(current)), activeObjects);
                activeObjects.setModelVersion(version(task));
            } catch (Exception e) {
                log.error("AO upgrade task {} failed", task.getClass().getSimpleName(), e);
            }
        }
    }

    private static int version(ActiveObjectsUpgradeTask task) {
        return Integer.parseInt(task.getModelVersion().toString());
    }

    public ConfluenceHost startHttp(int port) throws Exception {
        ServletContextHandler handler = new ServletContextHandler();
        handler.addFilter(new FilterHolder(new SignIn()), "/*", EnumSet.of(DispatcherType.REQUEST));

        ResourceConfig rest = new ResourceConfig().register(JacksonFeature.class).register(JsonByDefault.class);
        context.getBeansWithAnnotation(Path.class).values().stream()
                .filter(bean -> bean.getClass().getPackageName().startsWith(descriptor.getRestPackage()))
                .forEach(rest::registerInstances);
        handler.addServlet(new ServletHolder(new ServletContainer(rest)),
                "/rest" + descriptor.getRestPath() + "/" + descriptor.getRestVersion() + "/*");
        handler.addServlet(new ServletHolder((Servlet) context.getBean(Class.forName(descriptor.getServletClass()))),
                "/plugins/servlet" + descriptor.getServletUrlPattern());
        handler.addServlet(new ServletHolder(new Pages()), "/");

        server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(handler);
        server.start();
        return this;
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    @SneakyThrows
    public void stop() {
        if (server != null) {
            server.stop();
        }
        context.getBeansOfType(LifecycleAware.class).values().forEach(LifecycleAware::onStop);
        context.close();
        activeObjects.getConnection().close();
    }

    // Confluence's REST module answers JSON to a client that accepts anything
    @PreMatching
    public static class JsonByDefault implements ContainerRequestFilter {
        @Override
        public void filter(ContainerRequestContext request) {
            if (request.getAcceptableMediaTypes().stream().allMatch(MediaType::isWildcardType)) {
                request.getHeaders().putSingle(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON);
            }
        }
    }

    // Sign-in stand-in: the user name of HTTP Basic authentication, no password check
    private class SignIn extends HttpFilter {
        @Override
        protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            HostUser user = null;
            String authorization = request.getHeader("Authorization");
            if (authorization != null && authorization.startsWith("Basic ")) {
                String credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
                user = users.byName(StringUtils.substringBefore(credentials, ":"));
            }
            if (user == null && request.getRequestURI().startsWith("/rest/")) {
                response.setHeader("WWW-Authenticate", "Basic realm=\"Confluence\"");
                response.sendError(401, "Client must be authenticated to access this resource.");
                return;
            }
            AuthenticatedUserThreadLocal.set(user);
            try {
                chain.doFilter(request, response);
            } finally {
                AuthenticatedUserThreadLocal.reset();
            }
        }
    }

    // The index, the xwork actions and the macros rendered on a page
    private class Pages extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String uri = request.getRequestURI();
            response.setContentType("text/html;charset=UTF-8");
            try {
                if (uri.equals("/")) {
                    index(response);
                } else if (uri.startsWith("/display/")) {
                    // Unlike Confluence, where /display/SPACE/TITLE shows a stored page, the last
                    // path segment is taken as a macro name and the query as its parameters, so
                    // /display/DEV/foo?x=1 runs macro foo with x=1 in space DEV.
                    macro(StringUtils.substringBetween(uri, "/display/", "/"), StringUtils.substringAfterLast(uri, "/"), request, response);
                } else if (uri.equals("/login.action") && AuthenticatedUserThreadLocal.get() == null) {
                    // Sign-in page stand-in: the browser asks for HTTP Basic credentials, then comes back here
                    response.setHeader("WWW-Authenticate", "Basic realm=\"Confluence\"");
                    response.sendError(401);
                } else if (uri.equals("/login.action")) {
                    response.sendRedirect(StringUtils.defaultIfEmpty(request.getParameter("os_destination"), "/"));
                } else if (uri.startsWith("/users/") && AuthenticatedUserThreadLocal.get() == null) {
                    // Confluence sends anonymous users of the profile actions to the sign-in page
                    response.sendRedirect(context.getBean(LoginUriProvider.class).getLoginUri(URI.create(request.getRequestURL().toString())).toASCIIString());
                } else {
                    action(uri, response);
                }
            } catch (Exception e) {
                // Any failure becomes a plain-text 500 holding the exception message, not a
                // Confluence error page.
                log.error("{} failed", uri, e);
                response.reset();
                response.setContentType("text/plain;charset=UTF-8");
                response.setStatus(500);
                response.getWriter().write(StringUtils.defaultString(e.getMessage(), e.toString()));
            }
        }

        private void index(HttpServletResponse response) throws Exception {
            I18nResolver i18n = context.getBean(I18nResolver.class);
            StringBuilder items = new StringBuilder();
            for (PluginDescriptor.WebItem item : descriptor.getWebItems()) {
                if (item.conditionClass() != null) {
                    BaseConfluenceCondition condition = (BaseConfluenceCondition) context.getAutowireCapableBeanFactory()
                            .createBean(Class.forName(item.conditionClass()));
                    if (!condition.shouldDisplay(Collections.singletonMap("user", AuthenticatedUserThreadLocal.get()))) {
                        continue;
                    }
                }
                items.append("<li><a href=\"").append(item.link()).append("\">").append(i18n.getText(item.labelKey())).append("</a></li>\n");
            }
            page(response, descriptor.getName(), "<ul>\n" + items + "</ul>");
        }

        private void macro(String spaceKey, String name, HttpServletRequest request, HttpServletResponse response) throws Exception {
            PluginDescriptor.Macro macro = descriptor.getMacros().get(name);
            if (macro == null) {
                response.sendError(404);
                return;
            }
            Map<String, String> parameters = new LinkedHashMap<>();
            request.getParameterMap().forEach((key, values) -> parameters.put(key, values[0]));
            Macro bean = (Macro) context.getBean(Class.forName(macro.className()));
            // The macro gets an empty body and a conversion context that yields only the space key
            // from the URL, where Confluence passes the macro's own body and the page's full
            // conversion context.
            page(response, name, bean.execute(parameters, "", () -> spaceKey));
        }

        private void action(String uri, HttpServletResponse response) throws Exception {
            for (PluginDescriptor.Action action : descriptor.getActions()) {
                if (uri.equals(action.namespace() + "/" + action.name() + ".action")) {
                    AbstractUserProfileAction bean = (AbstractUserProfileAction) context.getAutowireCapableBeanFactory()
                            .createBean(Class.forName(action.className()));
                    // The result string of execute() is not looked at and the success template is
                    // always rendered, while Confluence's xwork picks the view by that result.
                    bean.execute();
                    Map<String, Object> model = new HashMap<>();
                    model.put("action", bean);
                    context.getBean(TemplateRenderer.class).render(StringUtils.removeStart(action.successTemplate(), "/"),
                            model, response.getWriter());
                    return;
                }
            }
            response.sendError(404);
        }

        private void page(HttpServletResponse response, String title, String body) throws IOException {
            response.getWriter().write("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + title
                    + "</title></head>\n<body>\n" + body + "\n</body></html>\n");
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("host.port", 8090);
        GitLabServer gitlab = null;
        if (Boolean.parseBoolean(System.getProperty("gitlab.standin", "true"))) {
            gitlab = new GitLabServer(Integer.getInteger("gitlab.port", 8929));
            gitlab.start();
        }
        ConfluenceHost host = new ConfluenceHost(System.getProperty("host.db", "jdbc:h2:file:./target/host-db/confluence"),
                "http://127.0.0.1:" + port).startHttp(port);
        GitLabServer standin = gitlab;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            host.stop();
            if (standin != null) {
                standin.stop();
            }
        }));
        System.out.println("Confluence stand-in host: " + host.getBaseUrl() + "/ (sign in with HTTP Basic, e.g. admin:any)");
        if (gitlab != null) {
            System.out.println("GitLab stand-in: " + gitlab.getUrl());
        }
    }
}
