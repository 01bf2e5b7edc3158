package com.evnoria.util;

import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurityException;
import com.evnoria.xpc.XpcSecurityPlugginParameter;
import com.evnoria.xpc.backend.XpcSecurityImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This default plug-in is very simple. It accepts every login and allows
 * access to anything.
 */
public class AdminSecurityPluggin extends XpcSecurityImpl {
    /**
     * Logger for this class, for use by the class's code.
     */
    static Logger logger = LoggerFactory.getLogger(AdminSecurityPluggin.class);

    /**
     * Default constructor for a security plug-in
     *
     * @throws XpcException
     */
    public AdminSecurityPluggin() throws XpcException {
    }

    /**
     * Log in to the Admin module
     *
     * @param userType
     * @param userName
     * @param password
     * @param details
     * @return True if the login was successful.
     * @throws XpcSecurityException
     * @throws XpcException
     */
    @Override
    public boolean login(
            String userType,
            String userName,
            String password,
            XpcSecurityPlugginParameter details) throws XpcSecurityException, XpcException {
        // Every login succeeds whatever the user type, name, password or details, and no exception
        // is ever thrown here.
        return true;
    }


    /**
     * Every entity and operation is permitted, so access checks that rely on this plug-in never
     * refuse.
     */
    @Override
    public boolean mayAccessEntity(String entityName, String operation) {
        return true;
    }

    @Override
    public boolean mayAccessModule(String name) {
        return true;
    }

    @Override
    public boolean hasRole(String name) {
        // Any role name, including null, is reported as held.
        return true;
    }
}
