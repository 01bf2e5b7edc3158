package com.evnoria.util;

import com.evnoria.ui.UiModuleApplicationUrls;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class specifies the location of the URL's used by the utility
 * modules, such as the login pages.
 */
public class EvnoriaUtilUrls implements UiModuleApplicationUrls, Serializable {

    private static final long serialVersionUID = -5266133101905844116L;

    /**
     * This is the user type used for login by the utility modules. XpcServlet passes the same
     * literal to its own login call, so a change here must be matched there.
     */
    public static final String USER_TYPE = "norbelio.admin";

    /**
     * Returns the URL called when a login attempt fails
     *
     * @param req The current HTTP request
     * @param res The current HTTP response
     * @return A URL
     */
    public String getBadLoginUrl(
            HttpServletRequest req,
            HttpServletResponse res) {
        // All of these URLs are fixed and ignore the request and response, so they stay constant
        // for the life of the application.
        return "/evnoria/util/basic/badLogin.jsp";
    }


    /**
     * Returns the URL called when a error occurs such as an unloaded module.
     * This value should be fixed for the duration of the application.
     *
     * @param req The current HTTP request
     * @param res The current HTTP response
     * @return A URL
     */
    public String getErrorUrl(
            HttpServletRequest req,
            HttpServletResponse res) {
        return "/evnoria/util/basic/error.jsp";
    }


    /**
     * Returns the URL called when the user needs to log in, or the session
     * has timed out.
     * This value should be fixed for the duration of the application.
     *
     * @param req The current HTTP request
     * @param res The current HTTP response
     * @return A URL
     */
    public String getLoginUrl(
            HttpServletRequest req,
            HttpServletResponse res) {
        return "/evnoria/util/basic/login.jsp";
    }


    /**
     * Returns the URL called when the user logs out
     * This value should be fixed for the duration of the application.
     *
     * @param req The current HTTP request
     * @param res The current HTTP response
     * @return A URL
     */
    public String getLogoutUrl(
            HttpServletRequest req,
            HttpServletResponse res) {
        return "/evnoria/util/basic/loggedOut.jsp";
    }


    /**
     * Returns the URL called when a timeout occurs.
     * This value should be fixed for the duration of the application.
     *
     * @param req The current HTTP request
     * @param res The current HTTP response
     * @return A URL
     */
    public String getTimeoutUrl(
            HttpServletRequest req,
            HttpServletResponse res) {
        return "/evnoria/util/basic/timeout.jsp";
    }


    /**
     * Returns the User Type for login
     * This value should be fixed for the duration of the application.
     *
     * @return The User Type for login
     */
    public String getUserType() {
        // This returns the constant rather than a value taken from the request.
        return USER_TYPE;
    }

}
