/*
 * Base for host-backed tests: starts the host on an in-memory or given database and, when asked,
 * the GitLab server, then offers bean lookup, signing in, a valid licence and HTTP calls as a
 * user. After each test it clears the signed-in user and stops whatever was started.
 */
package at.alrelin.confluence;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;

import stubs.gitlab.GitLabServer;
import stubs.host.ConfluenceHost;

/**
 * Starts the plug-in the way the stand-in host joins it (in-memory database), and the GitLab stand-in when a test asks.
 */
public abstract class HostTestSupport {
    protected ConfluenceHost host;
    protected GitLabServer gitlab;

    protected ConfluenceHost startHost(String jdbcUrl) {
        host = new ConfluenceHost(jdbcUrl, "http://127.0.0.1:8090");
        return host;
    }

    protected ConfluenceHost startHost() {
        return startHost(memoryDatabase());
    }

    protected static String memoryDatabase() {
        // A random name gives each host its own database; DB_CLOSE_DELAY=-1 keeps it alive after
        // its last connection closes, so it can be filled before the host opens it.
        return "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
    }

    protected GitLabServer startGitLab() {
        gitlab = new GitLabServer(0).start();
        return gitlab;
    }

    protected <T> T bean(Class<T> type) {
        return host.getContext().getBean(type);
    }

    protected void signIn(String userName) {
        // A null name signs out.
        AuthenticatedUserThreadLocal.set(userName == null ? null : host.getUsers().byName(userName));
    }

    /** The test's own call: sets a valid licence on the host's licence stand-in. */
    protected void license() {
        // The proxy answers true for isValid, false for every other boolean method and null for
        // everything else.
        host.getLicenses().setLicense((PluginLicense) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PluginLicense.class}, (proxy, method, args) -> method.getName().equals("isValid")
                        || (method.getReturnType() == boolean.class ? false : null)));
    }

    protected HttpResponse<String> http(String method, String path, String user, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .header("Content-Type", "application/json");
        if (user != null) {
            // Basic authentication with the user name and a fixed password of x.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":x").getBytes(StandardCharsets.UTF_8)));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @AfterEach
    void stopAll() {
        AuthenticatedUserThreadLocal.reset();
        if (host != null) {
            host.stop();
        }
        if (gitlab != null) {
            gitlab.stop();
        }
    }
}
