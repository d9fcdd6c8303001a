/*
 * Calls Y9CasClientFilter directly with mock requests that share one session, binding a CAS
 * assertion to the thread beforehand when a user is given. Each call checks, even on failure, that
 * the filter cleared the thread's assertion, and the tests read the session afterwards to see
 * which attributes were written or kept.
 */
package net.garvolor.filter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.HashMap;
import java.util.Map;

import org.jasig.cas.client.authentication.AttributePrincipalImpl;
import org.jasig.cas.client.util.AssertionHolder;
import org.jasig.cas.client.validation.AssertionImpl;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

class Y9CasClientFilterTest {

    /**
     * Shared by every request() call within one test, so later calls see what earlier ones stored;
     * JUnit creates a new instance per test method, so tests do not share it.
     */
    private final MockHttpSession session = new MockHttpSession();

    /** One request with the given user (none when null) and attribute name/value pairs bound to the thread. */
    private MockFilterChain request(final String loginName, final String... attributes) throws Exception {
        Map<String, Object> attrs = new HashMap<String, Object>();
        // The varargs must come in name, value pairs, so their count must be even.
        for (int i = 0; i < attributes.length; i += 2) {
            attrs.put(attributes[i], attributes[i + 1]);
        }
        if (loginName != null) {
            AssertionHolder.setAssertion(new AssertionImpl(new AttributePrincipalImpl(loginName, attrs)));
        }
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setSession(session);
        MockFilterChain chain = new MockFilterChain();
        try {
            new Y9CasClientFilter().doFilter(request, new MockHttpServletResponse(), chain);
        } finally {
            // Runs even when the filter throws: a leftover assertion would otherwise leak into the
            // next request served on this thread.
            assertThat(AssertionHolder.getAssertion()).isNull();
        }
        return chain;
    }

    @Test
    void attributesAreRewrittenOnlyWhenTheLoginNameChanges() throws Exception {
        request("alice", "tenantName", "A", "isValidateIE", "1");
        request("alice", "tenantName", "B", "isValidateIE", "2");
        assertThat(session.getAttribute("tenantName")).isEqualTo("A");
        // The second alice request keeps tenantName A but replaces isValidateIE with 2, so
        // isValidateIE is refreshed on every request while the other attributes are written only
        // on a new loginName.
        assertThat(session.getAttribute("isValidateIE")).isEqualTo("2");
        request("bob", "tenantName", "B");
        assertThat(session.getAttribute("loginName")).isEqualTo("bob");
        assertThat(session.getAttribute("tenantName")).isEqualTo("B");
        // bob's attributes lack isValidateIE, so switching users sets it to null rather than
        // keeping alice's value.
        assertThat(session.getAttribute("isValidateIE")).isNull();
    }

    @Test
    void withoutAssertionTheSessionIsUntouchedAndTheChainRuns() throws Exception {
        session.setAttribute("isValidateIE", "1");
        assertThat(request(null).getRequest()).isNotNull();
        assertThat(session.getAttribute("isValidateIE")).isEqualTo("1");
    }

    @Test
    void nonNumericSexFailsTheRequest() {
        // A sex attribute that is not a number makes doFilter throw NumberFormatException, and
        // request() still checks that the assertion was cleared.
        assertThatThrownBy(() -> request("alice", "sex", "male")).isInstanceOf(NumberFormatException.class);
    }
}
