/*
 * Implements the CAS URL matcher strategy with Ant-style patterns. setPattern fills a list from a
 * comma-separated string. matches reduces the request URL to its bare path and returns true on the
 * first pattern that matches. With no patterns it returns false.
 */
package net.garvolor.matcher;

import java.util.ArrayList;
import java.util.List;

import org.jasig.cas.client.authentication.UrlPatternMatcherStrategy;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.StringUtils;

public class RiseAntPathMatcher implements UrlPatternMatcherStrategy {
    /**
     * Patterns accumulate across setPattern calls and are never cleared.
     */
    private List<String> patternList = new ArrayList<String>();

    private AntPathMatcher matcher = new AntPathMatcher();

    @Override
    public boolean matches(final String url) {
        boolean contain = false;
        String path = pathOf(url);
        for (String pattern : patternList) {
            if (matcher.match(pattern, path)) {
                contain = true;
                break;
            }
        }
        return contain;
    }

    /**
     * Strips the query, then the fragment, then the scheme and host (CAS passes the whole request
     * URL) and ";..." segment parameters. For example, "http://h/a;jsessionid=X/b?q=1#f" becomes
     * "/a/b".
     */
    private static String pathOf(final String url) {
        String path = url;
        int queryIndex = path.indexOf('?');
        if (queryIndex >= 0) {
            path = path.substring(0, queryIndex);
        }
        int fragmentIndex = path.indexOf('#');
        if (fragmentIndex >= 0) {
            path = path.substring(0, fragmentIndex);
        }
        // The regex is anchored at the start, so only a leading scheme and host are removed. A
        // relative URL such as "/a" passes through unchanged.
        return path.replaceFirst("^[^/:]+://[^/]*", "").replaceAll(";[^/]*", "");
    }

    @Override
    public void setPattern(final String pattern) {
        String[] ss = pattern.split(",");
        for (String s : ss) {
            if (StringUtils.hasText(s)) {
                patternList.add(s.trim());
            }
        }
    }
}
