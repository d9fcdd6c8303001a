/*
 * Spring Boot configuration, active only when y9.feature.sso.enabled is "true", that registers the
 * CAS client chain and its session listener. Each bean can be replaced by defining a bean of the
 * same name. The filters take consecutive orders, starting from singleSignOutFilterOrder or
 * Integer.MIN_VALUE + 1: sign-out, authentication, ticket validation, request wrapping, assertion
 * thread-local, then Y9CasClientFilter. Because of this sequence the assertion is validated and
 * placed on the thread before Y9CasClientFilter reads it. Every filter is mapped to
 * casFilterUrlPatterns when that list is non-empty.
 */
package y9.autoconfiguration.cas.client;

import net.garvolor.Y9CasClientProperties;
import net.garvolor.filter.Y9CasClientFilter;

import org.jasig.cas.client.authentication.AuthenticationFilter;
import org.jasig.cas.client.session.SingleSignOutFilter;
import org.jasig.cas.client.session.SingleSignOutHttpSessionListener;
import org.jasig.cas.client.util.AssertionThreadLocalFilter;
import org.jasig.cas.client.util.HttpServletRequestWrapperFilter;
import org.jasig.cas.client.validation.Cas30ProxyReceivingTicketValidationFilter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

@Configuration
@ConditionalOnProperty(name = "y9.feature.sso.enabled", havingValue = "true")
@EnableConfigurationProperties(Y9CasClientProperties.class)
public class CasClientConfiguration {

    /**
     * The listener is registered with no URL mapping because it reacts to session destruction,
     * which lets CAS single sign-out drop its record of that session.
     */
    @Bean
    @ConditionalOnMissingBean(name = "singleSignOutHttpSessionListener")
    public ServletListenerRegistrationBean<SingleSignOutHttpSessionListener> singleSignOutHttpSessionListener() {
        ServletListenerRegistrationBean<SingleSignOutHttpSessionListener> listenerBean =
            new ServletListenerRegistrationBean<SingleSignOutHttpSessionListener>();
        listenerBean.setListener(new SingleSignOutHttpSessionListener());
        return listenerBean;
    }

    @Bean
    @ConditionalOnMissingBean(name = "singleSignOutFilter")
    public FilterRegistrationBean<SingleSignOutFilter> singleSignOutFilter(Y9CasClientProperties configProps) {
        FilterRegistrationBean<SingleSignOutFilter> filterBean =
            new FilterRegistrationBean<SingleSignOutFilter>();
        filterBean.setFilter(new SingleSignOutFilter());
        if (configProps.getCasFilterUrlPatterns().size() > 0) {
            filterBean.setUrlPatterns(configProps.getCasFilterUrlPatterns());
        }
        if (configProps.getSingleSignOutFilterOrder() != null) {
            filterBean.setOrder(configProps.getSingleSignOutFilterOrder());
        } else {
            // Integer.MIN_VALUE + 1 puts sign-out at the front, ahead of the authentication filter
            // at + 2.
            filterBean.setOrder(Integer.MIN_VALUE + 1);
        }
        filterBean.addInitParameter("casServerUrlPrefix", configProps.getCasServerUrlPrefix());
        return filterBean;
    }

    @Bean
    @ConditionalOnMissingBean(name = "casAuthenticationFilter")
    public FilterRegistrationBean casAuthenticationFilter(Y9CasClientProperties configProps,
        Environment environment) {
        FilterRegistrationBean filterBean = new FilterRegistrationBean();
        filterBean.setFilter(new AuthenticationFilter());
        // Each later filter adds 1 to 5 to the configured order. For example, order 10 gives 10
        // through 15. A configured order within 5 of Integer.MAX_VALUE wraps to a negative number
        // and moves those filters to the front.
        if (configProps.getSingleSignOutFilterOrder() != null) {
            filterBean.setOrder(configProps.getSingleSignOutFilterOrder() + 1);
        } else {
            filterBean.setOrder(Integer.MIN_VALUE + 2);
        }
        filterBean.addInitParameter("casServerUrlPrefix", configProps.getCasServerUrlPrefix());
        filterBean.addInitParameter("serverName", configProps.getServerName());
        // Example: the prefix P with systemName "oa" gives P + "/login?systemName=oa". The name is
        // appended without URL encoding.
        String systemName = environment.getProperty("y9.systemName");
        if (StringUtils.hasText(systemName)) {
            filterBean.addInitParameter("casServerLoginUrl",
                configProps.getCasServerUrlPrefix() + "/login?systemName=" + systemName);
        } else {
            filterBean.addInitParameter("casServerLoginUrl",
                configProps.getCasServerUrlPrefix() + "/login");
        }
        // The pattern text is passed as-is and is read by whichever matcher strategy the library
        // selects.
        if (configProps.getIgnorePattern() != null) {
            filterBean.addInitParameter("ignorePattern", configProps.getIgnorePattern());
        }
        // Any non-null value selects RiseContainMatcher, and the configured value itself is not
        // passed on. When the value is null, the library's default strategy applies.
        if (configProps.getIgnoreUrlPatternType() != null) {
            filterBean.addInitParameter("ignoreUrlPatternType",
                "net.garvolor.matcher.RiseContainMatcher");
        }
        if (configProps.getCasFilterUrlPatterns().size() > 0) {
            filterBean.setUrlPatterns(configProps.getCasFilterUrlPatterns());
        }
        // Gateway is set only when configured. When it is absent, the library default stays in
        // effect.
        if (configProps.getGateway() != null) {
            filterBean.addInitParameter("gateway", String.valueOf(configProps.getGateway()));
        }
        return filterBean;
    }

    @Bean
    @ConditionalOnMissingBean(name = "casValidationFilter")
    public FilterRegistrationBean casValidationFilter(Y9CasClientProperties configProps) {
        FilterRegistrationBean filterBean = new FilterRegistrationBean();
        filterBean.setFilter(new Cas30ProxyReceivingTicketValidationFilter());
        if (configProps.getSingleSignOutFilterOrder() != null) {
            filterBean.setOrder(configProps.getSingleSignOutFilterOrder() + 2);
        } else {
            filterBean.setOrder(Integer.MIN_VALUE + 3);
        }
        // A separate validation prefix lets ticket validation go to a different CAS address than
        // the browser login redirect. A blank or null value falls back to the main prefix.
        if (StringUtils.hasText(configProps.getCasServerUrlPrefixForValidation())) {
            filterBean.addInitParameter("casServerUrlPrefix",
                configProps.getCasServerUrlPrefixForValidation());
        } else {
            filterBean.addInitParameter("casServerUrlPrefix",
                configProps.getCasServerUrlPrefix());
        }
        filterBean.addInitParameter("serverName", configProps.getServerName());
        filterBean.addInitParameter("encoding", "UTF-8");
        if (configProps.getCasFilterUrlPatterns().size() > 0) {
            filterBean.setUrlPatterns(configProps.getCasFilterUrlPatterns());
        }
        if (configProps.getGateway() != null) {
            filterBean.addInitParameter("gateway", String.valueOf(configProps.getGateway()));
        }
        if (configProps.getUseSession() != null) {
            filterBean.addInitParameter("useSession",
                String.valueOf(configProps.getUseSession()));
        }
        if (configProps.getRedirectAfterValidation() != null) {
            filterBean.addInitParameter("redirectAfterValidation",
                String.valueOf(configProps.getRedirectAfterValidation()));
        }
        if (configProps.getAcceptAnyProxy() != null) {
            filterBean.addInitParameter("acceptAnyProxy",
                String.valueOf(configProps.getAcceptAnyProxy()));
        }
        // The list is joined into one space-separated string. For example, ["a","b"] becomes "a
        // b".
        if (configProps.getAllowedProxyChains().size() > 0) {
            filterBean.addInitParameter("allowedProxyChains", StringUtils
                .collectionToDelimitedString(configProps.getAllowedProxyChains(), " "));
        }
        // The proxy callback and receptor URLs are added only when set, so proxy-ticket handling
        // stays off unless configured.
        if (configProps.getProxyCallbackUrl() != null) {
            filterBean.addInitParameter("proxyCallbackUrl", configProps.getProxyCallbackUrl());
        }
        if (configProps.getProxyReceptorUrl() != null) {
            filterBean.addInitParameter("proxyReceptorUrl", configProps.getProxyReceptorUrl());
        }
        return filterBean;
    }

    /**
     * Runs after validation so the wrapped request can expose the validated CAS principal through
     * getRemoteUser and getUserPrincipal.
     */
    @Bean
    @ConditionalOnMissingBean(name = "casHttpServletRequestWrapperFilter")
    public FilterRegistrationBean<HttpServletRequestWrapperFilter> casHttpServletRequestWrapperFilter(
        Y9CasClientProperties configProps) {
        FilterRegistrationBean<HttpServletRequestWrapperFilter> filterBean =
            new FilterRegistrationBean<HttpServletRequestWrapperFilter>();
        filterBean.setFilter(new HttpServletRequestWrapperFilter());
        if (configProps.getCasFilterUrlPatterns().size() > 0) {
            filterBean.setUrlPatterns(configProps.getCasFilterUrlPatterns());
        }
        if (configProps.getSingleSignOutFilterOrder() != null) {
            filterBean.setOrder(configProps.getSingleSignOutFilterOrder() + 3);
        } else {
            filterBean.setOrder(Integer.MIN_VALUE + 4);
        }
        return filterBean;
    }

    /**
     * Copies the validated assertion into AssertionHolder for the rest of the chain. It must stay
     * ordered before y9CommonFilter, which reads that holder and clears it.
     */
    @Bean
    @ConditionalOnMissingBean(name = "casAssertionThreadLocalFilter")
    public FilterRegistrationBean<AssertionThreadLocalFilter> casAssertionThreadLocalFilter(
        Y9CasClientProperties configProps) {
        FilterRegistrationBean<AssertionThreadLocalFilter> filterBean =
            new FilterRegistrationBean<AssertionThreadLocalFilter>();
        filterBean.setFilter(new AssertionThreadLocalFilter());
        if (configProps.getSingleSignOutFilterOrder() != null) {
            filterBean.setOrder(configProps.getSingleSignOutFilterOrder() + 4);
        } else {
            filterBean.setOrder(Integer.MIN_VALUE + 5);
        }
        if (configProps.getCasFilterUrlPatterns().size() > 0) {
            filterBean.setUrlPatterns(configProps.getCasFilterUrlPatterns());
        }
        return filterBean;
    }

    /**
     * Registered last in the chain, at + 5 or Integer.MIN_VALUE + 6, so the thread-local assertion
     * is already set when it runs.
     */
    @Bean
    @ConditionalOnMissingBean(name = "y9CommonFilter")
    public FilterRegistrationBean<Y9CasClientFilter> y9CommonFilter(Y9CasClientProperties configProps) {
        FilterRegistrationBean<Y9CasClientFilter> filterBean =
            new FilterRegistrationBean<Y9CasClientFilter>();
        filterBean.setFilter(new Y9CasClientFilter());
        if (configProps.getSingleSignOutFilterOrder() != null) {
            filterBean.setOrder(configProps.getSingleSignOutFilterOrder() + 5);
        } else {
            filterBean.setOrder(Integer.MIN_VALUE + 6);
        }
        if (configProps.getCasFilterUrlPatterns().size() > 0) {
            filterBean.setUrlPatterns(configProps.getCasFilterUrlPatterns());
        }
        return filterBean;
    }
}
