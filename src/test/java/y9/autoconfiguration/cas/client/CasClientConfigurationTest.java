/*
 * Starts Spring Boot application contexts that contain only auto-configuration and two base CAS
 * settings, then inspects the filter and listener registration beans that the CAS client
 * configuration adds. Each test adds properties to the shared runner; withPropertyValues returns a
 * new runner, so the settings of one run never reach another. The tests fix four rules:
 * registration needs y9.feature.sso.enabled to be exactly true, the six filters take consecutive
 * orders and share URL patterns, settings become init parameters, and an application bean of the
 * same name wins.
 */
package y9.autoconfiguration.cas.client;

import static org.assertj.core.api.Assertions.assertThat;

import org.jasig.cas.client.util.HttpServletRequestWrapperFilter;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** The beans that Spring Boot registers from spring.factories, and the settings they carry. */
class CasClientConfigurationTest {

    /** The six filters in the order the chain must run them. */
    private static final String[] FILTERS = {"singleSignOutFilter", "casAuthenticationFilter",
        "casValidationFilter", "casHttpServletRequestWrapperFilter", "casAssertionThreadLocalFilter",
        "y9CommonFilter"};

    private final WebApplicationContextRunner runner = new WebApplicationContextRunner()
        .withUserConfiguration(Application.class)
        .withPropertyValues("y9.feature.sso.cas-server-url-prefix=http://cas/cas",
            "y9.feature.sso.server-name=http://app");

    /**
     * Declares no beans; it only enables auto-configuration, so every registration the tests find
     * comes from the library.
     */
    @Configuration
    @EnableAutoConfiguration
    static class Application {
    }

    /**
     * Registers a bean named casValidationFilter that holds a filter of another class, so the test
     * can tell whether this bean or the library's survived.
     */
    @Configuration
    static class OwnValidationFilter {
        @Bean
        public FilterRegistrationBean<HttpServletRequestWrapperFilter> casValidationFilter() {
            return new FilterRegistrationBean<HttpServletRequestWrapperFilter>(new HttpServletRequestWrapperFilter());
        }
    }

    /**
     * Looks a registration up by bean name; an absent name makes getBean throw, which fails the
     * test.
     */
    private static FilterRegistrationBean<?> filter(final ApplicationContext context, final String name) {
        return context.getBean(name, FilterRegistrationBean.class);
    }

    @Test
    void switchRegistersTheFiltersAndListenerOnlyWhenTrue() {
        // enabled=true gives exactly the six named filter registrations, plus the single sign-out
        // session listener.
        runner.withPropertyValues("y9.feature.sso.enabled=true").run(context -> assertThat(context)
            .hasBean("singleSignOutHttpSessionListener").getBeans(FilterRegistrationBean.class).containsOnlyKeys(FILTERS));
        // "yes" is not taken as true, and an unrelated property leaves the switch unset; in both
        // cases there is no filter or listener registration at all.
        for (String off : new String[] {"y9.feature.sso.enabled=yes", "unrelated=true"}) {
            runner.withPropertyValues(off).run(context -> assertThat(context)
                .doesNotHaveBean(FilterRegistrationBean.class).doesNotHaveBean(ServletListenerRegistrationBean.class));
        }
    }

    @Test
    void filtersTakeConsecutiveOrdersFromTheDefaultOrTheBaseAndShareTheUrlPatterns() {
        runner.withPropertyValues("y9.feature.sso.enabled=true").run(context -> {
            for (int i = 0; i < FILTERS.length; i++) {
                // Without an order setting, filter i gets Integer.MIN_VALUE + 1 + i, from
                // MIN_VALUE + 1 for singleSignOutFilter to MIN_VALUE + 6 for y9CommonFilter, ahead
                // of nearly every other filter.
                assertThat(filter(context, FILTERS[i]).getOrder()).as(FILTERS[i]).isEqualTo(Integer.MIN_VALUE + 1 + i);
            }
        });
        runner.withPropertyValues("y9.feature.sso.enabled=true", "y9.feature.sso.single-sign-out-filter-order=10",
            "y9.feature.sso.cas-filter-url-patterns=/a/*,/b/*").run(context -> {
                for (int i = 0; i < FILTERS.length; i++) {
                    // With base 10 the orders run from 10 to 15 in FILTERS order, and every
                    // registration carries both patterns in the order given.
                    assertThat(filter(context, FILTERS[i]).getOrder()).as(FILTERS[i]).isEqualTo(10 + i);
                    assertThat(filter(context, FILTERS[i]).getUrlPatterns()).containsExactly("/a/*", "/b/*");
                }
            });
    }

    @Test
    void settingsBecomeInitParametersOfTheCasFilters() {
        runner.withPropertyValues("y9.feature.sso.enabled=true", "y9.systemName=oa",
            "y9.feature.sso.cas-server-url-prefix-for-validation=http://inner/cas", "y9.feature.sso.gateway=true",
            "y9.feature.sso.use-session=false", "y9.feature.sso.redirect-after-validation=false",
            "y9.feature.sso.accept-any-proxy=true", "y9.feature.sso.allowed-proxy-chains=http://p1,http://p2",
            "y9.feature.sso.proxy-callback-url=http://app/cb", "y9.feature.sso.proxy-receptor-url=/cb",
            "y9.feature.sso.ignore-pattern=/public/", "y9.feature.sso.ignore-url-pattern-type=anything")
            .run(context -> {
                // y9.systemName is appended to the login URL as a query parameter, and
                // ignoreUrlPatternType "anything" still yields RiseContainMatcher.
                assertThat(filter(context, "casAuthenticationFilter").getInitParameters())
                    .containsEntry("casServerLoginUrl", "http://cas/cas/login?systemName=oa")
                    .containsEntry("gateway", "true").containsEntry("ignorePattern", "/public/")
                    .containsEntry("ignoreUrlPatternType", "net.garvolor.matcher.RiseContainMatcher");
                // The -for-validation prefix wins over cas-server-url-prefix for validation, and
                // the two proxy chains come out joined by a space.
                assertThat(filter(context, "casValidationFilter").getInitParameters())
                    .containsEntry("casServerUrlPrefix", "http://inner/cas").containsEntry("gateway", "true")
                    .containsEntry("useSession", "false").containsEntry("redirectAfterValidation", "false")
                    .containsEntry("acceptAnyProxy", "true").containsEntry("allowedProxyChains", "http://p1 http://p2")
                    .containsEntry("proxyCallbackUrl", "http://app/cb").containsEntry("proxyReceptorUrl", "/cb");
            });
        runner.withPropertyValues("y9.feature.sso.enabled=true").run(context -> {
            // With only the base settings there is no systemName query, no ignoreUrlPatternType
            // entry, and validation falls back to the main prefix.
            assertThat(filter(context, "casAuthenticationFilter").getInitParameters())
                .containsEntry("casServerLoginUrl", "http://cas/cas/login").doesNotContainKey("ignoreUrlPatternType");
            assertThat(filter(context, "casValidationFilter").getInitParameters())
                .containsEntry("casServerUrlPrefix", "http://cas/cas");
        });
    }

    @Test
    void anApplicationBeanReplacesOnlyTheBeanOfItsName() {
        runner.withUserConfiguration(OwnValidationFilter.class).withPropertyValues("y9.feature.sso.enabled=true")
            .run(context -> {
                // The application's bean takes the place of the library's casValidationFilter,
                // while the other five registrations are still made, so the set of names is
                // unchanged.
                assertThat(filter(context, "casValidationFilter").getFilter())
                    .isInstanceOf(HttpServletRequestWrapperFilter.class);
                assertThat(context).getBeans(FilterRegistrationBean.class).containsOnlyKeys(FILTERS);
            });
    }
}
