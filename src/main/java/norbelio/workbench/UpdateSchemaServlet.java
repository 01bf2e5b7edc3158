package norbelio.workbench;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UimHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.repository.DDEntity;

/**
 * Servlet to allow users to make changes to the schema of an NorbeLio project.
 */
public class UpdateSchemaServlet extends HttpServlet
{
	private static final long serialVersionUID = -488154652957746303L;
	public static final String		TAB_LABEL						= "Schema Update";

	public static final String		MODE_LIST_ENTITIES			= "listEntities";
	public static final String		MODE_SHOW_CHANGES			= "showChanges";
	public static final String		MODE_DO_UPDATE				= "doUpdate";
	public static final String		MODE_UPDATE_COMPLETE		= "complete";
	
	public static final String		VARIABLE_FLAG_SCHEMA_UPDATE		= "flagShowSchema";
	
	private static final String 	CONTENT_JSP						= "updateSchema.jsp";
	private static final boolean	SHOW_FILTER						= false;

	
	/**
	 * GET requests are routed to doPost, so both methods share one handler.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		doPost(req, res);
	}




	/**
	 * Handle the actions on the schema update page.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException 
	{
        // Check if we're on one of our tabs
        FsaTab tab = FsaTab.getTabForServlet(req, res);
        if (tab == null) {
			return;
		}
		// Clear any error kept on the tab from an earlier request so it is not shown again.
		tab.removeValue("error");
        
		try {
			FsaTab.checkForChangeOfProject(req, res);

			// The request parameter name here is the same text as MODE_SHOW_CHANGES.
			if (UimHelper.getRequestValue(req, "showChanges") != null){
				// Show the changes that need to be made for an entity, but don't make them.
				String entityId = UimHelper.getRequestValue(req, "entityId");
				calculateChanges(tab, entityId);
				tab.jumpToContentPage(req, res, CONTENT_JSP, "database", EntityListServlet.getSubMenuList(),
							"Update schema", SHOW_FILTER, true);
				return;
			}
			
			else if (UimHelper.getRequestValue(req, "showEntity") != null){
				// Show the details of an entity
				String entityId = UimHelper.getRequestValue(req, "entityId");
				EntityServlet.newTab(req, res, entityId, false, false);
				return;
			}

			
			else if (UimHelper.getRequestValue(req, MODE_DO_UPDATE) != null){
				// Do the schema update for all entities
				
				// See whether we should show the SQL
				String flagShowSchema = UimHelper.getRequestValue(req, VARIABLE_FLAG_SCHEMA_UPDATE);
				if (flagShowSchema == null) {
					flagShowSchema = "off";
				}
				// Only "on", in any case, streams the SQL. Any other value, or a missing flag
				// taken as "off", falls through to the content page in doUpdate mode.
				if (flagShowSchema.equalsIgnoreCase("on")){

					// Send the SQL statements to the browser as a downloadable file.
					
	                UpdateSchemaHelper helper = new UpdateSchemaHelper();	// output to a stream
		            // This is the list stored by calculateChanges. It is empty when all entities
		            // were chosen.
		            Vector<String> entityList = (Vector<String>) tab.getValue("entityList");
					
					// Open the output stream for the SQL file.
					ServletOutputStream os = null;
					// The headers are set before the output stream is obtained and before anything
					// is written, so the browser saves the response as updates.sql instead of
					// showing it.
					res.setContentType( "application/sql");
 					res.setHeader( "Content-Disposition", "attachment; filename=updates.sql");
	  				os = res.getOutputStream();
	  				
					PrintWriter pw = new PrintWriter(os);
					helper.setModeFlag(UpdateSchemaHelper.MODE_SQL);
					helper.setPrintWriter(pw);
					helper.setJspWriter(null);
				    helper.updateSchema(req, res, entityList, null);
					// Closing the writer flushes the buffered SQL text into the stream.
					pw.close();
					os.close();

					// Return so that no page is rendered after the file response.
					return;
				}
				else{

					// Let the content page do the update.
					tab.setValue("mode", MODE_DO_UPDATE);
				}
			}
			
			tab.jumpToContentPage(req, res, CONTENT_JSP, "database", EntityListServlet.getSubMenuList(),
						"Update schema", SHOW_FILTER, true);
			return;
		} catch (EvnoriaException e) {
			// Evnoria exceptions are wrapped as ServletException; anything else propagates
			// unchanged.
			throw new ServletException(e);
		} catch (Throwable e) {
			throw e;
		}
	}




	/**
	 * Analyse the changes required for an entity (or for all entities)
	 * so we ready to show the changes.
	 * 
	 * @param tab
	 * @param entityId
	 */
	private static void calculateChanges(FsaTab tab, String entityId) 
	{
		// An empty list stands for all entities. A null, "" or "-" id gives an empty list.
		Vector<String> list = new Vector<String>();
                
		// See whether we are updating the schema for all entities, or just one
		if (entityId == null || entityId.equals("") || entityId.equals("-")){
			// All entities
		}
		else{
			// Just one entity
			list.add(entityId);
		}
		
		// Set the page label
		tab.setValue("label", getLabel(entityId));
		
		// Set the list of entities for which we're doing an update
		tab.setValue("entityList", list);
		
		// Set the mode for the content page to show changes
		tab.setValue("mode", MODE_SHOW_CHANGES);
	}




	/**
	 * Get a suitable label for this page.
	 * @param entityId
	 * @return
	 */
	private static String getLabel(String entityId) 
	{
		// The same three values mean all entities. A failed name lookup also falls back to the
		// "all" label.
		if (entityId == null || entityId.equals("") || entityId.equals("-")){
			return "Schema Update(all)";
		}
		try {
			String name = DDEntity.getNameFromId(entityId);
			return "Schema Update (" + name + ")";
		} catch (EvnoriaException e) {
			return "Schema Update(all)";
        }
    }



    /**
     * Create a new tab showing the update page for an entity.
     * 
     * @param req
     * @param res
     * @param entityId
     * @throws ServletException
     * @throws IOException
     */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res, String entityId) 
		throws ServletException, IOException
	{
    	// See if we already have a tab corresponding to this servlet.
    	String label = getLabel(entityId);
		// An existing tab with the same servlet class and label is reused, so there is at most one
		// tab per entity label.
		FsaTab tab = FsaTab.getTabForServlet(req, res, UpdateSchemaServlet.class.getName(), label);
		if (tab == null) {
			tab = new FsaTab(req, res, UpdateSchemaServlet.class.getName(), label, "workbench2/utility1.gif", "workbench2/utility2.gif");
		}
		
		// Store the ID of the entity whose schema we want to update.
		tab.setValue("entityId", entityId);
		// When an entity id is given, calculateChanges below replaces this mode. An id of "-"
		// still passes that test and is treated as all entities.
		tab.setValue("mode", MODE_LIST_ENTITIES);
		
		// Make this the current tab
		String tabId = tab.getId();
		FsaTab.setCurrentTab(req, res, tabId);

		if(entityId != null && !entityId.equals("")){
			calculateChanges(tab, entityId);
		}
		
    	// A true result means the user is not signed in. The tab has already been created and made
    	// current by this point.
    	if (FsaTab.checkSignedin(req, res, tab.getId())){
    		// Not signed in
    		return;
    	}

		tab.jumpToContentPage(req, res, CONTENT_JSP, "database", EntityListServlet.getSubMenuList(),
				"Update schema", SHOW_FILTER, true);
		
	}
}
