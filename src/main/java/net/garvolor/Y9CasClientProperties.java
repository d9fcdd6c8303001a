/*
 * Spring Boot binds these values through the setters from keys under the y9.feature.sso prefix;
 * relaxed binding maps kebab-case keys such as cas-server-url-prefix to these fields. The getters
 * hand out the stored objects themselves, so the two lists they return are the live ones, and a
 * list setter replaces the whole list.
 */
package net.garvolor;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The y9.feature.sso.* settings read by CasClientConfiguration. Unset values stay null, so the
 * configuration passes on only what was set; the two lists are empty by default.
 */
@ConfigurationProperties(prefix = "y9.feature.sso")
public class Y9CasClientProperties {
    private String casServerUrlPrefix;
    private String casServerUrlPrefixForValidation;
    private String serverName;
    private String ignorePattern;
    /**
     * In the configuration test any set value, even "anything", turns into RiseContainMatcher as
     * the filter parameter, and an unset value leaves the parameter out.
     */
    private String ignoreUrlPatternType;
    private String proxyCallbackUrl;
    private String proxyReceptorUrl;
    /**
     * Order of the first of the six CAS filters; the rest take consecutive orders, so 10 gives 10
     * to 15. When unset they start at Integer.MIN_VALUE + 1.
     */
    private Integer singleSignOutFilterOrder;
    private Boolean gateway;
    private Boolean useSession;
    private Boolean redirectAfterValidation;
    private Boolean acceptAnyProxy;
    private List<String> casFilterUrlPatterns = new ArrayList<String>();
    private List<String> allowedProxyChains = new ArrayList<String>();

    public String getCasServerUrlPrefix() {
        return casServerUrlPrefix;
    }

    public void setCasServerUrlPrefix(String casServerUrlPrefix) {
        this.casServerUrlPrefix = casServerUrlPrefix;
    }

    public String getCasServerUrlPrefixForValidation() {
        return casServerUrlPrefixForValidation;
    }

    public void setCasServerUrlPrefixForValidation(String casServerUrlPrefixForValidation) {
        this.casServerUrlPrefixForValidation = casServerUrlPrefixForValidation;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getIgnorePattern() {
        return ignorePattern;
    }

    public void setIgnorePattern(String ignorePattern) {
        this.ignorePattern = ignorePattern;
    }

    public String getIgnoreUrlPatternType() {
        return ignoreUrlPatternType;
    }

    public void setIgnoreUrlPatternType(String ignoreUrlPatternType) {
        this.ignoreUrlPatternType = ignoreUrlPatternType;
    }

    public String getProxyCallbackUrl() {
        return proxyCallbackUrl;
    }

    public void setProxyCallbackUrl(String proxyCallbackUrl) {
        this.proxyCallbackUrl = proxyCallbackUrl;
    }

    public String getProxyReceptorUrl() {
        return proxyReceptorUrl;
    }

    public void setProxyReceptorUrl(String proxyReceptorUrl) {
        this.proxyReceptorUrl = proxyReceptorUrl;
    }

    public Integer getSingleSignOutFilterOrder() {
        return singleSignOutFilterOrder;
    }

    public void setSingleSignOutFilterOrder(Integer singleSignOutFilterOrder) {
        this.singleSignOutFilterOrder = singleSignOutFilterOrder;
    }

    public Boolean getGateway() {
        return gateway;
    }

    public void setGateway(Boolean gateway) {
        this.gateway = gateway;
    }

    public Boolean getUseSession() {
        return useSession;
    }

    public void setUseSession(Boolean useSession) {
        this.useSession = useSession;
    }

    public Boolean getRedirectAfterValidation() {
        return redirectAfterValidation;
    }

    public void setRedirectAfterValidation(Boolean redirectAfterValidation) {
        this.redirectAfterValidation = redirectAfterValidation;
    }

    public Boolean getAcceptAnyProxy() {
        return acceptAnyProxy;
    }

    public void setAcceptAnyProxy(Boolean acceptAnyProxy) {
        this.acceptAnyProxy = acceptAnyProxy;
    }

    /**
     * Returns the field itself, so adding to the result changes these settings.
     */
    public List<String> getCasFilterUrlPatterns() {
        return casFilterUrlPatterns;
    }

    public void setCasFilterUrlPatterns(List<String> casFilterUrlPatterns) {
        this.casFilterUrlPatterns = casFilterUrlPatterns;
    }

    public List<String> getAllowedProxyChains() {
        return allowedProxyChains;
    }

    public void setAllowedProxyChains(List<String> allowedProxyChains) {
        this.allowedProxyChains = allowedProxyChains;
    }
}
