// Stands in for the Bitbucket host: its sign-in.
package stubs.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.Nullable;

/**
 * The host's sign-in: HTTP Basic with a user name of the seed file; the
 * password is not checked. The signed-in user is the request's user principal (and so the JAX-RS
 * {@code SecurityContext}'s) and {@link #getCurrentUser()} while the request runs. A request without
 * credentials runs anonymously; an unknown user name gets 401.
 */
public class SignIn implements Filter {

    private static final ThreadLocal<Seed.User> CURRENT_USER = new ThreadLocal<>();

    private final Seed seed;

    public SignIn(Seed seed) {
        this.seed = seed;
    }

    /** The user signed in to the request this thread serves, or null. */
    @Nullable
    public static Seed.User getCurrentUser() {
        return CURRENT_USER.get();
    }

    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        String header = ((HttpServletRequest) request).getHeader("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            chain.doFilter(request, response);
            return;
        }
        String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        Seed.User user = seed.getUser(credentials.split(":", 2)[0]);
        if (user == null) {
            ((HttpServletResponse) response).setHeader("WWW-Authenticate", "Basic realm=\"host\"");
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        Principal principal = user::getName;
        CURRENT_USER.set(user);
        try {
            chain.doFilter(new HttpServletRequestWrapper((HttpServletRequest) request) {
                @Override
                public Principal getUserPrincipal() {
                    return principal;
                }

                @Override
                public String getRemoteUser() {
                    return user.getName();
                }

                @Override
                public String getAuthType() {
                    return BASIC_AUTH;
                }
            }, response);
        } finally {
            CURRENT_USER.remove();
        }
    }
}
