/*
 * Each setPattern call adds comma-separated, trimmed entries, drops blank ones and keeps those
 * from earlier calls.
 */
package net.garvolor.matcher;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class MatchersTest {

    @Test
    void containMatcherFindsTrimmedEntriesOutsideTheQueryAndFragment() {
        RiseContainMatcher matcher = new RiseContainMatcher();
        matcher.setPattern(" /api , ,");
        matcher.setPattern("/static/");
        assertThat(matcher.matches("http://h/apix/1")).isTrue();
        assertThat(matcher.matches("http://h/static/a.css")).isTrue();
        // The text contains /api in //api.h, yet this fails, so only the path is searched, not
        // scheme or host; /apix still matches as a substring.
        assertThat(matcher.matches("http://api.h/x")).isFalse();
        assertThat(matcher.matches("http://h/x?to=/api")).isFalse();
        assertThat(matcher.matches("http://h/x#/api")).isFalse();
    }

    @Test
    void antMatcherMatchesWholeSegmentsOfTheNormalisedPath() {
        RiseAntPathMatcher matcher = new RiseAntPathMatcher();
        matcher.setPattern(" , /api/* ");
        matcher.setPattern("/open/**");
        // The path is cut at ;, ? and #, so this is checked as /api/1, which * matches as one
        // segment.
        assertThat(matcher.matches("/api;jsessionid=X/1?q=/a/b#f")).isTrue();
        assertThat(matcher.matches("/api/1#/x")).isTrue();
        assertThat(matcher.matches("http://h:8080/open/a/b")).isTrue();
        assertThat(matcher.matches("/apix/1")).isFalse();
    }
}
