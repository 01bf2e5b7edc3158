package com.evnoria.ui;

import com.evnoria.misc.AltLang;
import com.evnoria.data.XData;
import com.evnoria.xpc.ICredentials;
import com.evnoria.xpc.XpcSecurity;

import norbelio.misc.REntity;
import norbelio.repository.DDEntity;
import norbelio.repository.EntityType;
import norbelio.repository.NorbeLio;
import norbelio.repository.RepositoryException;

/**
 * Access to a UI module's stored data (values and XML) and login, shared by the module's code
 * (UimHelper) and its JSPs (JspHelper).
 */
public class UimData implements ICredentials {

	private UimDataStoredInSession data;
	private XpcSecurity credentials;

	public UimData(UimDataStoredInSession data, XpcSecurity credentials) {
		this.data = data;
		this.credentials = credentials;
	}

	/**
	 * Protected, so subclasses reach the session data directly; values and XML all live in this
	 * one object.
	 */
	protected UimDataStoredInSession getDataStoredInSession() {
		return data;
	}

	/**
	 * The name of the field definition of a mode (panel) of a section:
	 * "sectionN_mode_fieldDefinition".
	 */
	public static String sectionDefinitionName(String section, String mode) {
		// E.g. section "section2" and mode "edit" give "section2_edit_fieldDefinition"; UimHelper
		// stores field definitions under this name.
		return section + "_" + mode + "_fieldDefinition";
	}

	public XData getXml(String name, int actionIfNotFound) throws UiModuleException {
		return data.getXml(name, actionIfNotFound);
	}

	public void setXml(String name, XData xml) {
		data.setXml(name, xml);
	}

	public Object getValue(String name) {
		return data.getValue(name);
	}

	/**
	 * A stored value as a string (null if none).
	 */
	public String getString(String name) {
		Object value = data.getValue(name);
		// Any stored object, XML included, comes back as its toString().
		return (value == null) ? null : value.toString();
	}

	public void setValue(String name, Object value) {
		data.setValue(name, value);
	}

	public void removeValue(String name) {
		data.removeValue(name);
	}

	public void clearValuesAndXmls() {
		data.clearValuesAndXmls();
	}

	public XpcSecurity getCredentials() {
		return credentials;
	}

	public AltLang getLang() {
		// A new AltLang on every call, built from the login given at construction.
		return new AltLang(credentials);
	}

	public DDEntity findEntity(REntity entity) throws RepositoryException {
		return NorbeLio.findEntity(entity);
	}

	public DDEntity findEntity(String scope, EntityType entityType, String name) throws RepositoryException {
		return NorbeLio.findEntity(scope, entityType, name);
	}
}
