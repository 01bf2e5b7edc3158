package norbelio.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Generate a CruiseControl config file, according to the
 * instructions passed to the generator at runtime.
 * 
 * Typically, the config has several parts that are repeated. Eg...
 * 
 * 	<project name="TTCIS MainApp - Dev01" buildafterfailed="true">
 * 		<listeners>
 * 			<currentbuildstatuslistener file="..." />
 * 		</listeners>
 * 		<schedule interval="30">
 * 			<modificationset quietperiod="15">
 * 				<cvstag modulename="server_template" localWorkingCopy="/cygdrive/d/cvslocalcopies" cvsroot="..." branch="latest"/>			
 * 				<cvstag modulename="cb_corebase_project" localWorkingCopy="/cygdrive/d/cvslocalcopies" cvsroot="..." branch="latest"/>
 * 			</modificationset>
 * 		</schedule>
 * 		<plugins>
 * 			<executebuilder builder="c:/windows/system32/cmd.exe" testdir="/cygdrive/d/cygwin/var/ttis/servers/dev01" args="/c build -emacs" targetname="int.build"/>
 * 		</plugins>
 * 	</project>
 * 
 * 	<project name="TTCIS MainApp - Dev02" buildafterfailed="true">
 * 		<listeners>
 * 			<currentbuildstatuslistener file="..." />
 * 		</listeners>
 * 		<schedule interval="30">
 * 			<modificationset quietperiod="15">
 * 				<cvstag modulename="server_template" localWorkingCopy="/cygdrive/d/cvslocalcopies" cvsroot="..." branch="latest"/>
 * 				<cvstag modulename="cb_corebase_project" localWorkingCopy="/cygdrive/d/cvslocalcopies" cvsroot="..." branch="latest"/>
 * 			</modificationset>			
 * 		</schedule>
 * 		<plugins>
 * 			<executebuilder builder="c:/windows/system32/cmd.exe" testdir="/cygdrive/d/cygwin/var/ttis/servers/dev02" args="/c build -emacs" targetname="int.build"/>
 * 		</plugins>
 * 	</project>
 * 
 * Such sections can be captured in templates.
 * 
 * The config template can include the following commands.
 * 		TTCMD:foreachServer(template)
 * 		TTCMD:foreachServerLayer(template)
 * 		TTCMD:foreachModule(template)
 * 		TTCMD:get(property)
 * 		TTCMD:set(propertyName, value)
 */
public class CreateCruiseControlConfig
{
	/**
	 * SERVER_TAG must start a line. The other tags follow it on the same line, each with a leading
	 * colon, and end at the first ')'.
	 */
	private final static String SERVER_TAG = "SERVER(";
	private final static String TOMCAT_TAG = ":TOMCAT(";
	private final static String PROJECT_TAG = ":PROJECT(";
	private final static String LAYER_TAG = ":LAYER(";
	private final static String PROJECT_LAYER_TAG = ":PROJECTLAYER(";
	private final static String PREFIX = "TTCMD:";


	private String homeDir = null;
	private String projectsDir = null;
	private String serversDir = null;
	private String cvsRoot = null;
	private String templateDir = null;
	
	
	/**
	 * The stack holds a hash table of variables for each level of the
	 * nested commands. A variable is looked up from the top of the
	 * stack downwards.
	 */
	private Vector<Hashtable<String,String>> stack = new Vector<Hashtable<String,String>>();
	
	
	/**
	 * Servers are keyed by name, so a later SERVER line with the same name replaces the earlier
	 * one. Hashtable iteration order is unspecified, so the order of foreachServer output is not
	 * the file order.
	 */
	private Hashtable<String,Server> servers = new Hashtable<String,Server>();
	/**
	 * Modules are keyed by moduleName(), so layers with the same CVS module and tag collapse into
	 * one foreachModule entry.
	 */
	private Hashtable<String,Layer> modules = new Hashtable<String,Layer>();
	
	
	private class ParseException extends Exception {
	     private static final long serialVersionUID = -4420113991544726436L;
	     ParseException(String x) { super(x); }
	}
	private class TemplateException extends Exception {
	     private static final long serialVersionUID = -4420113991544726436L;
	     TemplateException(String x) { super(x); }
	}
	
	
	
	private class Server
	{
		private String name;
		private String  tomcatPort1;
		private String  tomcatPort2;
		private String  tomcatPort3;
		private Vector<Layer> projectLayers = new Vector<Layer>();
		
		Server(String def)
		{
			name = def;
		}
		
		String getName() {
			return name;
		}
		
		Iterable<Layer> getLayers() {
			return projectLayers;
		}
		
		/**
		 * The value must hold exactly three comma-separated parts, as in "8080,8081,8082". With
		 * fewer than two commas, substring throws StringIndexOutOfBoundsException. Any extra
		 * commas stay inside the third port.
		 */
		void setTomcatPorts(String def)
		{
			int pos1 = def.indexOf(",");
			int pos2 = def.indexOf(",", pos1+1);
			tomcatPort1 = def.substring(0, pos1);
			tomcatPort2 = def.substring(pos1+1, pos2);
			tomcatPort3 = def.substring(pos2+1);
		}
		
		String getTomcatPort1() {
			return tomcatPort1;
		}
		String getTomcatPort2() {
			return tomcatPort2;
		}
		String getTomcatPort3() {
			return tomcatPort3;
		}
		
	}


	
	
	private class Layer
	{
		private String name;
		private String cvsModule;
		private String cvsTag;
		
		/**
		 * The definition is "name,cvsModule,cvsTag" and needs two commas. An empty module falls
		 * back to the layer name, so "core,,v2" gives module "core" with tag "v2".
		 */
		Layer(String def)
		{
			int pos1 = def.indexOf(",");
			int pos2 = def.indexOf(",", pos1+1);
			name = def.substring(0, pos1);
			cvsModule = def.substring(pos1+1, pos2);
			cvsTag = def.substring(pos2+1);
			
			if (cvsModule.equals("")) {
				cvsModule = name;
			}
		}
		
		String getName() {
			return name;
		}
		
		String getCvsModule() {
			return cvsModule;
		}
		
		String getCvsTag() {
			return cvsTag;
		}
		
		/**
		 * An empty tag is shown as "latest", so "core" with no tag gives "core-latest".
		 */
		String moduleName() {
			String s = cvsModule + "-";
			s = s + (cvsTag.equals("") ? "latest" : cvsTag);
			return s;
		}
	}
	
	
	/* ============== The command stack =============== */
	
	private void pushStack()
	{
		Hashtable<String,String> level = new Hashtable<String,String>();
		stack.add(level);
	}
	
	private void popStack() throws ParseException
	{
		// Level 0 holds the global TTCIS_* values pushed in createConfig. It must never be
		// removed, because setValue and getValue rely on at least one level existing.
		if (stack.size() == 1) {
			throw new ParseException("Cannot pop stack - already at bottom level");
		}
		stack.remove(stack.size()-1);
	}

	
	/**
	 * Find a variable's value, searching from the innermost command
	 * context outwards.
	 * 
	 * @param name
	 * @return the value, or null if the variable is not set
	 */
	private String getValue(String name)
	{
		int num = stack.size();
		for (int i = num-1; i >= 0; i--) {
			Hashtable<String,String> level = stack.elementAt(i);
			String val = level.get(name);
			if (val != null) {
				return val;
			}
		}
		return null;
	}
	
	
	/**
	 * Store values within the current command context. If the value
	 * we're trying to store if null, we store an empty string ''.
	 * (A null values is indistinquishable from non-existant.)
	 * 
	 * @param name
	 * @param value
	 */
	private void setValue(String name, String value)
	{
		if (value == null) {
			value = "";
		}
		// Writes always go to the innermost level, so a set() inside a foreach loop lasts only
		// until that loop pops its level.
		Hashtable<String,String> level = stack.elementAt(stack.size()-1);
		level.put(name, value);
	}
	
	/**
	 * Report a usage error.
	 * 
	 * @param str
	 * @param args
	 * @throws ParseException
	 */
	private void badArgs(String str, String[] args) throws ParseException
	{
		String s = "bad usage: " + str + ", not with parameters [";
		String sep = "";
		for (int i = 0; i < args.length; i++) {
			s = s + sep + args[i];
			sep = ",";
		}
		s = s + "]";
		throw new ParseException(s);
	}
	
	
	
	/* ======================== The Commands ====================== */
	
	private String cmd_foreachServer(String[] args)
	 		throws ParseException, TemplateException
	{
		// Get the template
		if (args.length != 1) {
			badArgs("foreachServer(template)", args);
		}
		pushStack();
		
		// Do the list
		StringBuffer s = new StringBuffer();
		// Each iteration overwrites the same pushed level, so per-server values never leak to the
		// enclosing template after popStack.
		for (Server server: servers.values())
		{
			setValue("server", server.getName());
			setValue("tomcatPort1", server.getTomcatPort1());
			setValue("tomcatPort2", server.getTomcatPort2());
			setValue("tomcatPort3", server.getTomcatPort3());
			String result = parseTemplate(args[0]);
			s.append(result);
		}

		popStack();
		return s.toString();
	}
	
	
	
	private String cmd_foreachServerLayer(String[] args)
 		throws ParseException, TemplateException
	{
		// Get the layers defined for this server
		if (args.length != 1) {
			throw new ParseException("bad usage: foreachServerLayer(template)");
		}
		// The level is pushed before the server lookup, so "server" is still found in outer
		// levels. If the lookup throws, this level is not popped.
		pushStack();
		// The current server comes from an enclosing foreachServer level, so this command only
		// works within a template reached through foreachServer.
		String serverName = getValue("server");
		if (serverName == null) {
			throw new ParseException("foreachServerLayer: no current server - use TTCMD:foreachServer() first");
		}
		Server server = servers.get(serverName);
		if (server == null) {
			throw new ParseException("foreachServerLayer: unknown server: " + serverName);
		}

		// Do the list
		StringBuffer s = new StringBuffer();
		for (Layer layer: server.getLayers())
		{
			setValue("layer", layer.getName());
			setValue("cvsModule", layer.getCvsModule());
			setValue("cvsTag", layer.getCvsTag());
			setValue("moduleName", layer.moduleName());
			String result = parseTemplate(args[0]);
			s.append(result);
		}

		popStack();
		return s.toString();
	}
	
	
	
	private String cmd_foreachModule(String[] args)
 		throws ParseException, TemplateException
	{
		// Make sure the programmer has given us something
		if (args.length != 1) {
			throw new ParseException("bad usage: foreachLayer(template)");
		}
		pushStack();

		// Do the list
		StringBuffer s = new StringBuffer();
		for (Layer layer: modules.values())
		{
			setValue("moduleName", layer.moduleName());
			setValue("cvsModule", layer.getCvsModule());
			setValue("cvsTag", layer.getCvsTag());
			String result = parseTemplate(args[0]);
			s.append(result);
		}

		popStack();
		return s.toString();
	}
	

	
	
	private String cmd_get(String[] args)
 		throws ParseException
	{
		if (args.length != 1) {
			throw new ParseException("bad usage: get(property)");
		}
		// A missing variable returns null, and convert appends that as the text "null".
		return getValue(args[0]);
	}
	

	
	private String cmd_set(String[] args)
 		throws ParseException
	{
		if (args.length != 2) {
			throw new ParseException("bad usage: set(propertyName, value)");
		}
		setValue(args[0], args[1]);
		return "";
	}
	



	/**
	 * Only the last parameter is trimmed, so in "a, b" the second value is "b", but in " a,b" the
	 * first keeps its space. An empty string yields one empty parameter, so a call with no
	 * arguments still has length 1.
	 */
	private String[] getParams(String str)
	{
		Vector<String> params = new Vector<String>();
		while (true) {
			int pos = str.indexOf(",");
			if (pos < 0) {
				break;
			}
			String param = str.substring(0, pos);
			params.add(param);
			str = str.substring(pos+1);
		}
		params.add(str.trim());
		Object[] objectArr = params.toArray();
		String[] arr = new String[objectArr.length];
		for (int i = 0; i < objectArr.length; i++) {
			arr[i] = (String) objectArr[i];
		}
		return arr;
	}
	



	private String convert(String buffer)
	 		throws ParseException, TemplateException
	{
		StringBuffer out = new StringBuffer();

		
		//	Process each TTCIS command we find
		while (true) {
			int pos = buffer.indexOf(PREFIX);
			if (pos < 0) {
				break;
			}
			
			// This bit isn't a command - just echo it
			out.append(buffer.substring(0, pos));
			
			//	Seperate command name and parameter list
			buffer = buffer.substring(pos + PREFIX.length());
			int start = buffer.indexOf("(");
			// A start of 0 means an empty command name, which is also rejected. The command and
			// its parentheses must sit on one template line, because convert is called per line.
			if (start <= 0) {
				throw new ParseException("Expected '('");
			}
			// The first ')' ends the parameter list, so parameter values cannot contain ')'. They
			// also cannot contain ',', which getParams would split on.
			int end = buffer.indexOf(")", start+1);
			if (end <= 0) {
				throw new ParseException("Expected ')'");
			}
			String cmd = buffer.substring(0, start);
			String paramStr = buffer.substring(start+1, end);
			String[] params = getParams(paramStr);
			
			// Call the method to do the processing
			String result = "";
			if (cmd.equals("foreachServer")) {
				// Foreach commands recurse into parseTemplate on another file, so a template that
				// includes itself recurses until the stack overflows.
				result = cmd_foreachServer(params);
			} else if (cmd.equals("foreachServerLayer")) {
				result = cmd_foreachServerLayer(params);
			} else if (cmd.equals("foreachModule")) {
				result = cmd_foreachModule(params);
			} else if (cmd.equals("get")) {
				result = cmd_get(params);
			} else if (cmd.equals("set")) {
				result = cmd_set(params);
			} else {
				throw new ParseException("Unknown command: " + PREFIX + cmd);
			}

			// Append the command output and continue looking for more.
			out.append(result);
			// Scanning resumes after the ')', so text produced by a command is not rescanned for
			// further commands.
			buffer = buffer.substring(end+1);
		}
		
		// Echo anything after the last commmand
		out.append(buffer);
		return out.toString();
	}
	

	/**
	 * Read the template from the templates directory, run the commands
	 * it contains, and return the result.
	 * 
	 * @param template
	 * @throws ParseException
	 */
	private String parseTemplate(String template)
			throws ParseException, TemplateException
	{
		// This is stored in the current level before parsing, so inside a foreach it is visible to
		// the nested template as "template".
		setValue("template", template);
		int lineNo = 1;
		try {
			String filename = templateDir + File.separator + template;
			BufferedReader in = new BufferedReader(new FileReader(filename));
			StringBuffer out = new StringBuffer();
			while (true) {
				String line = in.readLine();
				if (line == null) {
					break;
				}
				out.append(convert(line));
				out.append("\n");
				lineNo++;
			}
			
			return out.toString();
		} catch (IOException e) {
			throw new TemplateException("\nError in template " + template + " on line " + lineNo + ": " + e.getMessage());
		} catch (ParseException e) {
			// The line number in the message is only meaningful for this file. A nested template's
			// failure arrives as a TemplateException, which passes through uncaught, so its own
			// line number is kept.
			throw new TemplateException("\nError in template " + template + " on line " + lineNo + ": " + e.getMessage());
		}
	}


	

	
	/**
	 * Read the file serverLayersFile, and generate the config
	 * specified in template.
	 * 
	 * @param serverLayersFile
	 * @throws ParseException 
	 * @throws IOException 
	 * @throws TemplateException 
	 */
	private void createConfig(String homeDir, String projectsDir, String serversDir, String cvsRoot,
							String serverLayersFile, String template)
			throws ParseException, IOException, TemplateException
	{
		this.homeDir = homeDir;
		this.projectsDir = projectsDir;
		this.serversDir = serversDir;
		this.cvsRoot = cvsRoot;

		this.templateDir = homeDir + File.separator + "templates";
		
		//	Create our list of servers and layers to include.
		BufferedReader in = new BufferedReader(new FileReader(serverLayersFile));
		Server currentServer = null;
		int lineNo = 1;
		while (true) {
			String line = in.readLine();
			if (line == null) {
				// No more input
				break;
			}
			// Lines not starting with SERVER( are ignored entirely. Anything else in the file,
			// including comments, is skipped.
			if (!line.startsWith(SERVER_TAG)) {
				// Not server definition
				lineNo++;
				continue;
			}
			line = line.substring(SERVER_TAG.length());

			// This is a server definition. Extract the server name
			int pos = line.indexOf(")");
			currentServer = new Server(line.substring(0, pos));
			servers.put(currentServer.getName(), currentServer);
			line = line.substring(pos+1);
		
			// Extract anything else from this line
			Hashtable<String,Layer> layersForCurrentServer = new Hashtable<String,Layer>();
			while (!line.equals("")) {
				
				//	Check for tomcat port numbers
				if (line.startsWith(TOMCAT_TAG)) {
					line = line.substring(TOMCAT_TAG.length());
					pos = line.indexOf(")");
					currentServer.setTomcatPorts(line.substring(0, pos));
					line = line.substring(pos+1);
					continue;
				}
				
				//	Check for layer definitions
				if (line.startsWith(LAYER_TAG)) {
					line = line.substring(LAYER_TAG.length());
					pos = line.indexOf(")");
					// Layers are scoped to this server line. A PROJECTLAYER may only refer to a
					// LAYER defined earlier on the same line.
					Layer layer = new Layer(line.substring(0, pos));
					line = line.substring(pos+1);
					layersForCurrentServer.put(layer.name, layer);
					continue;
				}
				
				//	Project definitions are skipped
				if (line.startsWith(PROJECT_TAG)) {
					// The PROJECT( prefix is not stripped, but the text up to the first ')' is
					// dropped along with it.
					pos = line.indexOf(")");
					line = line.substring(pos+1);
					continue;
				}
				
				// Check for deployment of layers to individual projects
				if (line.startsWith(PROJECT_LAYER_TAG)) {
					line = line.substring(PROJECT_LAYER_TAG.length());
					pos = line.indexOf(")");
					String name = line.substring(0, pos);
					line = line.substring(pos+1);
					// An unknown layer name gives null here, and moduleName() on it throws
					// NullPointerException.
					Layer layer = layersForCurrentServer.get(name);
					currentServer.projectLayers.add(layer);
					modules.put(layer.moduleName(), layer);
					continue;
				}
				
				// If we get here, we don't understand the line
				throw new ParseException("Confused about server definition: " + line);
				
			}
			lineNo++;
		}
		
		// Start the stack
		Hashtable<String,String> level = new Hashtable<String,String>();
		level.put("templateDir", templateDir);
		level.put("TTCIS_HOME", this.homeDir);
		level.put("TTCIS_PROJECTS", this.projectsDir);
		level.put("TTCIS_SERVERS", this.serversDir);
		level.put("TTCIS_CVSROOT", this.cvsRoot);
		// The stack must be seeded before parseTemplate, because setValue reads the top level and
		// throws on an empty Vector.
		stack.add(level);
		
		//	Process the template now that we have all the servers and layers
		String out = parseTemplate(template);
		System.out.println(out);
	}
	
	
	
	/**
	 * Read the servers and layers file, and print the generated
	 * CruiseControl config to standard output.
	 * 
	 * <xmp>
	 * 	usage: CreateCruiseControlConfig TTCIS_HOME TTCIS_PROJECTS TTCIS_SERVERS TTCIS_CVSROOT serversAndLayers cruiseControlTemplate
	 * 
	 * 	TTCIS_HOME						Directory whose "templates" subdirectory contains the templates
	 * 	TTCIS_PROJECTS					Directory containing all TTCIS project instances
	 * 	TTCIS_SERVERS					Directory containing all TTCIS server instances
	 * 	TTCIS_CVSROOT					Value made available to the templates as "TTCIS_CVSROOT"
	 *  serversAndLayersFile			The file listing the servers and layers
	 *  cruiseControlTemplate			The name of the template file in the templates directory
	 * </xmp>
	 * 
	 * @param args
	 */
	public static void main(String[] args)
	{
		CreateCruiseControlConfig cccc = new CreateCruiseControlConfig();
		if (args.length != 6) {
			System.out.println("usage: " + cccc.getClass().getName() + " TTCIS_HOME TTCIS_PROJECTS TTCIS_SERVERS TTCIS_CVSROOT serversAndLayersListFile templateName");
			System.exit(1);
        }
		String TTCIS_HOME = args[0];
		String TTCIS_PROJECTS = args[1];
		String TTCIS_SERVERS = args[2];
		String TTCIS_CVSROOT = args[3];
		String serverDefs = args[4];
		String templateName = args[5];


		try {			
		cccc.createConfig(TTCIS_HOME, TTCIS_PROJECTS, TTCIS_SERVERS, TTCIS_CVSROOT, serverDefs, templateName);
		// The process exits with 0 only on success. The error branches print to stderr and exit
		// with status 1.
		System.exit(0);
		} catch (ParseException e) {
			System.err.println("Error: " + e.toString());
			System.exit(1);
		} catch (TemplateException e) {
			System.err.println("Error: " + e.toString());
			System.exit(1);
		} catch (IOException e) {
			System.err.println("Error: " + e.toString());
			System.exit(1);
		}
	}
}
