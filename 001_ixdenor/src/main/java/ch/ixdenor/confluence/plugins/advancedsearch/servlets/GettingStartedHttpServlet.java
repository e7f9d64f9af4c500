/*
 * Answers each GET request by redirecting the client to one fixed external help page, and only
 * logs a failure.
 */
package ch.ixdenor.confluence.plugins.advancedsearch.servlets;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class GettingStartedHttpServlet extends HttpServlet {

    private final Logger logger = Logger.getLogger(getClass());

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {

        try {
            resp.sendRedirect("https://wiki.plugin-vendor.example/x/uiFKBw");
        } catch (IOException e) {
            // The IOException is logged and swallowed, so doGet returns normally without
            // rethrowing it.
            logger.error(e);
        }
    }
}
