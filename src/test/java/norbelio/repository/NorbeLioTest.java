/*
 * Exercises the NorbeLio data dictionary over a fresh HomeCopy per test, whose project has the
 * layers core and custom, with custom on top. A lookup without a layer returns the top layer's
 * copy, which takes missing attributes and headings from the copy below. A lookup with a layer
 * name returns the copy below that layer. Edits made through findEditableEntity, addUser,
 * addEntity or addMenu are written to files of the custom layer, and flushCache makes later
 * lookups read changed files again.
 */
package norbelio.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The data dictionary rules: layered lookups (the top layer wins, writes go to the top layer),
 * inheritance and joins from the layer below, the entity save/load round trip, validate, and the
 * dry run of the XML writers. Runs on a copy of the shipped home (layers core and custom).
 */
public class NorbeLioTest {

	private HomeCopy home;

	@Before
	public void setUp() throws Exception {
		home = new HomeCopy();
	}

	@After
	public void tearDown() throws Exception {
		home.close();
	}

	/**
	 * Collects the names in enumeration order, so comparing the list's toString checks order as
	 * well as content.
	 */
	private static Vector<String> names(Enumeration<DDAttribute> attributes) {
		Vector<String> list = new Vector<String>();
		while (attributes.hasMoreElements()) {
			list.add(attributes.nextElement().getName());
		}
		return list;
	}

	@Test
	public void topLayerWinsAndInheritsFromTheLayerBelow() throws Exception {
		// Menu option defined in both layers, and one only in core
		assertEquals("Company list", NorbeLio.findMenuOption("companies").getLabel());
		// Both layers define companies, and the lookup returns the custom one.
		assertEquals("custom", NorbeLio.findMenuOption("companies").getLayer().getName());
		assertEquals("Roles", NorbeLio.findMenuOption("roles").getLabel());

		// coCompany: the custom copy overrides one heading and adds an attribute
		DDEntity company = NorbeLio.findEntity("D", "phinza", "coCompany");
		assertEquals("custom", company.getLayer().getName());
		assertEquals("Company", company.getHeading());		// inherited, asked before any attribute
		assertEquals("Company name", company.findAttribute("name").g_Heading());
		assertEquals("Company No", company.findAttribute("companyNo").g_Heading());
		assertEquals("IDENTITY", company.findAttribute("companyNo").g_ColumnType());
		assertEquals("companyNo", company.findUniqueKey().getName());
		assertEquals("co_company", company.getTableName());
		assertEquals("[companyNo, name, status, shortName]", names(company.getAttributes()).toString());
		// Read in order with getAllowableValues(false); only the first two values are checked, A
		// then C.
		Enumeration<DDAllowableValue> values = company.findAttribute("status").getAllowableValues(false);
		assertEquals("A", values.nextElement().getValue());
		assertEquals("C", values.nextElement().getValue());

		// The copy below the custom layer is the core one, and nothing is below core
		DDEntity core = NorbeLio.findEntity("D", "phinza", "coCompany", "custom");
		assertEquals("core", core.getLayer().getName());
		assertEquals("Name", core.findAttribute("name").g_Heading());
		// Asking for the copy below core gives null, because core is the bottom layer.
		assertNull(NorbeLio.findEntity("D", "phinza", "coCompany", "core"));
		// The EntityType.TABLE lookup returns the very object of the D lookup, not a second copy.
		assertSame(company, NorbeLio.findEntity("phinza", EntityType.TABLE, "coCompany"));
		// An unknown entity gives null, not an exception.
		assertNull(NorbeLio.findEntity("D", "phinza", "noSuchEntity"));
	}

	@Test
	public void joinResolvesInTheLayerBelow() throws Exception {
		// companyView is a V entity with a single join named company.
		DDEntity view = NorbeLio.findEntity("V", "phinza", "companyView");
		assertEquals(1, view.getNumJoins());
		DDEntity joined = view.findEntityJoin("company").getJoinEntity();
		// The join resolves to the core copy of coCompany, not to the custom copy that the plain
		// lookup returns, and that same object is the view's database entity.
		assertEquals("core", joined.getLayer().getName());
		assertEquals("D:phinza:coCompany", joined.getId());
		assertSame(joined, view.getDatabaseEntity());
	}

	@Test
	public void menusOptionsModulesAndPermissions() throws Exception {
		DDMenu main = NorbeLio.findMenu("main");
		assertTrue(main.getIsMainMenu());
		Vector<String> items = new Vector<String>();
		// Each item is written as name/tab, with menu: in front of submenus, so one string checks
		// order, tabs and item kind.
		for (DDItemOnMenu item : main.itemsOnMenu()) {
			items.add((item.getIsMenu() ? "menu:" : "") + item.getName() + "/" + item.getTab());
		}
		assertEquals("[companies/Master, employees/Master, roles/Security, changePassword/Security, menu:admin/Security]", items.toString());
		assertEquals("Administration", NorbeLio.findMenu("admin").getLabel());
		assertEquals("norbelio.misc.GenericTableEditUIM", NorbeLio.findMenuOption("roles").getUiModule());

		DDUiModule uim = NorbeLio.findUiModule("norbelio.audit.AuditNotesEntryUIM");
		assertEquals("Reason for change", uim.getLabel());
		// The panels come back as different subclasses: the page as DDPage, and confirmChanges as
		// a DDSectionMode whose section type gives its custom JSP.
		DDPanel page = uim.findPanel("page");
		assertTrue(page instanceof DDPage);
		DDPanel section = uim.findPanel("confirmChanges");
		assertTrue(section instanceof DDSectionMode);
		assertTrue(section.getSaveButtonVisible());
		assertTrue(section.getSectionType() instanceof DDSectionType_customJsp);
		assertEquals("norbelio/audit/auditNotesEntry-confirmChanges.jsp", section.getSectionType().getSectionJsp(section));

		// An empty plugin name maps to the always plugin, and a name no plugin is declared for
		// gives null.
		assertTrue(NorbeLio.getPermissionPlugin("") instanceof PermissionPlugin_always);
		assertTrue(NorbeLio.getPermissionPlugin("hideIfNotPermitted") instanceof PermissionPlugin_hideIfNotPermitted);
		assertNull(NorbeLio.getPermissionPlugin("undeclared"));
	}

	@Test
	public void editedEntityIsSavedToTheTopLayerAndReadBack() throws Exception {
		// Leave coCompany in the core layer only
		assertTrue(home.file("devel/custom/config/entities/entity.phinza.D.coCompany.xml").delete());
		// The core file's content is kept to prove that saving writes only the custom file.
		String coreFile = "devel/core/config/entities/entity.phinza.D.coCompany.xml";
		String coreBefore = home.read(coreFile);
		// Flushed so that the dictionary forgets the custom copy deleted on disk just above.
		NorbeLio.flushCache();

		// Without a custom file, findEditableEntity still returns an entity in the top layer, and
		// it has nothing to save until a property changes.
		DDEntity entity = NorbeLio.findEditableEntity("D", "phinza", "coCompany");
		assertEquals("custom", entity.getLayer().getName());
		assertFalse(entity.isSomethingToSave());
		entity.findAttribute("name").setProperty(DDAttribute.PROPERTY_HEADING, "Trading name");
		assertTrue(entity.isSomethingToSave());
		// The custom file is written here because setProperty made isSomethingToSave true.
		entity.saveToFileIfChanged();

		String saved = home.read("devel/custom/config/entities/entity.phinza.D.coCompany.xml");
		assertTrue(saved, saved.contains("<heading>Trading name</heading>"));
		// The custom file holds the changed heading but not companyNo, which was left as core has
		// it; the core file is unchanged.
		assertFalse(saved, saved.contains("companyNo"));
		assertEquals(coreBefore, home.read(coreFile));

		NorbeLio.flushCache();
		DDEntity reloaded = NorbeLio.findEntity("D", "phinza", "coCompany");
		assertEquals("custom", reloaded.getLayer().getName());
		assertEquals("Trading name", reloaded.findAttribute("name").g_Heading());
		assertEquals("Company No", reloaded.findAttribute("companyNo").g_Heading());
		// The copy below custom still has core's heading.
		assertEquals("Name", NorbeLio.findEntity("D", "phinza", "coCompany", "custom").findAttribute("name").g_Heading());
	}

	@Test
	public void norbelioConfIsSavedAndReadBack() throws Exception {
		DDFsaUser user = NorbeLio.addUser("tester");
		user.setPassword("secret");
		user.addEditPrivilege(DDFsaUser.PRIVILEGE_MENUS);
		// saveToFile writes the new user, with its password and privilege, and the flush below
		// makes findUser read them back.
		user.saveToFile();

		NorbeLio.flushCache();
		assertTrue(NorbeLio.findUser("tester").confirmPassword("secret"));
		assertTrue(NorbeLio.findUser("tester").mayEdit(DDFsaUser.PRIVILEGE_MENUS));
		assertTrue(NorbeLio.findUser("admin").isAdministrator());
		TWebapp webapp = NorbeLio.getCurrentWebapp();
		assertEquals("jdbc:mariadb://127.0.0.1:3306/phinza", webapp.getDbUrl());
		assertEquals("[core, custom]", webapp.getProjectLayers().toString());
		// Layer paths resolve inside the copy, under devel/core/config for core.
		assertEquals(home.file("devel/core/config").getPath(), NorbeLio.getLayer("core").getAbsolutePath());
	}

	@Test
	public void validateChecksTheKeys() throws Exception {
		// validate returns null when there is nothing to report, and otherwise a text that lists
		// the errors.
		assertNull(NorbeLio.findEntity("D", "phinza", "coCompany", "custom").validate());

		TProject top = NorbeLio.getCurrentWebapp().getTopLayer();
		// The new entity has no attributes, so both key checks fail.
		DDEntity entity = NorbeLio.addEntity("D", "phinza", "keyTest", top);
		String errors = entity.validate();
		assertTrue(errors, errors.contains("No attributes in the unique index"));
		assertTrue(errors, errors.contains("No attributes in the primary key"));

		DDAttribute id = entity.createNewAttribute();
		id.setProperty(DDAttribute.PROPERTY_NAME, "id");
		id.setProperty(DDAttribute.PROPERTY_UNIQUE_KEY, "Y");
		id.setProperty(DDAttribute.PROPERTY_PRIMARY_KEY, "Y");
		// One attribute that is both unique key and primary key satisfies both checks.
		assertNull(entity.validate());

		DDAttribute code = entity.createNewAttribute();
		code.setProperty(DDAttribute.PROPERTY_NAME, "code");
		code.setProperty(DDAttribute.PROPERTY_UNIQUE_KEY, "Y");
		// A second unique-key attribute trips the multiple-attributes check.
		errors = entity.validate();
		assertTrue(errors, errors.contains("Multiple attributes in the unique index"));
	}

	@Test
	public void anUnknownStringIsAddedToTheNewStringsOfItsLanguage() throws Exception {
		// A custom strings file with one entry for ja_JP makes that language known after the
		// flush.
		home.write("devel/custom/config/strings/strings.custom.ja_JP.res", "Roles:\u5f79\u5272:menuoption.label\n");
		NorbeLio.flushCache();
		// A string with no translation gives null and is appended to strings.new.ja_JP.res in the
		// custom layer.
		assertNull(NorbeLio.getAltLangString("Not translated yet", "ja_JP", "test.jsp"));
		assertTrue(home.read("devel/custom/config/strings/strings.new.ja_JP.res").contains("Not translated yet"));
		NorbeLio.flushCache();
		// The strings.new file written by the lookup adds no second language; only ja_JP is
		// listed.
		assertEquals("[ja_JP]", java.util.Collections.list(NorbeLio.getLanguages()).toString());
	}

	@Test
	public void aMenuWithOnlyStructureHasNothingToSaveButIsWritten() throws Exception {
		// A new menu with only structure has nothing to save, but the file is still written
		TProject top = NorbeLio.getCurrentWebapp().getTopLayer();
		DDMenu menu = NorbeLio.addMenu("empty", top);
		assertFalse(menu.isSomethingToSave());
		assertTrue(home.file("devel/custom/config/dataModel/menu.empty.xml").isFile());
	}
}
