/*
 * Runs end-to-end tests over real HTTP: a CAS server process from stubs/CasServer.java on one free
 * port and embedded Spring Boot apps on others, started once for the class and stopped at the end.
 * Requests use HttpURLConnection without following redirects, so each test reads Location headers
 * to walk the login flow one hop at a time. A fresh JVM-wide CookieManager per test carries the
 * app's session cookie between requests. The main app and the server's tickets are shared by all
 * tests, so each test logs in as a different user.
 */
package y9.autoconfiguration.cas.client;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.garvolor.matcher.RiseAntPathMatcher;

import org.jasig.cas.client.authentication.AuthenticationFilter;
import org.jasig.cas.client.util.AssertionHolder;
import org.jasig.cas.client.validation.Assertion;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/** Login, ticket validation, session user, ignored URLs and logout in Spring Boot apps, against stubs/CasServer.java. */
class CasJobsTest {

    /**
     * Every app that startApp launched, including those a test started itself, so stop() can close
     * them all.
     */
    private static final List<ConfigurableApplicationContext> APPS = new ArrayList<ConfigurableApplicationContext>();

    private static Process cas;

    /**
     * Set in start() before any app starts, because startApp and AntIgnore read it.
     */
    private static String casUrl;

    private static String appUrl;

    /** Answers with the remote user, the thread's assertion and the session attributes. */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @RestController
    static class Application {
        /**
         * Mapped at an ordinary path, at /public/ (ignored by the main app) and at /open/x
         * (ignored by the AntIgnore app); the answer is space-separated, with null for anything
         * missing.
         */
        @GetMapping({"/", "/public/", "/open/x"})
        public String show(final HttpServletRequest request) {
            // Null here means no assertion was bound to the thread for this request, as on ignored
            // URLs.
            Assertion assertion = AssertionHolder.getAssertion();
            StringBuilder text = new StringBuilder().append(request.getRemoteUser()).append(' ')
                .append(assertion == null ? null : assertion.getPrincipal());
            for (String name : new String[] {"loginName", "tenantId", "tenantName", "parentID", "isValidateIE"}) {
                text.append(' ').append(request.getSession().getAttribute(name));
            }
            return text.toString();
        }

        /** An application's own authentication filter that ignores URLs by Ant pattern. */
        @Configuration
        @ConditionalOnProperty("ant-ignore")
        static class AntIgnore {
            @Bean
            public FilterRegistrationBean<AuthenticationFilter> casAuthenticationFilter(final Environment environment) {
                FilterRegistrationBean<AuthenticationFilter> filterBean =
                    new FilterRegistrationBean<AuthenticationFilter>(new AuthenticationFilter());
                filterBean.setOrder(Integer.MIN_VALUE + 2);
                filterBean.addInitParameter("casServerUrlPrefix", casUrl);
                // startApp sets this app's server name to its own URL.
                filterBean.addInitParameter("serverName", environment.getProperty("y9.feature.sso.server-name"));
                filterBean.addInitParameter("ignorePattern", "/open/**");
                filterBean.addInitParameter("ignoreUrlPatternType", RiseAntPathMatcher.class.getName());
                return filterBean;
            }
        }
    }

    @BeforeAll
    static void start() throws IOException {
        int port = freePort();
        // Runs the CAS server file with the current JDK's single-file source launcher; the
        // relative path needs the working directory at the project root, and stderr is merged into
        // the output read below.
        cas = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CasServer.java",
            String.valueOf(port)).redirectErrorStream(true).start();
        // The stand-in prints one line once it listens.
        new BufferedReader(new InputStreamReader(cas.getInputStream())).readLine();
        casUrl = "http://localhost:" + port + "/cas";
        // The main app ignores /public/; the pattern type x still selects the contain matcher,
        // since CasClientConfigurationTest shows that any set value does.
        appUrl = startApp("--y9.feature.sso.ignore-pattern=/public/", "--y9.feature.sso.ignore-url-pattern-type=x");
    }

    @AfterAll
    static void stop() {
        APPS.forEach(ConfigurableApplicationContext::close);
        cas.destroy();
    }

    @BeforeEach
    void newCookieJar() {
        // A new default cookie store for each test, which HttpURLConnection uses, so no test
        // starts with another test's session.
        CookieHandler.setDefault(new CookieManager());
    }

    private static int freePort() throws IOException {
        // Port 0 lets the OS pick any free port; the socket is closed on return so the app or the
        // child process can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String startApp(final String... args) throws IOException {
        int port = freePort();
        String url = "http://localhost:" + port;
        // properties() sets default properties, which command-line args override, so a test can
        // add or change settings through args.
        APPS.add(new SpringApplicationBuilder(Application.class).properties("server.port=" + port,
            "y9.feature.sso.enabled=true", "y9.feature.sso.cas-server-url-prefix=" + casUrl,
            "y9.feature.sso.server-name=" + url).run(args));
        return url;
    }

    private static HttpURLConnection get(final String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        // A redirect comes back as the response, so its Location can be read and checked.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    private static String location(final String url) throws IOException {
        return get(url).getHeaderField("Location");
    }

    private static String body(final String url) throws IOException {
        // HttpURLConnection throws IOException from getInputStream for 4xx and 5xx statuses, so
        // body() suits only successful answers.
        return StreamUtils.copyToString(get(url).getInputStream(), StandardCharsets.UTF_8);
    }

    /** Follows the login redirect to the stand-in and logs in there; gives the app URL with the ticket. */
    private static String ticketUrl(final String user) throws IOException {
        // The inner location is the CAS login URL for the app root, which already has ?service=,
        // so & appends the username and attributes; the server then issues a ticket and redirects
        // back, e.g. to the app root with ?ticket=ST-3, which the outer location returns.
        return location(location(appUrl + "/") + "&username=" + user
            + "&tenantID=t1&tenantName=Acme&parentID=p9&isValidateIE=no");
    }

    @Test
    void loginRedirectNamesTheServiceAndTheSystem() throws IOException {
        String service = "?service=" + URLEncoder.encode(appUrl + "/", "UTF-8");
        // The service parameter is the URL-encoded address the browser asked for.
        assertThat(location(appUrl + "/")).isEqualTo(casUrl + "/login" + service);
        // A second app with y9.systemName=oa puts systemName ahead of service in the login URL.
        String oaUrl = startApp("--y9.systemName=oa");
        assertThat(location(oaUrl + "/"))
            .isEqualTo(casUrl + "/login?systemName=oa&service=" + URLEncoder.encode(oaUrl + "/", "UTF-8"));
    }

    @Test
    void validTicketLogsInOnceAndBindsTheAssertion() throws IOException {
        String ticketUrl = ticketUrl("alice");
        // After validating the ticket the app answers 302 instead of serving the page, and the
        // session cookie now carries the login.
        assertThat(get(ticketUrl).getResponseCode()).isEqualTo(302);
        // Both request.getRemoteUser() and the principal of the thread's assertion give alice.
        assertThat(body(appUrl + "/")).startsWith("alice alice ");
        newCookieJar();
        // With empty cookies the app has no session and validates the ticket again; the server
        // refuses a used ticket, so the app answers with an error status.
        assertThat(get(ticketUrl).getResponseCode()).isGreaterThanOrEqualTo(400);
    }

    @Test
    void sessionHoldsTheLoginNameAndAttributes() throws IOException {
        get(ticketUrl("bob")).getResponseCode();
        // The attributes print as loginName, tenantId, tenantName, parentID, isValidateIE;
        // tenantId is filled from the tenantID attribute sent at login.
        assertThat(body(appUrl + "/")).isEqualTo("bob bob bob t1 Acme p9 no");
    }

    @Test
    void ignoredUrlsAnswerWithoutLogin() throws IOException {
        // No remote user, no assertion and no session attributes: the ignored URL is served
        // without any login.
        assertThat(body(appUrl + "/public/")).isEqualTo("null null null null null null null");
    }

    @Test
    void antPatternOfTheApplicationsOwnFilterSkipsLogin() throws IOException {
        String antUrl = startApp("--ant-ignore=true");
        assertThat(body(antUrl + "/open/x")).startsWith("null null");
        assertThat(location(antUrl + "/public/")).startsWith(casUrl + "/login?");
    }

    @Test
    void backChannelLogoutEndsTheSession() throws IOException {
        get(ticketUrl("carol")).getResponseCode();
        assertThat(body(appUrl + "/")).startsWith("carol carol ");
        // The server posts a logout request to the service URL of each of carol's tickets; the
        // single sign-out filter then ends the session tied to that ticket, so the same cookie now
        // gets a login redirect.
        body(casUrl + "/logout?username=carol");
        assertThat(location(appUrl + "/")).startsWith(casUrl + "/login?");
    }
}
