/*
 * Runs four command-line tools through their main methods with MainRunner, giving each its input
 * text, files or arguments in a temporary folder. Each test then checks the exit code, standard
 * output and standard error. The database is reset once for the class, so SetPrloadType reads and
 * updates the shipped schema rather than what another class left behind.
 */
package norbelio.util;

import static norbelio.testutil.MainRunner.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnoria.xpc.XpcTestSupport;

import java.io.File;

import norbelio.testutil.MainRunner;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line tools of norbelio.util, each run through its own main.
 */
public class UtilToolsTest {

	/**
	 * JUnit makes a new folder before each test and deletes it with its contents afterwards; it is
	 * also handed to MainRunner as the directory the tools run in.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void freshDatabase() throws Exception {
		// Runs once before any test here, so the coCompany record count and attribute values that
		// SetPrloadType works on are the shipped ones.
		XpcTestSupport.resetDatabase();
	}

	@Test
	public void generateServletDefsWritesServletsThenMappings() throws Exception {
		// The tool reads the file c:\temp\aa.txt; on Linux that is one file name in the working dir.
		File dir = tmp.getRoot();
		// The second class name has spaces around it, and the expected output shows it trimmed;
		// the trailing newline adds no empty entry.
		write(new File(dir, "c:\\temp\\aa.txt"), "norbelio.a.OneServlet\n  norbelio.b.Two \n");

		MainRunner r = MainRunner.run(dir, null, null, "norbelio.util.GenerateServletDefs");

		assertEquals(r.err, 0, r.exitCode);
		// All servlet blocks come first in file order, then all mappings; each name serves as both
		// servlet-name and servlet-class, and its URL pattern is /servlet/ followed by the name.
		assertEquals("<servlet>\n\t<servlet-name>norbelio.a.OneServlet</servlet-name>\n\t<servlet-class>norbelio.a.OneServlet</servlet-class>\n</servlet>\n"
				+ "<servlet>\n\t<servlet-name>norbelio.b.Two</servlet-name>\n\t<servlet-class>norbelio.b.Two</servlet-class>\n</servlet>\n"
				+ "<servlet-mapping>\n\t<servlet-name>norbelio.a.OneServlet</servlet-name>\n\t<url-pattern>/servlet/norbelio.a.OneServlet</url-pattern>\n</servlet-mapping>\n"
				+ "<servlet-mapping>\n\t<servlet-name>norbelio.b.Two</servlet-name>\n\t<url-pattern>/servlet/norbelio.b.Two</url-pattern>\n</servlet-mapping>\n",
				r.out);
	}

	@Test
	public void registerCompleteRewritesDeclarations() throws Exception {
		// One case per line: an attribute, a public String table constant, a table with no schema
		// part and no leading tab, an XPC object, a panel, a name the tool rejects, and a line it
		// leaves alone.
		String in = "\tprivate  static final RAttrib A_coCustomer_name = null;\n"
				+ "\tpublic static final String T_phinza_coCustomer = null;\n"
				+ "private static final REntity T_sysUser = null;\n"
				+ "\tprivate static final RXpc XPC_phinza_V_userMaster = null;\n"
				+ "\tprivate static final RPanel P_search = null;\n"
				+ "\tprivate static final RAttrib A_bad = null;\n"
				+ "\tint x = 1; // untouched\n";

		// A_bad is the sixth input line, so lines count from one; the message is cut out of the
		// output before the comparison.
		String error = "Error on line 6: Bad attribute name\n";
		// The two arguments are only required; their values appear nowhere in the expected output.
		MainRunner r = MainRunner.run(tmp.getRoot(), in, null, "norbelio.util.RegisterComplete", "from", "to");

		assertEquals(r.err, 0, r.exitCode);
		// A_coCustomer_name becomes register.attribute(T_coCustomer, "name") after a tab;
		// T_phinza_coCustomer becomes a private REntity from table("phinza", "coCustomer");
		// T_sysUser, with no schema part, also gets "phinza"; in XPC_phinza_V_userMaster the
		// underscores after XPC_ become dots.
		assertEquals("\tprivate static final RAttrib A_coCustomer_name\t= register.attribute(T_coCustomer, \"name\");\n"
				+ "\tprivate static final REntity T_phinza_coCustomer = register.table(\"phinza\", \"coCustomer\");\n"
				+ "\tprivate static final REntity T_sysUser = register.table(\"phinza\", \"sysUser\");\n"
				+ "\tprivate static final RXpc XPC_phinza_V_userMaster = register.xpcObject(\"phinza.V.userMaster\");\n"
				+ "\tprivate static final RPanel P_search = register.panel(\"search\");\n"
				+ "private static final RAttrib A_bad = null;\n"
				+ "\tint x = 1; // untouched\n", r.out.replace(error, ""));
		// The error goes straight to System.out, ahead of the buffered converted lines.
		assertTrue(r.out, r.out.contains(error));

		// Two arguments are required.
		r = MainRunner.run(tmp.getRoot(), in, null, "norbelio.util.RegisterComplete");
		// Missing arguments end the tool with exit code 1 and a usage line on standard error.
		assertEquals(1, r.exitCode);
		assertTrue(r.err, r.err.startsWith("usage: RegisterComplete"));
	}

	@Test
	public void createCruiseControlConfigExpandsTemplates() throws Exception {
		File home = tmp.newFolder("ttcis");
		// TTCMD:get inserts a variable, TTCMD:set assigns one, and each foreach command expands
		// the named template once per server, module or layer of the current server.
		write(new File(home, "templates/cc.xml"), "<cruisecontrol root=\"TTCMD:get(TTCIS_CVSROOT)\">\n"
				+ "TTCMD:foreachServer(project.xml)TTCMD:foreachModule(module.xml)</cruisecontrol>\n");
		// tomcatPort2 is the second TOMCAT number, so 8081 is expected; env is set to dev here and
		// is still visible inside the nested layer template.
		write(new File(home, "templates/project.xml"), "<project name=\"TTCMD:get(server)\" port=\"TTCMD:get(tomcatPort2)\">\n"
				+ "TTCMD:set(env, dev)TTCMD:foreachServerLayer(layer.xml)</project>");
		// LAYER(core,,) gives module core and name core-latest, and LAYER(app,appmod,v2) gives
		// module appmod and name appmod-v2, as the expected output shows.
		write(new File(home, "templates/layer.xml"),
				"  <cvstag modulename=\"TTCMD:get(cvsModule)\" tag=\"TTCMD:get(moduleName)\" dir=\"TTCMD:get(TTCIS_SERVERS)/TTCMD:get(server)-TTCMD:get(env)\"/>");
		write(new File(home, "templates/module.xml"), "<module>TTCMD:get(moduleName)</module>");
		// The comment line yields nothing in the output; the single SERVER line carries its ports,
		// its project, its layers and the layers the project uses.
		File servers = write(new File(tmp.getRoot(), "servers.txt"), "# servers and layers\n"
				+ "SERVER(dev01):TOMCAT(8080,8081,8082):PROJECT(p1):LAYER(core,,):LAYER(app,appmod,v2):PROJECTLAYER(core):PROJECTLAYER(app)\n");

		// Arguments in order: the home with the templates, a projects path, the path read as
		// TTCIS_SERVERS, the value read as TTCIS_CVSROOT, the servers file and the top template
		// name.
		MainRunner r = MainRunner.run(tmp.getRoot(), null, null, "norbelio.util.CreateCruiseControlConfig",
				home.getPath(), "/ttcis/projects", "/ttcis/servers", ":pserver:cvs@host:/cvs", servers.getPath(), "cc.xml");

		assertEquals(r.err, 0, r.exitCode);
		assertTrue(r.out, r.out.startsWith("<cruisecontrol root=\":pserver:cvs@host:/cvs\">\n"
				+ "<project name=\"dev01\" port=\"8081\">\n"
				+ "  <cvstag modulename=\"core\" tag=\"core-latest\" dir=\"/ttcis/servers/dev01-dev\"/>\n"
				+ "  <cvstag modulename=\"appmod\" tag=\"appmod-v2\" dir=\"/ttcis/servers/dev01-dev\"/>\n</project>\n"));
		// Modules come from a Hashtable, so their order is not fixed.
		assertTrue(r.out, r.out.contains("<module>core-latest</module>\n"));
		assertTrue(r.out, r.out.contains("<module>appmod-v2</module>\n"));
		// The top template's own final newline plus one more end the output.
		assertTrue(r.out, r.out.endsWith("</cruisecontrol>\n\n"));

		// A template command it doesn't know is reported with the template and line.
		write(new File(home, "templates/module.xml"), "TTCMD:nosuch(x)");
		r = MainRunner.run(tmp.getRoot(), null, null, "norbelio.util.CreateCruiseControlConfig",
				home.getPath(), "p", "s", "c", servers.getPath(), "cc.xml");
		assertTrue(r.err, r.err.contains("Error in template module.xml on line 1: Unknown command: TTCMD:nosuch"));
		// Once a template fails, nothing reaches standard output, not even what was expanded
		// before the bad command.
		assertEquals("", r.out);
	}

	@Test
	public void setPrloadTypeSetsTheLinkAttributesOfTheShippedSchema() throws Exception {
		// NORBELIO_HOME points at the home directory below the test's working directory, not at
		// the temporary folder.
		MainRunner r = MainRunner.run(tmp.getRoot(), null, new String[] {"-DNORBELIO_HOME=" + new File("home").getAbsolutePath()},
				"norbelio.repository.SetPrloadType");

		assertEquals(r.err, 0, r.exitCode);
		assertTrue(r.out, r.out.contains("There are 3 coCompany records\n") && !r.out.contains("Could not"));
		// After the run, the attribute linking to coCompany must carry preload type L.
		assertEquals("L", XpcTestSupport.query("SELECT preload_type FROM attribute WHERE link_entity=?", "coCompany"));
	}
}
