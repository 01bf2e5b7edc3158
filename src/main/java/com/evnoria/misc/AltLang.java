package com.evnoria.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.xpc.XpcSecurity;

import java.io.Serializable;
import java.text.MessageFormat;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.TtConfig;
import norbelio.repository.NorbeLio;

/**
 * The language of a user's session. English is the base language; any other language is the
 * alternate language, into which texts are translated from the layers' strings files
 * (strings/strings.&lt;set&gt;.&lt;language&gt;.res).
 *
 * The language is the user preference "language" of the session's login, or else the
 * NORBELIO-LANG cookie.
 */
public class AltLang implements Serializable {
	private static final long serialVersionUID = 3614826503473541102L;

	/**
	 * The user preference holding the language, for example "ja_JP".
	 */
	public static final String LANGUAGE_PREFERENCE = "language";

	/**
	 * Languages starting with this are the base language.
	 */
	private static final String BASE_LANGUAGE = "en";

	private static final String ENCODING = "UTF-8";

	private String language = "";

	/**
	 * The language of the session's login for the application (user type), or of the
	 * NORBELIO-LANG cookie.
	 */
	public AltLang(HttpServletRequest req, HttpServletResponse res, String application) {
		XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, application);
		if (security != null) {
			setLanguage(security.getUserPreference(LANGUAGE_PREFERENCE));
		}
		// The login's preference wins; the cookie is read only when the preference gave no
		// language.
		if (language.equals("") && req.getCookies() != null) {
			for (Cookie cookie : req.getCookies()) {
				// Every cookie is checked, so with several NORBELIO-LANG cookies the last one
				// wins.
				if (cookie.getName().equals(TtConfig.LANG_COOKIE_NAME)) {
					setLanguage(cookie.getValue());
				}
			}
		}
	}

	/**
	 * The language of a login.
	 */
	public AltLang(XpcSecurity security) {
		if (security != null) {
			setLanguage(security.getUserPreference(LANGUAGE_PREFERENCE));
		}
	}

	private void setLanguage(String language) {
		// null becomes "", so language is never null.
		this.language = (language == null) ? "" : language.trim();
	}

	/**
	 * True when the session's language is not the base language (English).
	 */
	public boolean useAlternateLanguage() {
		// Example: "", "en", "EN_us" and "en_GB" count as the base language; "ja_JP" is the
		// alternate.
		return !language.equals("") && !language.toLowerCase().startsWith(BASE_LANGUAGE);
	}

	/**
	 * The text in the session's language. In the alternate language the translation comes from
	 * the strings files; a text with no translation stays as it is, and a text not in any strings
	 * file is added to the new strings for translation. The params, if any, are then put into the
	 * text with MessageFormat ({0}, {1}, ...).
	 *
	 * @param text the text in the base language, which is also the key of the translation
	 * @param params values for the text's placeholders, or null
	 * @param stringSet where the text comes from (usually the caller's class name)
	 */
	public String getString(String text, Object[] params, String stringSet) throws EvnoriaException {
		if (text == null) {
			return null;
		}
		String result = text;
		// An empty text is never looked up.
		if (useAlternateLanguage() && !text.equals("")) {
			String translation = NorbeLio.getAltLangString(text, language, stringSet);
			if (translation != null) {
				result = translation;
			}
		}
		if (params != null) {
			// MessageFormat runs whenever params are given, in either language, so a single quote
			// in such a text must be doubled to appear.
			result = MessageFormat.format(result, params);
		}
		return result;
	}

	/**
	 * The text in the language of a login.
	 */
	public static String getString(XpcSecurity security, String text, Object[] params, String stringSet) throws EvnoriaException {
		return new AltLang(security).getString(text, params, stringSet);
	}

	/**
	 * The character encoding of the application's text.
	 */
	public static String encoding() {
		return ENCODING;
	}
}
