package com.evnoria.util;

import javax.servlet.http.HttpServlet;

/**
 * Servlet with no behaviour of its own.
 */
public class JmsXpcServlet extends HttpServlet {

}
