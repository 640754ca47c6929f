// Stands in for the Bitbucket host: its NavBuilder, URLs relative to the host's context path, the empty one.
package stubs.host;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.atlassian.bitbucket.nav.NavBuilder;

/**
 * The host's URLs: its context path, and its sign-in page {@code /login} with query parameters.
 */
public class HostNavBuilder implements NavBuilder {

    @Override
    public String buildRelative() {
        return "";
    }

    @Override
    public Login login() {
        StringBuilder query = new StringBuilder();
        return new Login() {
            @Override
            public Login withParam(String name, String value) {
                query.append(query.length() == 0 ? '?' : '&').append(URLEncoder.encode(name, StandardCharsets.UTF_8))
                        .append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
                return this;
            }

            @Override
            public String buildRelative() {
                return "/login" + query;
            }
        };
    }
}
