package norbelio.hierarchy;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.AjaxUIM;
import norbelio.misc.UimRegister;

/**
 * This is a UI module which provides an interactive form,
 * used to test the hierarchy.
 * 
 *
 */
public class PhinzaHierarchyUIM extends AjaxUIM {

	/**
	 * Keeps the serialized form stable if the class changes.
	 */
	private static final long serialVersionUID = -8229453104810732629L;
	
	/** The register of items for this module. */
	private static UimRegister register = new UimRegister();


	/** The page definition for this UI Module */
	private static final String PAGE_JSP = "/hierarchy/itasmHierarchy.jsp";

	/**
	 * Used both to create the hierarchy and to find it again in the UI module variables on later
	 * requests.
	 */
	public static final String HIERARCHY_NAME = "testHierarchy";
	
	/** The variable containing the heading, which can be set and cleared from the JSPs */
	public static final String VARIABLE_HEADING = "heading";
	
	/**
	 * Matches the order of the sections in the page definition, so the hierarchy is the first
	 * section and details the second.
	 */
	public static final int SECTION_HIERARCHY = 0;
	public static final int SECTION_DETAILS = 1;



	public PhinzaHierarchyUIM() throws UiModuleException {
	}

	
	/**
	 * Return this module's register.
	 */
	@Override
	public UimRegister getRegisteredItems() {
		return(register);
	}

	
	/**
	 * Initialise the module: define the page sections and
	 * set up the hierarchy with its root node.
	 * 
	 * @param uh
	 * @throws EvnoriaException
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	public boolean init(UimHelper uh) throws EvnoriaException, ServletException, IOException {
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		
        // Set up the page title
		uh.setValue(VARIABLE_HEADING, "Hierarchy");
		
		// Define the two sections
        String xml = "<multiPartScreen>\n";
        xml += "  <section>\n";
        xml += "    <mode>hierarchy</mode>\n";
        xml += "  </section>\n";
        xml += "  <section>\n";
        xml += "    <mode>details</mode>\n";
        xml += "  </section>\n";
        xml += "</multiPartScreen>\n";
		// The section modes "hierarchy" and "details" must match the sectionMode passed to
		// FsaHierarchy, which registers its fields under "section0".
		uh.setXml("pageDefinition", new XData(xml));
		
		// This configures the hierarchy
		FsaHierarchy hierarchy = new FsaHierarchy(this, uh, SECTION_HIERARCHY, "hierarchy",
				HIERARCHY_NAME, "style3", "a", FsaHierarchy.MODE_SERVER_SIDE, FsaHierarchyNode.STATE_COLLAPSED,
				false, true, false, null, null, null);
		
		// Create the default system nodes, by setting up the root node.
		XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		// The node with no parent becomes the hierarchy's root; its id "wally" is the one
		// loadChildren() recognises.
		PhinzaHierarchyNode root = new PhinzaHierarchyNode(hierarchy, null, "wally", "New Wally");
		// Expanding the root loads its children, which also builds the parts of the tree they
		// expand in turn.
		root.setState(security, this, uh, FsaHierarchyNode.STATE_EXPANDED);
		hierarchy.setSelectedNode(root);

		return(true);
	}
	
	
	/**
	 * Process the first time we are called from a client, after init() is called.
	 * 
	 * @param uh
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	@Override
	public UimResult firstTimeHandler(UimHelper uh)
				throws ServletException, IOException, EvnoriaException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		return(forward_internal(req, res, PAGE_JSP));
	}
	

	/**
	 * Handle a request for one of the sections of the page.
	 * Only the hierarchy section is handled; any other section is an error.
	 */
	@Override
	public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData)
				throws ServletException, IOException, EvnoriaException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();

		if(sectionNo == SECTION_HIERARCHY) {
			// call UIM to handle the hierarchy
			FsaHierarchy hierarchy = (FsaHierarchy) uh.getValue(FsaHierarchy.uimVariableName(HIERARCHY_NAME));
			// The hierarchy was stored under this variable by its constructor in init(), so it is
			// found again here.
			return(hierarchy.handleRequest(req, res, this, uh));
		}
		
		throw new EvnoriaException("Unknown section " + sectionNo);
	}
}
