/*
 * Starts an embedded Spring Boot web server and answers GET / and /public/ with one text line
 * built from the request's remote user and five fixed session attribute names.
 */
package example;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * A web application with the library on its classpath: it shows who CAS logged in and what
 * Y9CasClientFilter put into the session.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    public static void main(final String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @GetMapping({"/", "/public/"})
    public String show(final HttpServletRequest request) {
        StringBuilder text = new StringBuilder("user=" + request.getRemoteUser());
        // getSession() creates a session when the request has none, so a first visit still
        // answers, with every value printed as null, e.g. user=null loginName=null ...
        // isValidateIE=null.
        HttpSession session = request.getSession();
        for (String name : new String[] {"loginName", "tenantId", "tenantName", "parentID", "isValidateIE"}) {
            text.append(' ').append(name).append('=').append(session.getAttribute(name));
        }
        return text.append('\n').toString();
    }
}
