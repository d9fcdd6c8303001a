/*
 * Copies attributes of the CAS-authenticated principal into the HTTP session, then passes the
 * request down the chain. doFilter reads the assertion that AssertionHolder keeps for the current
 * thread and hands its principal to saveToSession. It clears that thread-local afterwards, so the
 * holder must be filled earlier on the same thread. In CasClientConfiguration,
 * AssertionThreadLocalFilter is registered one order position before this filter to do that.
 * saveToSession always refreshes isValidateIE, but writes the tenant and login fields only when
 * the session holds no login name or a different one.
 */
package net.garvolor.filter;

import java.io.IOException;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.util.AssertionHolder;
import org.jasig.cas.client.validation.Assertion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Y9CasClientFilter implements Filter {

    private static final Logger LOGGER = LoggerFactory.getLogger(Y9CasClientFilter.class);

    @Override
    public void destroy() {}

    @Override
    public void init(final FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse,
        final FilterChain filterChain) throws IOException, ServletException {

        final HttpServletRequest request = (HttpServletRequest)servletRequest;
        final HttpServletResponse response = (HttpServletResponse)servletResponse;
        // getSession() with no argument creates a session when the request has none, so a session
        // exists from here on.
        final HttpSession session = request.getSession();

        // This is a thread-local read. It yields null when no earlier filter on this thread stored
        // an assertion, and in that case the session is left untouched.
        final Assertion assertion = AssertionHolder.getAssertion();

        // The clear sits in finally so a pooled worker thread never carries this user's assertion
        // into a later request, even when the chain throws.
        try {
            if (session != null && assertion != null) {
                this.saveToSession(assertion.getPrincipal(), session);
            }
            filterChain.doFilter(servletRequest, servletResponse);
        } finally {
            // clear the thread-local assertion
            AssertionHolder.clear();
        }
    }

    private void saveToSession(AttributePrincipal ap, HttpSession session) {

        Map<String, Object> attrs = ap.getAttributes();
        // 疑似多余代码
        String tenantID = (String)attrs.get("tenantID");
        String tenantName = (String)attrs.get("tenantName");
        String tenantLoginName = (String)attrs.get("tenantLoginName");

        String personID = (String)attrs.get("personID");
        String CAID = (String)attrs.get("CAID");
        String isValidateIE = (String)attrs.get("isValidateIE");
        // This runs on every request, whether or not the user changed. A null value removes the
        // session attribute, as the Servlet API defines for setAttribute.
        session.setAttribute("isValidateIE", isValidateIE);

        // When sex is absent it defaults to 1. Otherwise the value is parsed through toString, so
        // "2" and Integer 2 both give 2. A non-numeric value throws NumberFormatException, which
        // propagates out of doFilter after the finally block runs.
        Integer sex = (attrs.get("sex") == null) ? 1 : Integer.valueOf(attrs.get("sex").toString());
        String email = (String)attrs.get("email");
        String mobile = (String)attrs.get("mobile");
        String dn = (String)attrs.get("dn");
        String guidPath = (String)attrs.get("guidPath");
        String name = (String)attrs.get("name");
        String parentID = (String)attrs.get("parentID");
        String IDNum = (String)attrs.get("IDNum");
        String avator = (String)attrs.get("avator");
        String personType = (String)attrs.get("personType");
        String password = (String)attrs.get("password");
        String originalID = (String)attrs.get("originalID");
        Integer original = (attrs.get("original") == null) ? 1 : Integer.valueOf(attrs.get("original").toString());
        // Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" give false.
        Boolean tenantManager =
            (attrs.get("tenantManager") == null) ? false : Boolean.valueOf(attrs.get("tenantManager").toString());
        String roles = (String)attrs.get("roles");
        boolean updateSession = false;
        String loginName = ap.getName();
        String loginNameInSession = (String)session.getAttribute("loginName");
        // Example: a session holding "alice" with principal "bob" triggers an overwrite. A repeat
        // request by "alice" skips it, so tenant fields from her first login stay in place.
        if (loginNameInSession == null) {
            // session未登录
            updateSession = true;
        } else if (!loginNameInSession.equals(loginName)) {
            // session已登陆,但用户名不同
            updateSession = true;
        }

        if (updateSession) {
            // setAttribute throws IllegalStateException on an invalidated session. Catching it
            // here lets the request continue with only a warning logged.
            try {
                session.setAttribute("tenantName", tenantName);
                session.setAttribute("loginName", loginName);
                // The session key is "tenantId", which differs in case from the attribute name
                // "tenantID", so session readers must use this spelling.
                session.setAttribute("tenantId", tenantID);
                session.setAttribute("parentID", parentID);
            } catch (Exception e) {
                LOGGER.warn(e.getMessage(), e);
            }
        }
    }
}
