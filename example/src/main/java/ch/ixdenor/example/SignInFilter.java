package ch.ixdenor.example;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Sign-in stand-in: the request names its user with os_username or HTTP basic auth (the password is
 * not checked); that user is the logged-in user while the request runs.
 */
public class SignInFilter implements Filter {
  private static final Pattern OS_USERNAME = Pattern.compile("(?:^|&)os_username=([^&]*)");
  private final UserAccessor userAccessor;

  public SignInFilter(UserAccessor userAccessor) {
    this.userAccessor = userAccessor;
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    // Read from the query alone, so that a posted form stays for the resource to read.
    Matcher query = OS_USERNAME.matcher(String.valueOf(((HttpServletRequest) request).getQueryString()));
    String username = query.find() ? query.group(1) : null;
    String authorization = ((HttpServletRequest) request).getHeader("Authorization");
    if (username == null && authorization != null && authorization.startsWith("Basic ")) {
      username = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":")[0];
    }
    AuthenticatedUserThreadLocal.set(userAccessor.getUserByName(username));
    try {
      chain.doFilter(request, response);
    } finally {
      AuthenticatedUserThreadLocal.set(null);
    }
  }

  @Override
  public void init(FilterConfig filterConfig) {
  }

  @Override
  public void destroy() {
  }
}
