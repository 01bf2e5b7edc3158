/*
 * Base class for security plug-ins that keeps one logged-in user's state and leaves access
 * decisions to subclasses. The static login resolves the user type from XpcConfig, loads the class
 * named as its SecurityPluggin by reflection, and calls that instance's abstract login with the
 * inner store, which the plugin may fill with values, XML and secure values. Afterwards it records
 * the user type, the user name only on success, and a loginOK value of Y or N. The outer getters,
 * setters and removers forward to that one store, so data the plugin put there during login is
 * visible to later callers.
 */
package com.evnoria.xpc.backend;

import com.evnoria.data.XData;
import com.evnoria.misc.AltLang;
import com.evnoria.xpc.XpcConfig;
import com.evnoria.xpc.XpcConfigException;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;
import com.evnoria.xpc.XpcSecurityAccessController;
import com.evnoria.xpc.XpcSecurityException;
import com.evnoria.xpc.XpcSecurityPlugginParameter;

import java.util.Hashtable;

import javax.servlet.http.HttpSession;

/**
 * XpcSecurity implementation for pluggins
 */
public abstract class XpcSecurityImpl extends XpcSecurity implements XpcSecurityAccessController {

  /**
   * Backing store for values, XML documents, secure values and preferences; it is the same object
   * handed to the plugin's login, so whatever the plugin stores there is what the getters return
   * afterwards.
   */
  private SecurityInternalInfo info = new SecurityInternalInfo();
  /**
   * Set only by the static login, and left null when the plugin rejects the credentials.
   */
  private String userName;
  private String userType;

  public XpcSecurityImpl() throws XpcException {
  }

  public XpcSecurityImpl(HttpSession session, String beanName) throws XpcException {
  }

  // XpcSecurity methods:
  /*
   * (non-Javadoc)
   * 
   * @see com.evnoria.xpc.XpcSecurity#getSecureValue(java.lang.String)
   */
  @Override
  public Object getSecureValue(String name) {
    return this.info.getSecureValue(name);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.evnoria.xpc.XpcSecurity#getString(java.lang.String)
   */
  @Override
  public String getString(String name) {
    // The cast throws ClassCastException if a non-String value was stored under this name; a
    // missing name yields the empty string instead of null.
    String val = (String) this.info.getValue(name);
    // Jump through a couple of hoops to avoid a null reference
    if (val == null) {
      val = "";
    }
    return val;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.evnoria.xpc.XpcSecurity#getUserName()
   */
  @Override
  public String getUserName() {
    return this.userName;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.evnoria.xpc.XpcSecurity#getUserPreference(java.lang.String)
   */
  @Override
  public String getUserPreference(String name) {
    // Returns null when no preference exists under the name.
    return this.info.userPreferences.get(name);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.evnoria.xpc.XpcSecurity#getUserPreferences()
   */
  @Override
  public Hashtable<String, String> getUserPreferences() {
    // Hands out the live table, so changes made through it alter this object's preferences
    // directly.
    return this.info.userPreferences;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.evnoria.xpc.XpcSecurity#getUserType()
   */
  @Override
  public String getUserType() {
    return this.userType;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.evnoria.xpc.XpcSecurity#getValue(java.lang.String)
   */
  @Override
  public Object getValue(String name) {
    return this.info.getValue(name);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.evnoria.xpc.XpcSecurity#getValueNames()
   */
  @Override
  public Iterable<String> getValueNames() {
    return this.info.getValueNames();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.evnoria.xpc.XpcSecurity#getXml(java.lang.String, int)
   */
  @Override
  public XData getXml(String name, int actionIfNotFound) throws XpcException {
    // Reads the XML store only, so a name never set with setXml yields null.
    return this.info.getXml(name);
  }

  /**
   * Example: if the configured plugin accepts the credentials, the result has the given user name
   * and loginOK set to Y; on rejection the user name is null and loginOK is N, but an object is
   * still returned rather than an exception thrown.
   */
  public static XpcSecurityImpl login(String userType, String userName, String password) throws XpcSecurityException,
      XpcException {
    // Find the user type
    UserType ut = XpcConfig.getUserType(userType);
    // An unknown user type is a configuration error, not a failed login, so it throws instead of
    // returning a rejected object.
    if (ut == null) {
      throw new XpcConfigException("Unknown user type: '" + userType + "'");
    }
    String className = ut.getSecurityPluggin();
    XpcSecurityImpl plugin;
    // A blank or whitespace-only class name is treated like a missing one.
    if (className == null || className.trim().equals("")) {
      throw new XpcConfigException("Invalid configuration: user type '" + userType
          + "' has no SecurityPluggin defined");
    } else {
      try {
        Object obj = Class.forName(className).newInstance();
        // Checking the type before casting turns a wrong class into a configuration error instead
        // of a ClassCastException.
        if (!(obj instanceof XpcSecurityImpl)) {
          throw new XpcConfigException("SecurityPluggin for user type '" + userType
              + "' is not of type XpcSecurityPluggin: " + className);
        } else {
          plugin = (XpcSecurityImpl) Class.forName(className).newInstance();
        }
      } catch (ClassNotFoundException e) {
        // Each reflection failure becomes an XpcConfigException naming the user type and the
        // class.
        throw new XpcConfigException("Unknown pluggin class for user type " + userType + ": " + className);
      } catch (InstantiationException e) {
        throw new XpcConfigException("Could not instantiate pluggin class for user type " + userType + ": "
            + className);
      } catch (IllegalAccessException e) {
        throw new XpcConfigException("Illegal Access Exception while creating pluggin for user type " + userType
            + ": " + className);
      }
    }
    // Have the plugin class execute the login procedure
    boolean loginOk = plugin.login(userType, userName, password, plugin.info);
    if (loginOk) {
      // Login succeeded
      plugin.userName = userName;
      plugin.userType = userType;
      // Stored as an ordinary value, so it shows up in getValueNames and can be read with
      // getString.
      plugin.setValue("loginOK", "Y");
    } else {
      plugin.userName = null;
      // The user type is kept even on failure, so callers can still tell which type was attempted.
      plugin.userType = userType;
      plugin.setValue("loginOK", "N");
    }
    return plugin;
  }

  // Methods for the plugin classes
  /////////////////////////////////
  // The plugin must implement the following method, which checks user name and password (whatever that means in the
  // pluggin's context) so that the security internal object is handled correctly
  public abstract boolean login(String userType, String userName, String password, XpcSecurityPlugginParameter info)
      throws XpcSecurityException, XpcException;

  // XpcSecurityAccessController methods
  @Override
  public abstract boolean mayAccessEntity(String entityName, String accessType);

  @Override
  public abstract boolean mayAccessModule(String moduleName);

  @Override
  public abstract boolean hasRole(String roleName);

  /*
   * (non-Javadoc)
   * 
   * @see com.evnoria.xpc.XpcSecurity#removeUserPreference(java.lang.String)
   */
  @Override
  public void removeUserPreference(String name) {
    this.info.userPreferences.remove(name);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.evnoria.xpc.XpcSecurity#removeValue(java.lang.String)
   */
  @Override
  public void removeValue(String name) {
    this.info.removeValue(name);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.evnoria.xpc.XpcSecurity#removeXml(java.lang.String)
   */
  @Override
  public void removeXml(String name) {
    this.info.removeXml(name);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.evnoria.xpc.XpcSecurity#setSecureValue(java.lang.String, java.lang.Object)
   */
  @Override
  public void setSecureValue(String name, Object value) {
    this.info.setSecureValue(name, value);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.evnoria.xpc.XpcSecurity#setUserPreference(java.lang.String, java.lang.String)
   */
  @Override
  public void setUserPreference(String name, String value) {
    // Hashtable rejects null, so a null name or value throws NullPointerException here and in the
    // other store operations.
    this.info.userPreferences.put(name, value);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.evnoria.xpc.XpcSecurity#setValue(java.lang.String, java.lang.Object)
   */
  @Override
  public void setValue(String name, Object value) {
    this.info.setValue(name, value);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.evnoria.xpc.XpcSecurity#setXml(java.lang.String, com.evnoria.data.XData)
   */
  @Override
  public void setXml(String name, XData xml) {
    this.info.setXml(name, xml);
  }

  /**
   * Inner class, so each instance belongs to one XpcSecurityImpl; values, XML and secure values
   * sit in separate tables, so one name can hold a different entry in each.
   */
  class SecurityInternalInfo implements XpcSecurityPlugginParameter {
    private Hashtable<String, Object> secureValues = new Hashtable<>();
    private Hashtable<String, Object> values = new Hashtable<>();
    private Hashtable<String, XData> xmlValues = new Hashtable<>();
    /**
     * Read and written directly by the outer class rather than through the parameter interface.
     */
    private Hashtable<String, String> userPreferences = new Hashtable<>();

    @Override
    public void setValue(String name, Object value) {
      this.values.put(name, value);
    }

    @Override
    public void removeValue(String name) {
      this.values.remove(name);
    }

    @Override
    public void setXml(String name, XData xml) {
      this.xmlValues.put(name, xml);
    }

    @Override
    public Object getValue(String name) {
      return this.values.get(name);
    }

    public Iterable<String> getValueNames() {
      // A live key view: names added or removed later show through it.
      return this.values.keySet();
    }

    @Override
    public String getString(String name) {
      return (String) this.values.get(name);
    }

    @Override
    public XData getXml(String name) {
      return this.xmlValues.get(name);
    }

    @Override
    public void removeXml(String name) {
      this.xmlValues.remove(name);
    }

    @Override
    public Object getSecureValue(String name) {
      return this.secureValues.get(name);
    }

    @Override
    public void setSecureValue(String name, Object value) {
      this.secureValues.put(name, value);
    }

  }

  @Override
  public AltLang getLang() {
    // Creates a new AltLang bound to this security object on every call.
    return new AltLang(this);
  }

}
