/*
 * Checks AltLang translation for a session that has no login and whose language comes from the
 * language cookie. In the base language, text passes through unchanged. In the alternate language,
 * strings and XData labels are translated, using the labelAltLang sibling where it exists. A
 * strings file written into the top layer overrides the stock translation. Each test gets a fresh
 * HomeCopy, which is closed afterwards.
 */
package com.evnoria.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evnoria.data.XData;
import com.evnoria.data.XNodes;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import norbelio.misc.TtConfig;
import norbelio.repository.HomeCopy;
import norbelio.repository.NorbeLio;

/**
 * Translation from the layers' strings files, with and without the alternate language.
 */
public class AltLangTest {

	/**
	 * A fresh copy per test; topLayerTranslationWins writes its strings file into it.
	 */
	private HomeCopy home;

	@Before
	public void setUp() throws Exception {
		home = new HomeCopy();
	}

	@After
	public void tearDown() throws Exception {
		home.close();
	}

	/** The language of a session without a login, from the NORBELIO-LANG cookie. */
	private static AltLang lang(String language) {
		Map<String, Object> session = new HashMap<String, Object>();
		Map<String, Object> request = new HashMap<String, Object>();
		// The fake request answers getSession and getCookies, and the only cookie it carries holds
		// the language.
		request.put("getSession", HomeCopy.fake(HttpSession.class, session));
		request.put("getCookies", new Cookie[] { new Cookie(TtConfig.LANG_COOKIE_NAME, language) });
		return new AltLang(HomeCopy.fake(HttpServletRequest.class, request), null, "phinza");
	}

	@Test
	public void baseLanguageKeepsTheText() throws Exception {
		AltLang en = lang("en");
		assertFalse(en.useAlternateLanguage());
		// An AltLang built over a null request also stays in the base language.
		assertFalse(new AltLang(null).useAlternateLanguage());
		assertEquals("Main", en.getString("Main", null, "menu.label"));
		// Arguments are still substituted into {0} when no translation is used.
		assertEquals("Time: 10:00", en.getString("Time: {0}", new Object[] { "10:00" }, "x"));

		XData data = new XData("<menuOption><label>Roles</label><labelAltLang>\u30ed\u30fc\u30eb</labelAltLang><description>Users</description></menuOption>");
		// In the base language, the label element is read even though a labelAltLang sibling
		// exists.
		assertEquals("Roles", data.getText(en, "/*/label"));
		XNodes nodes = data.getNodes("/menuOption");
		nodes.next();
		assertEquals("Roles", nodes.getText(en, "label"));
	}

	@Test
	public void alternateLanguageTranslates() throws Exception {
		AltLang ja = lang("ja_JP");
		assertTrue(ja.useAlternateLanguage());
		assertEquals("\u30e1\u30a4\u30f3", ja.getString("Main", null, "menu.label"));
		assertEquals("\u6642\u523b: 10:00", ja.getString("Time: {0}", new Object[] { "10:00" }, "x"));
		// No translation: the text stays as it is
		assertEquals("Not translated", ja.getString("Not translated", null, "x"));

		XData data = new XData("<menuOption><label>Roles</label><labelAltLang>\u30ed\u30fc\u30eb</labelAltLang><description>Users</description></menuOption>");
		// The alternate language reads the labelAltLang sibling of the addressed element in place
		// of its text.
		assertEquals("\u30ed\u30fc\u30eb", data.getText(ja, "/*/label"));
		// No alternate element: the base text
		assertEquals("Users", data.getText(ja, "/*/description"));
		XNodes nodes = data.getNodes("/menuOption");
		nodes.next();
		assertEquals("\u30ed\u30fc\u30eb", nodes.getText(ja, "label"));
		// A missing element gives the empty string here too.
		assertEquals("", nodes.getText(ja, "missing"));
	}

	@Test
	public void topLayerTranslationWins() throws Exception {
		home.write("devel/custom/config/strings/strings.core.ja_JP.res", "Main:\u4e3b:menu.label\n");
		// The cache is flushed after the write so that the new file is read; its line maps Main in
		// the menu.label context.
		NorbeLio.flushCache();
		AltLang ja = lang("ja_JP");
		assertEquals("\u4e3b", ja.getString("Main", null, "menu.label"));
		// Strings missing from the top layer's file still come from the lower layers.
		assertEquals("\u30ed\u30fc\u30eb", ja.getString("Roles", null, "menuoption.label"));
		// Menu labels go through the same lookup, so the menu named main shows the overriding
		// text.
		assertEquals("\u4e3b", NorbeLio.findMenu("main").getLabel(ja));
	}
}
