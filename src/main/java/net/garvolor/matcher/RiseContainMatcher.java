/*
 * Implements the CAS URL matcher strategy as a plain substring test. setPattern fills the list
 * from comma-separated text. matches returns true when any pattern occurs anywhere in the
 * normalised path.
 */
package net.garvolor.matcher;

import java.util.ArrayList;
import java.util.List;

import org.jasig.cas.client.authentication.UrlPatternMatcherStrategy;
import org.springframework.util.StringUtils;

public class RiseContainMatcher implements UrlPatternMatcherStrategy {
    private List<String> patternList = new ArrayList<String>();

    @Override
    public boolean matches(final String url) {
        boolean contain = false;
        String path = pathOf(url);
        for (String pattern : patternList) {
            // The test is case-sensitive. Example: "/static" matches "/app/static/x.js" and also
            // "/staticfoo".
            if (path.contains(pattern)) {
                contain = true;
                break;
            }
        }
        return contain;
    }

    /**
     * Same normalisation as the Ant matcher: the query, fragment, scheme and host, and ";..."
     * parameters are removed before the substring test.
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
        // replaceAll strips a ";..." parameter from every path segment, not just the last one.
        return path.replaceFirst("^[^/:]+://[^/]*", "").replaceAll(";[^/]*", "");
    }

    @Override
    public void setPattern(final String pattern) {
        // Blank items are dropped and the rest are trimmed. For example, " /js ,," adds only
        // "/js".
        String[] ss = pattern.split(",");
        for (String s : ss) {
            if (StringUtils.hasText(s)) {
                patternList.add(s.trim());
            }
        }
    }
}
