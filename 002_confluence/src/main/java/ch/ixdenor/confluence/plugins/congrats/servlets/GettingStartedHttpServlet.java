package ch.ixdenor.confluence.plugins.congrats.servlets;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Redirects the user to the getting started page.
 *
 */
public class GettingStartedHttpServlet extends HttpServlet {
    private final Logger logger = Logger.getLogger(this.getClass());

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        try {
            // Redirect to the Getting Started page
            resp.sendRedirect("https://wiki.vendor.example/x/fgVgBg");
        } catch (IOException e) {
            logger.error(e);
        }
    }
}
