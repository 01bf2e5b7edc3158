package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Node;

import norbelio.codeStatus.TtTestStatus;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.DDMenuOption;
import norbelio.repository.NorbeLio;
import norbelio.workflow.WfInstance;

/*
**
** IMPLEMENTATION NOTES
**
** The user can be in search, list, edit or add mode.
** We start in search mode, and remain there while we present and process a search form.
** When the search produces an empty rowset, the "notFoundMode" is set, and
** control is passed to UIS. One of the buttons will force UIS back to a search.
**
** When a search is successful, a table of records is displayed in list mode.
** This module sets the 'listData' value (which is optional) for use by the list servlet.
*/


@TtTestStatus("partly via Test_ItemSchemeTree and partly via Test_IncidentTopology")
public class GenericTableEditUIM extends ServletUiModule {

    private static final long serialVersionUID = -141717213559748766L;

    
    // Modes used to set nextScreen
    private final int SEARCH_MODE = 1;
    private final int LIST_MODE = 2;
    private final int EDIT_MODE = 3;
    private final int ADD_MODE = 4;
    private final int DELETE_MODE = 5;


    public GenericTableEditUIM() throws UiModuleException {
    }

    
    // This routine is called when the servlet comes back into module, after UIS has done
    // its stuff.
    @Override
	public UimResult appServletCode(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
            throws ServletException,IOException {
        String sectionPrefix = "section0_";
        String linkButtonPrefix = "linkButton";


        try {
            if(checkIfLinkSelected(req, res)) return(null);

            AltLang lang = new AltLang(req, res, "phinza");
            
            // Find the input and options.
            XData inputData = getInputData(req);
            
            String currentOption = req.getParameter("menuOption");
            
            
            String imageFile = req.getParameter("imageFile");
            if(currentOption == null && imageFile == null) {
            	// Check if it's an entity menu option
        		String type = inputData.getText("/*/scopeType");
        		String scope = inputData.getText("/*/scope");
        		String entityName = inputData.getText("/*/entityName");
        		String option = inputData.getText("/*/*/menuOption");
        		if(!option.equals("")) {
        			currentOption = option;
        		} else {
        			currentOption = "entity_" + type + "." + scope + "." + entityName;
        		}
            }   	
            if (currentOption != null && imageFile == null) {
            	DDMenuOption menuOption = NorbeLio.findMenuOption(currentOption);
                if(menuOption != null) {
                    imageFile = menuOption.getImageFile();
                } else {
                	// It might be in the input data (itpServer).
                	currentOption = inputData.toString();
                	if(currentOption.indexOf("menuOption") > -1) {
                	    // The offset 12 is the length of "<menuOption>", so the substring is the
                	    // text between the first opening tag and the first closing tag. The test
                	    // above only looks for the bare word "menuOption", so both full tags must
                	    // be present for the offsets to be valid.
                	    currentOption = currentOption.substring(currentOption.indexOf("<menuOption>") + 12, currentOption.indexOf("</menuOption>"));
                	    if (currentOption != null) {
                    	    menuOption = NorbeLio.findMenuOption(currentOption);
                    	    if(menuOption != null) imageFile = menuOption.getImageFile();
                	    }
                	}
                }
            }
            // The page reads imageFile on every screen, so an empty string stands in when no menu
            // option supplies one.
            if(imageFile == null) {
            	// No image - jsp code uses this var .. create a holder.
            	imageFile = "";
            }
            uh.setValue("imageFile", imageFile);
            
            XNodes customJSP = inputData.getNodes("/*/customJSP");
            // The cursor is placed on the first customJSP element here. Every later getCustomJSP()
            // call reads relative to this position.
            customJSP.next();        // set to the first element of customJSP

            // Get the scope and entity name values from the input.
            String scopeType = getMandatoryInput(req, "scopeType");
            String scope = getMandatoryInput(req, "scope");
            String entityName = getMandatoryInput(req, "entityName");

            // Find thie definition to map the entity name onto a database table
            DDEntity entity = NorbeLio.findEntity(scopeType, scope,entityName);
            if (entity == null) {
                throw new UiModuleException("Unknown entity: "+entityName);
            }

            String entityHeading = uh.getInput("heading");		// Try the <heading> in the input
            if(entityHeading.equals("")) {
            	entityHeading = entity.getHeading(lang);
            } else {
            	// Translate the env
                entityHeading = lang.getString(entityHeading, null, getClass().getName());
            }
            
            // If we have just entered the module, we will probably be
            // starting from search mode, though it is possible to start at
            // list mode, or even edit mode (when there is only one record in
            // the table). Anyway, the basic data will need loading into the
            // UIM helper.
            if (uh.justEntered()) {
            
                // Put a flag in the session so that I don't get called for during the next screen.
                HttpSession session = req.getSession();
                // This session flag is set only on first entry, before any screen is sent.
                session.setAttribute("module", this.getClass().getName());

                // Set the context root (for the <link> elements) and the event
                // handler function, for the page.
                uh.setValue("contextRoot", contextRoot(req, res));
                uh.setValue("serverUrl", serverUrl(req, res));
                uh.setValue("servletUrl", servletUrl(req, res));
                
                boolean searchModeEnabled = false;
                boolean listModeEnabled = false;
                boolean editModeEnabled = false;
                boolean addModeEnabled = false;
                boolean deleteModeEnabled = false;
                
                // Check if there are restrictions in the module input -
                // <mode> elements specifying search, list, edit, add or delete.
                // By default all modes are enabled.
                XNodes modes = getInputData(req).getNodes("/*/mode");
                searchModeEnabled = false;
                listModeEnabled = false;
                editModeEnabled = false;
                addModeEnabled = false;
                deleteModeEnabled = false;

                // A workflow document link takes precedence over the <mode> elements. A null key
                // means no link, so the <mode> elements decide. An empty key means the link exists
                // but has no record yet, so only add is allowed. Any other key points at one
                // record, so only edit is allowed.
                String linkedDocument = WfInstance.documentLink_getKey(uh, entityName);
                if(linkedDocument == null) {
                    while(modes.next()) {
                        String mode = modes.getText(".");
                        if(mode.equals("search")) searchModeEnabled = true;
                        else if(mode.equals("list")) listModeEnabled = true;
                        else if(mode.equals("edit")) editModeEnabled = true;
                        else if(mode.equals("add")) addModeEnabled = true;
                        else if(mode.equals("delete")) deleteModeEnabled = true;
                    }
                    
                    // If no modes specified are specified, assume they are all allowed.
                    if(!searchModeEnabled && !listModeEnabled && !editModeEnabled && !addModeEnabled && !deleteModeEnabled) {
                    	searchModeEnabled = true;
                    	listModeEnabled = true;
                    	editModeEnabled = true;
                    	addModeEnabled = true;
                    	deleteModeEnabled = true;
                    }
                } else if (linkedDocument.equals("")) {
                    addModeEnabled = true;
                } else {
                    editModeEnabled = true;
                }
                // These values are stored as "Y"/"N" strings because decideInitialMode() and
                // gotoFirstScreen() compare against "Y" on later calls.
                uh.setValue("searchModeEnabled", searchModeEnabled? "Y" : "N");
                uh.setValue("listModeEnabled", listModeEnabled? "Y" : "N");
                uh.setValue("editModeEnabled", editModeEnabled? "Y" : "N");
                uh.setValue("addModeEnabled", addModeEnabled? "Y" : "N");
                uh.setValue("deleteModeEnabled", deleteModeEnabled? "Y" : "N");
                
                // Create a stack, which we can use to record the module modes.
                uh.setValue("modeStack", new Vector<String>());

                // Create the link buttons
                ButtonList linkButtons = new ButtonList();
                XNodes links = inputData.getNodes("/*/link");
                int i = 0;
                while(links.next()) {
                    // Get the link entity
                    String linkScopeType = links.getText("scopeType");
                    // These defaults for scope type ("D"), scope (the page's own scope) and entity
                    // (the page's own entity) must stay the same as in the link-button branch
                    // further down, which resolves the same link again.
                    if(linkScopeType.equals("")) linkScopeType = "D";
                    String linkScope = links.getText("scope");
                    if(linkScope.equals("")) linkScope = scope;
                    String linkEntityName = links.getText("entityName");
                    DDEntity linkEntity = null;
                    if(linkEntityName.equals("")) {
                        // Same entity as current page
                        linkEntity = entity;
                    } else {
                        linkEntity = NorbeLio.findEntity(linkScopeType, linkScope, linkEntityName);
                        if(linkEntity == null) throw new UiModuleException("Unknown link entity: "+DDEntity.getId(linkScopeType, linkScope, linkEntityName));
                    }
                    // Get the label for the button
                    String linkLabel = links.getText("label");
                    if(linkLabel.equals("")) linkLabel = "Related "+linkEntityName+" records";
                    String buttonName = linkButtonPrefix+i;
                    // Add the button
                    linkButtons.add(ButtonList.LINK, buttonName, null, null);
                    linkButtons.alignRight();
                    linkButtons.setLabel(linkLabel);
                    
                    i++;
                }                
                
                // This string lists only the enabled modes. With search and list enabled it
                // contains two <mode> elements inside a single <section>.
                String xml =
                    "<multiPartScreen>" +
                     "  <section>"+
                        ((searchModeEnabled)? "    <mode>search</mode>":"")+
                        ((listModeEnabled)? "    <mode>list</mode>":"")+
                        ((editModeEnabled)? "    <mode>edit</mode>":"")+
                        ((addModeEnabled)? "    <mode>add</mode>":"")+
                        ((deleteModeEnabled)? "    <mode>delete</mode>":"")+
                     "  </section>"+
                    "</multiPartScreen>";
                uh.setXml("pageDefinition", new XData(xml));

                // Send the field definitions for the search phase
                XData searchDef = entityFieldDefinition(req, res, entity, null, "rowData", null,
                        900, inputData, 503);
                uh.setXml(sectionPrefix+"search_fieldDefinition", searchDef);
                String searchHeading = entityHeading;
                uh.setValue("searchHeading", searchHeading);
                
                // Send the field definitions for the edit phase
                XData editDef = entityFieldDefinition(req, res, entity, null, "rowData", linkButtons,
                        902, inputData, 503);
                uh.setXml(sectionPrefix+"edit_fieldDefinition", editDef);
                String editHeading = entityHeading;
                uh.setValue("editHeading", editHeading);
                
                // Send the field definitions for the add phase
                XData addDef = entityFieldDefinition(req, res, entity, null, "rowData", null,
                        903, inputData, 503);
                uh.setXml(sectionPrefix+"add_fieldDefinition", addDef);
                String addHeading = entityHeading;
                uh.setValue("addHeading", addHeading);
                
                // Send field definitions for the list phase
                String def = 
                        "<definition>\n"
                        + " <field>\n"
                        + "  <type>external</type>\n"
                        + "  <name>searchButton</name>\n"
                        + " </field>\n"
                        + " <field>\n"
                        + "  <type>external</type>\n"
                        + "  <name>addButton</name>\n"
                        + "  <listMode/>\n"
                        + " </field>\n"
                        + " <field>\n"
                        + "  <type>external</type>\n"
                        + "  <name>saveButton</name>\n"
                        + " </field>\n"
                        + " <field>\n"
                        + "  <type>external</type>\n"
                        + "  <name>saveNewButton</name>\n"
                        + " </field>\n"
                        + " <field>\n"
                        + "  <type>external</type>\n"
                        + "  <name>cancelButton</name>\n"
                        + "  <listMode/>\n"
                        + "  <searchMode/>\n"
                        + " </field>\n"
                        + " <field>\n"
                        + "  <type>table</type>\n"
                        + "  <name>row</name>\n"
                        + "  <name>attribute</name>\n"
                        + "  <tableData>listData</tableData>\n"
                        + "  <movementButtons>N</movementButtons>\n"
                        + "  <selectButtons>"+((editModeEnabled)? "Y":"N")+"</selectButtons>\n"
                        + "  <rowDescription>Attribute</rowDescription>\n"
                        + "  <rowData>/*/"+XData.xmlFmt(entityName)+"</rowData>\n";
                
                Enumeration<DDAttribute> attributeList = entity.getAttributes();
                while(attributeList.hasMoreElements()) {
                    DDAttribute attribute = attributeList.nextElement();
        			String name = attribute.getName();
        			String columnHeading = null;
        			columnHeading = attribute.g_ColumnHeading(lang);
					String preloadType = attribute.g_PreloadType();
        			String preloadEntity = attribute.g_PreloadEntity();
        			String preloadValAttrib = attribute.g_PreloadValueAttrib();
        			String preloadDescAttrib = attribute.g_PreloadDescAttrib();
        			boolean inSearchList = attribute.g_InSearchList();
        			
        			
        			// If we don't want this data to be listed, just skip it
                    if(!inSearchList) continue;
                    
        			// If this is a linked field
        			DDEntity linkEntity = attribute.findLinkedEntity(true);
                    String preloadOptions = "";
            		// Preload codes: "D" reads options from the named entity, "L" reads them from
            		// the linked entity but only when one resolves, and "A" uses the attribute's
            		// allowable values. Any other code leaves the column without options.
            		if(preloadType.equals("D")) {
                        // The pre-load information is specified directly in the definition.
            			preloadOptions = preloadOptionsFromDatabase(req, res, preloadEntity, preloadValAttrib, preloadDescAttrib);
            		}
            		else if(preloadType.equals("L") && linkEntity != null) {
            		    // The pre-load information is taken from the linked entity
            			preloadOptions = preloadOptionsFromLinkEntity(req, res, linkEntity);
            		}
            		else if(preloadType.equals("A")) {
            		        // The pre-load information is the allowable values
            			preloadOptions = preloadOptionsFromAllowableValues(req, res, attribute);
            		}
            		
                	// Present this search criteria
                    def = def
                        + " \t<column>\n"
                        + " \t\t<name>"+XData.xmlFmt(name)+"</name>\n"
                        + " \t\t<heading>"+XData.xmlFmt(columnHeading)+"</heading>\n"
                    	+ " \t\t<type>label</type>\n"
                        + " \t\t<value>"+XData.xmlFmt(name)+"</value>\n"
                        + preloadOptions
                        + " \t</column>\n";
                }
                def += " </field>\n" + "</definition>\n";
                uh.setXml(sectionPrefix+"list_fieldDefinition", new XData(def));
                String listHeading = entityHeading;
                uh.setValue("listHeading", listHeading);
                
                // The "not found" page has a similar heading to the list page ...
                String notFoundHeading = entity.getHeading()+" - "+lang.getString("Search Results", null,
                        getClass().getName());
                uh.setValue("notFoundHeading", notFoundHeading);
                
                // Call custom code
                ICustomAction customAction = getCustomAction("afterInit", "customActionOnInit", inputData);
                // The init hook runs after every definition and flag has been stored in the helper
                // and before the first screen is chosen, so it can change any of them.
                if(customAction != null) customAction.executeCustomAction(req, res, uh, this);

                // Send the search page
                return gotoFirstScreen(req, res, uh, entity, customJSP);

            } else {             // m_justEntered

                // Get the table definition for the database
                DDEntity databaseEntity = entity.getDatabaseEntity();
                if(databaseEntity == null) {
                    throw new UiModuleException("Entity '"+entityName+"' does not map onto the database");
                }
                
                // From here on the edit field definition kept from first entry serves as the
                // template that turns the reply into update or select XML.
                XData definition = uh.getXml(sectionPrefix+"edit_fieldDefinition", 2);
                
                // Check if there are buttons to check (there is a value
                // set for them on the screen reply). If there is, then the
                // user hit the button. (If the button is set </b>, then it
                // was a submit button, but if it is <b>b</b>, then the
                // page had a submit button which was labelled as b.)
                String newMode = "";    // new mode to service
                
                String strFormMode;
                
                String prevMode = req.getParameter("previousMode");
                String editMode = req.getParameter("editMode");
                String add = uh.getRequestParameter("addButton");
                String save = uh.getRequestParameter("saveButton");
                String saveNew = uh.getRequestParameter("saveNewButton");
                String search = uh.getRequestParameter("searchButton");
                String cancel = uh.getRequestParameter("cancelButton");
                String delete = uh.getRequestParameter("deleteButton");
                String validateClient = null;
                int rowIndex = uh.getRequestInteger(sectionPrefix+"rowIndex");
                int linkButtonIndex = uh.getRequestInteger(sectionPrefix+"linkButton");
                
                // Special case. If none of the buttons are set (indicating the enter key was pressed)
                // then look for the formMode parameter. Some pages may not have a save button, but
                // the custom code can set this to indicate which function should be invoked when
                // the user presses enter.
                if(add == null && save == null && saveNew == null && search == null && cancel == null && rowIndex == -1 && linkButtonIndex == -1) {
                    strFormMode = req.getParameter("formMode");
                    if(strFormMode != null) {
                        // Adjust to behave as if the appropriate button had been pressed.
                        if(strFormMode.equalsIgnoreCase("search")) search = "";
                        else if(strFormMode.equalsIgnoreCase("save")) save = "";
                        else if(strFormMode.equalsIgnoreCase("saveNew")) saveNew = "";
                        else if(strFormMode.equalsIgnoreCase("validateClient")) validateClient = "";
                    }
                }
                
                
                // We've finally worked out what button was pressed by the
                // user. Now figure out how to handle the request.
                if(save != null || saveNew != null) {
                    // Saving an edit or saving a new record.
                    // Construct the update, mimicking the structure with the
                    // input data.
                    boolean allOk = true;
                    // This name is put together as scope, then scope type, then entity name. The
                    // search branch below uses the same order.
                    String fullName = scope+"."+databaseEntity.getScopeType()+"."+databaseEntity.getName();
                    String op = "put";
                    // Save-new first selects by unique key and inserts only when the result is
                    // "notfound". An existing key sends the user back to add mode with the entered
                    // values and an error message. In that case no write happens.
                    if(saveNew != null) {
                        // We are saving from add mode, so we need to check that
                        // the record doesn't already exist.
                        String uniqueKey = entity.findUniqueKey().getName();
                        String keyValue = uh.getRequestValue(sectionPrefix+uniqueKey);
                        String xml =
                                "<xpc>\n"+
                                "  <"+fullName+" method=\"select\">\n"+
                                "    <"+uniqueKey+">"+XData.xmlFmt(keyValue)+"</"+uniqueKey+">\n"+
                                "  </"+fullName+">\n"+
                                "</xpc>";
                        XData result = xpc(req, res, new XData(xml), "select;notfound", null);

                        // Check if we got anything
                        if(result.getRootType().equals("select")) {
                            // A matching record already exists.
                            // Build the 'add' field details, with an error as well
                            String details =
                                "<select>\n"
                                + "  <"+entityName+">\n"
                                + fixedFieldXmlForAdd(req, res, entity)
                                + uh.xmlUpdateFromReply(definition, 0)
                                + "  </"+entityName+">\n"
                                + "</select>\n";
                            // Push the add mode onto the stack
                            newMode = popMode(uh);      // remove old mode
                            newMode = pushMode(uh, "addMode");
                            uh.setXml("rowData", new XData(details));
                            // Set the error message.
                            uh.setValue("errorMsg", lang.getString("ERROR: Record already exists", null,
                                    getClass().getName()));
                            
                            allOk = false;
                            
                        } else {
                            op = "insert";

                            // The workflow document link is created only when the insert is going
                            // to go ahead.
                            WfInstance.documentLink_createLinkIfRequired(uh, entityName, keyValue, null);
                        }
                    } else {
                        // This is a save request as part of an edit.

                        // Call custom code
                        ICustomAction customAction = getCustomAction("saveEdit", "customActionBeforeSave", inputData);
                        if(customAction != null) customAction.executeCustomAction(req, res, uh, this);
                    }

                    // Within one save, the put or insert is sent only once the duplicate check
                    // above has passed.
                    if(allOk) {
                        // The file has been updated (or we've determined no updates
                        // are necessary.
                        String xml =
                                   "<xpc>\n"+
                                   "  <"+fullName+" method=\""+op+"\">\n"+
                                   fixedFieldXmlForUpdate(req, res, entity)+
                                   uh.xmlUpdateFromReply(definition, 0)+
                                   "  </"+fullName+">\n"+
                                   "</xpc>";
                        xpc(req, res, new XData(xml), "done", null);
                        
                        // Determine what to display now by returning to the
                        // previous mode, reloading its data.
                        newMode = popMode(uh);      // remove old mode
                        if(newMode == null) {
                        	// The edit mode was called directly from another module,
                        	// so we should just return to whatever mode changes
                        	// were made.
                        	return jumpBack(req, res);
                        } else {
                            XData output = loadRecords(uh, entity, getInputData(req));
                            if(newMode.equals("editMode")) {
                                uh.setXml("rowData", output);
                            } else if(newMode.equals("listMode")) {
                                uh.setXml("listData", output);
                            }
                        }
                    }

                } else {
                    // We are not saving any updates
                    if(search != null) {
                        // The search button was pressed.
                        if(prevMode.equals("searchResult")) {
                            // Suppsedly called from a document edit normally invokes
                            // search. However if we have an existing link the query
                            // just returns the linked record. (The user could hit F5
                            // to refresh the search.)
                            if(editMode != null) {
                                // Return to edit mode
                                newMode = pushMode(uh, "listMode");
                            } else {
                                newMode = pushMode(uh, "searchMode");
                                uh.setXml("rowData", new XData());
                            }
                        } else {
                            // Load the full entity in to simulate a normal query.
                            String name = scope+"."+scopeType+"."+entityName;
                            String xml =
                                "<xpc>\n" +
                                "  <"+name+" method=\"select\" maxRecords='-1'>\n"+
                                fixedFieldXmlForSearch(req, res, entity)+
                                uh.xmlSelectFromReply(definition,0,null,entity)+
                                "  </"+name+">\n" +
                                "</xpc>";
                            XData output = xpc(req, res, new XData(xml), "select;notfound", null);

                            // Check if we got anything
                            int numRows = 0;
                            if(!output.getRootType().equals("notfound")) {
                                XNodes rows = output.getNodes("/*/"+entityName);
                                numRows = rows.getNumNodes();
                            }
                            // A "notfound" root and a select with no entity rows both count as
                            // zero rows, and both go to the not-found page.
                            if(numRows == 0) {
                                // Not found - show 'notFound' screen
                                newMode = pushMode(uh, "notFoundMode");
                            } else {
                                uh.setXml("listData", output);
                                newMode = pushMode(uh, "listMode");
                            }
                        }

                    } else if(cancel != null) {
                        // Cancel an edit, leaving the record unchanged.
                        String previousMode = popMode(uh);
                        if(previousMode == null) {
                            return jumpBack(req, res);
                        }
                        newMode = previousMode;
                    } else if(add != null) {
                        
                        // Set up the default values from the database
                        uh.setXml("rowData", initialDataForNewRecord(req, res, entity));
                        
                        // Push the add mode onto the stack
                        newMode = pushMode(uh, "addMode");

    
                    } else if(rowIndex >= 0) {
                        // Select the record.
                        XData listData = uh.getXml("listData", 2);
                        // rowIndex counts the displayed list rows starting at 0, and the selected
                        // record is looked up among the listData rows by that index.
                        Node node = listData.getNode("/*/"+entityName, rowIndex);
                        // Build a new XData template for the edit screen without modifying the original
                        XData data = new XData("<select/>");
                        data.insert("/select", node);
                        uh.setXml("rowData", data);
                        
                        // Push the edit mode onto the stack
                        newMode = pushMode(uh, "editMode");
                        
                    } else if(linkButtonIndex >= 0) {
                        
                        // See if this is one of the link buttons
                        XNodes links = inputData.getNodes("/*/link");
                        if(!links.setPos(linkButtonIndex)) {
                            throw new UiModuleException("Internal Error: invalid link button passed in request: "+
                                    sectionPrefix+"linkButton"+linkButtonIndex);
                        }
                        
                        // Get the link entity
                        String linkScopeType = links.getText("scopeType");
                        if(linkScopeType.equals("")) linkScopeType = "D";
                        String linkScope = links.getText("scope");						// Scope from link
                        if(linkScope.equals("")) linkScope = scope;
                        String linkEntityName = links.getText("entityName");
                        DDEntity linkEntity = null;
                        if(linkEntityName.equals("")) {
                            // Links to same entity as our page
                            linkEntity = entity;
                        } else {
                            linkEntity = NorbeLio.findEntity(linkScopeType, linkScope, linkEntityName);
                            if(linkEntity == null) throw new UiModuleException("Unknown link entity: "+DDEntity.getId(linkScopeType, linkScope, linkEntityName));
                        }
                        
                        // Find the attribute in the second entity which links to the first.
                        String linkAttributeName = links.getText("attributeName");
                        DDAttribute linkAttribute = getLinkAttribute(entity, linkEntity, linkAttributeName);
                        
                        // Get the value of the unique key for this record
                        DDAttribute uniqueField = entity.findUniqueKey();               // Page we are currently in must have a unique key
                        String linkValue = req.getParameter(sectionPrefix+uniqueField.getName());
                        if(linkValue == null) {
                        	throw new UiModuleException("Internal Error: link button press, but unique key not received in request");
                        }

                        // Get the menu option
                        String menuOption = links.getText("menuOption");
                        String uim = links.getText("uim");
                            
                        // Build a description of this record
                        //
                        Enumeration<DDAttribute> enumx = entity.getAttributes();
                        String description = "";
                        // The description is built by joining the description fields in attribute
                        // order, each followed by a space; for example "Smith John ". If no field
                        // is marked as a description, the key value is used.
                        while(enumx.hasMoreElements()) {
                            DDAttribute attr = enumx.nextElement();
                            if(attr.g_IsDescription()) {
                                // This is a component of the recordt description,
                                String val = uh.getRequestValue(sectionPrefix+attr.getName());
                                if(val == null) throw new UiModuleException("Description field '"+attr.getName()+"' not passed to GenericTableUIM");
                                // Append this bit to the description, with a space
                                description = description +val + " ";
                            }
                        }
                        if(description.equals("")) description = linkValue;
                
                        String extraInputData = "";
                        // The scope, scope type and entity name are passed only when no menu
                        // option is given. A menu option supplies its own target, but calling a
                        // module directly needs to know which entity to edit.
                        if(menuOption.equals("")) {
                            // No menu option specified. Specify the generic table
                            // edit UIM id.
                            extraInputData =
                                            "    <scopeType>"+XData.xmlFmt(linkScopeType)+"</scopeType>\n"+
                                            "    <scope>"+XData.xmlFmt(linkScope)+"</scope>\n"+
                                            "    <entityName>"+XData.xmlFmt(linkEntityName)+"</entityName>\n";
                        }
                        XData newInput = new XData(
                                "  <inputData>\n"+
                                extraInputData+
                                "    <filter>\n"+
                                "      <"+linkAttribute.getName()+">"+XData.xmlFmt(linkValue)+"</"+linkAttribute.getName()+">\n"+
                                "      <filterLabel>"+XData.xmlFmt(entity.getHeading())+"</filterLabel>\n"+
                                "      <filterDescription>"+XData.xmlFmt(description)+"</filterDescription>\n"+
                                "    </filter>\n"+
                                "\n"+
                                "  </inputData>\n"
                              );
                        if(!menuOption.equals("")) {
                            // Call the menu option
                            return jumpForwardToMenuOption(req, res, uh, menuOption, newInput, getInputData(req));
                        }
                         // else just call the UIM directly
                         if(uim.equals("")) {
                            // The suggested module to call is this module
                            uim = this.getClass().getName();
                        }
                        return jumpForwardToModule(req, res, uh, uim, newInput, getInputData(req));
                        
                    } else if(delete != null) {
                        // The delete itself is left to the custom action.
                        ICustomAction customAction = getCustomAction("delete", "customActionDelete", inputData);
                        if(customAction != null) customAction.executeCustomAction(req, res, uh, this);

                     // Return to the list
                     XData output = loadRecords(uh, entity, getInputData(req));
                     newMode = pushMode(uh, "listMode");
                     uh.setXml("listData", output);
                        
                    } else if(validateClient != null) {
                        // Redisplay the add screen with the values from the reply.
                        String details =
                                "<select>\n"
                                + "\t<"+entityName+">\n"
                                + fixedFieldXmlForAdd(req, res, entity)
                                + uh.xmlUpdateFromReply(definition, 0)
                                + "  </"+entityName+">\n"
                                + "</select>\n";
                    
                        // Replacing the top entry with add mode keeps the stack depth the same
                        // while the form is validated again.
                        popMode(uh);
                        newMode = pushMode(uh, "addMode");
                        uh.setXml("rowData", new XData(details));
                    
                        return forward_internal(req, res, getCustomJSP(ADD_MODE, customJSP));
                    }
                }


                
                // Check if we want to jump to a new file (when the edit mode
                // is called directly from another module)
                if(checkRequestForJump(req, res)) return null;


                // Present the screen (based on the mode).
                // At this point 'newMode' is set properly
                // Send the user to the next page.
                if(newMode.equals("searchMode")) {
                    // Return to the search screen.
                    uh.setValue("previousMode", "");
                    return forward_internal(req, res, getCustomJSP(SEARCH_MODE, customJSP));
                } else if(newMode.equals("editMode")) {
                    // prevMode comes straight from the request and must be present here. The same
                    // goes for the searchResult check in the search branch.
                    if(!prevMode.equals("")) {
                        // We were in select mode before, and now we're in edit mode.
                        // To allow the user to cancel back to sarch mode, mimic the
                        // previous mode as 'searchResult' (since we've come here
                        // by a search).
                        uh.setValue("previousMode", "searchResult");
                        uh.setValue("editMode", newMode);
                    }
                    return forward_internal(req, res, getCustomJSP(EDIT_MODE, customJSP));
                } else if(newMode.equals("listMode")) {
                    // Set to "searchResult" so that Cancel can return to the 'search' screen
                    uh.setValue("previousMode", "searchResult");
                    return forward_internal(req, res, getCustomJSP(LIST_MODE, customJSP));
                } else if(newMode.equals("addMode")) {
                    // Still adding. Display the 'add' screen again.
                    
                    // Set up default values from the database, unless the entered values or the defaults just set are shown
                    if(saveNew == null && add == null) uh.setXml("rowData", initialDataForNewRecord(req, res, entity));
                    
                    return forward_internal(req, res, getCustomJSP(ADD_MODE, customJSP));
                }else if(newMode.equals("deleteMode")) {
                	return forward_internal(req, res, getCustomJSP(LIST_MODE, customJSP));
                } else if(newMode.equals("notFoundMode")) {
                    return forward_internal(req, res, "generic/genericTableNotFound.jsp");
                }
                else {
                    throw new EvnoriaException("Internal Error: unknown mode ("+newMode+")");
                }
            }
        } catch(EvnoriaException e) {
            // Every failure is reported through handleException. Returning null tells the caller
            // that the response has already been dealt with.
            handleException(req, res, e);
            return null;
        } catch(Exception e) {
            handleException(req, res, e);
            return null;
        }
    }
    
    
    
    // Decide the mode at which to start.
    // The node "/*/initialMode" can be set to the name of the initial mode.
    // If not set, we will start in search mode if enabed, otherwise the edit
    // mode (if enabled), then list mode, then add mode, and finally delete
    // mode (if none of the others are enabled.
    // If the indicated mode is not enabled, return an error.
    public int decideInitialMode(UimHelper uh) throws EvnoriaException {
        String initialModeStr = uh.getInput("/*/initialMode");
        if(initialModeStr != null && !initialModeStr.equals("")) {
            if(initialModeStr.equals("search")) {
                if(!uh.getValue("searchModeEnabled").equals("Y")) {
                    throw new EvnoriaException("Input specifies initial mode is search mode, which is not enabled");
                }
                return SEARCH_MODE;
                
            } else if(initialModeStr.equals("list")) {
                if(!uh.getValue("listModeEnabled").equals("Y")) {
                    throw new EvnoriaException("Input specifies initial mode is list mode, which is not enabled");
                }
                return LIST_MODE;
                
            } else if(initialModeStr.equals("edit")) {
                if(!uh.getValue("editModeEnabled").equals("Y")) {
                    throw new EvnoriaException("Input specifies initial mode is edit mode, which is not enabled");
                }
                return EDIT_MODE;
                
            } else if(initialModeStr.equals("add")) {
                if(!uh.getValue("addModeEnabled").equals("Y")) {
                    throw new EvnoriaException("Input specifies initial mode is add mode, which is not enabled");
                }
                return ADD_MODE;
                
            } else if(initialModeStr.equals("delete")) {
                if(!uh.getValue("deleteModeEnabled").equals("Y")) {
                    throw new EvnoriaException("Input specifies initial mode is delete mode, which is not enabled");
                }
                return DELETE_MODE;
            } else {
                throw new EvnoriaException("Input specifies unknown value for initialMode ("+initialModeStr+
                        ") - should be search, list, edit, add or delete");
            }
        } else {
            // Initial mode not specified - use the most desirable mode enabled.
            if(uh.getValue("searchModeEnabled").equals("Y")) {
                return SEARCH_MODE;
            } else if(uh.getValue("editModeEnabled").equals("Y")) {
                return EDIT_MODE;
            } else if(uh.getValue("listModeEnabled").equals("Y")) {
                return LIST_MODE;
            } else if(uh.getValue("addModeEnabled").equals("Y")) {
                return ADD_MODE;
            } else if(uh.getValue("deleteModeEnabled").equals("Y")) {
                return DELETE_MODE;
            } else {
                throw new EvnoriaException("Input specifies no value for initialMode, and could not work out a default mode");
            }        
        }
    }


    // Build the section of the XML for XPC with the fixed fields in it.
    // This section interleaves with the entity section, which is constructed from the
    // infomration on the screen. The DD_Attributes with SetValueMode "S" are set
    // to the next sequence value, and those with SetValueMode "T" are set to the current
    // date or time.
    public String fixedFieldXmlForAdd(HttpServletRequest req, HttpServletResponse res, DDEntity entity) throws EvnoriaException {
        String xml = "";
        Enumeration<DDAttribute> enumx = entity.getAttributes();
        while(enumx.hasMoreElements()) {
            DDAttribute attrib = enumx.nextElement();
            String mode = attrib.g_SetValueMode();
            if(mode.equals("S")) {
                long sequence = getSequenceNumber(req, res, attrib.g_SequenceName());
                String name = attrib.getName();
                xml += "  <"+name+">"+XData.xmlFmt(sequence)+"</"+name+">\n";
            } else if(mode.equals("T")) {
                String type = attrib.g_ColumnType();
                String name = attrib.getName();
                if(type.toUpperCase().equals("DATE")) {
                    Date date = new Date(System.currentTimeMillis());
                    String str = date.toString();
                    xml += "  <"+name+">"+XData.xmlFmt(str)+"</"+name+">\n";
                } else if(type.toUpperCase().equals("TIME")) {
                    Time time = new Time(System.currentTimeMillis());
                    String str = time.toString();
                    xml += "  <"+name+">"+XData.xmlFmt(str)+"</"+name+">\n";
                } else if(type.toUpperCase().equals("DATETIME")) {
                    Timestamp ts = new Timestamp(System.currentTimeMillis());
                    String str = ts.toString();
                    xml += "  <"+name+">"+XData.xmlFmt(str)+"</"+name+">\n";
                } else {
                    Timestamp ts = new Timestamp(System.currentTimeMillis());
                    String str = ts.toString();
                    xml += "  <"+name+">"+XData.xmlFmt(str)+"</"+name+">\n";
                }
            }
        }
        return xml;
    }
    
    
    // Build the section of the XML for XPC with the fixed fields in it.
    // This section interleaves with the entity section, which is constructed from the
    // infomration on the screen. The DD_Attributes with SetValueMode "E" are set to the
    // value taken from the enviroinment.
    public static String fixedFieldXmlForSearch(HttpServletRequest req, HttpServletResponse res, DDEntity entity) throws EvnoriaException {
        String xml = "";
        Enumeration<DDAttribute> enumx = entity.getAttributes();
        while(enumx.hasMoreElements()) {
            DDAttribute attrib = enumx.nextElement();
            String mode = attrib.g_SetValueMode();
            if(mode.equals("E")) {
                String name = attrib.getName();
                String env = attrib.g_EnvironmentName();
                String value = XpcSecurity.getString(req, res, "phinza", env);
                xml += "  <"+name+">"+XData.xmlFmt(value)+"</"+name+">\n";
            }
        }
        return xml;
    }
    
    
    // Build the section of the XML for XPC with the fixed fields in it.
    // This section interleaves with the entity section, which is constructed from the
    // infomration on the screen. The DD_Attributes with SetValueMode "E" or "e" are set to the
    // value taken from the enviroinment.
    // The DD_Attributes with SetValueMode "s" are set to the next sequence value, and
    // those with SetValueMode "t" are set to the current date or time.
    public String fixedFieldXmlForUpdate(HttpServletRequest req, HttpServletResponse res, DDEntity entity) throws EvnoriaException {
        String xml = "";
        Enumeration<DDAttribute> enumx = entity.getAttributes();
        while(enumx.hasMoreElements()) {
            DDAttribute attrib = enumx.nextElement();
            String mode = attrib.g_SetValueMode();
            if(mode.equals("E") || mode.equals("e")) {
                String name = attrib.getName();
                String env = attrib.g_EnvironmentName();
                String value = XpcSecurity.getString(req, res, "phinza", env);
                xml += "  <"+name+">"+XData.xmlFmt(value)+"</"+name+">\n";
            }  else if(mode.equals("s")) {
                long sequence = getSequenceNumber(req, res, attrib.g_SequenceName());
                String name = attrib.getName();
                xml += "  <"+name+">"+XData.xmlFmt(sequence)+"</"+name+">\n";
            } else if(mode.equals("t")) {
                String type = attrib.g_ColumnType();
                String name = attrib.getName();
                if(type.toUpperCase().equals("DATETIME")) {
                    Timestamp ts = new Timestamp(System.currentTimeMillis());
                    String str = ts.toString();
                    xml += "  <"+name+">"+XData.xmlFmt(str)+"</"+name+">\n";
                } else if(type.toUpperCase().equals("DATE")) {
                    Date date = new Date(System.currentTimeMillis());
                    String str = date.toString();
                    xml += "  <"+name+">"+XData.xmlFmt(str)+"</"+name+">\n";
                } else if(type.toUpperCase().equals("TIME")) {
                    Time time = new Time(System.currentTimeMillis());
                    String str = time.toString();
                    xml += "  <"+name+">"+XData.xmlFmt(str)+"</"+name+">\n";
                } else {
                    Timestamp ts = new Timestamp(System.currentTimeMillis());
                    String str = ts.toString();
                    xml += "  <"+name+">"+XData.xmlFmt(str)+"</"+name+">\n";
                }
            }
        }
        return xml;
    }


    // This extracts the linke attributeName loaded from the module input.
    // If a name was not specified, and there is only one link betwene the
    // two entities, use that link.
    public DDAttribute getLinkAttributeZZZ(DDEntity parentEntity, DDEntity childEntity, XNodes linkDef) throws EvnoriaException {
        DDAttribute linkAttribute = null;
        String linkAttributeName = linkDef.getText("attributeName");
        if(linkAttributeName.equals("")) {
                // The default is the only link attribute referencing the parent table
                Enumeration<DDAttribute> enumx = childEntity.getAttributes();
                while(enumx.hasMoreElements()) {
                    DDAttribute tmp = enumx.nextElement();
                    if(tmp.findLinkedEntity(true) == parentEntity) {
                            // this links to our parent.
                            if(linkAttribute != null) {
                                // There are two links
                                throw new UiModuleException("GenericTableEditUIM: link entity '"+childEntity.getId()+
                                               " has multiple references - specify 'attributeName' in module input");
                            }
                            linkAttribute = tmp;
                        }
                }
                if(linkAttribute == null) {
                    throw new UiModuleException("GenericTableEditUIM: link entity "+childEntity.getId()+
                                               " has no link to "+parentEntity.getId());
                }
        } else {
            // A name has been specified. Find the attribute.
            linkAttribute = childEntity.findAttribute(linkAttributeName);
            if(linkAttribute == null) {
                throw new UiModuleException("GenericTableEditUIM: unknown attribute '"+linkAttributeName+"' in entity "+childEntity.getId());
            }
        }
        return linkAttribute;
    }


    // This extracts the linke attributeName loaded from the module input.
    // If a name was not specified, and there is only one link betwene the
    // two entities, use that link.
    public DDAttribute getLinkAttribute(DDEntity parentEntity, DDEntity childEntity, String linkAttributeName) throws EvnoriaException {
        DDAttribute linkAttribute = null;
        if(linkAttributeName.equals("")) {
            if(parentEntity.getName().equals(childEntity.getName())) {
                // Link default is unique key of parent
                linkAttribute = parentEntity.findUniqueKey();

            } else {
                // The default is the only link attribute referencing the parent table
                Enumeration<DDAttribute> enumx = childEntity.getAttributes();
                while(enumx.hasMoreElements()) {
                    DDAttribute tmp = enumx.nextElement();
                    // The reference compare (==) works only because findEntity hands back the same
                    // entity object for a given id.
                    if(tmp.findLinkedEntity(true) == parentEntity) {
                            // this links to our parent.
                            if(linkAttribute != null) {
                                // There are two links
                                throw new UiModuleException("GenericTableEditUIM: link entity '"+childEntity.getId()+
                                               " has multiple references - specify 'attributeName' in module input");
                            }
                            linkAttribute = tmp;
                        }
                }
                if(linkAttribute == null) {
                    throw new UiModuleException("GenericTableEditUIM: link entity "+childEntity.getId()+
                                               " has no link to "+parentEntity.getId());
                }
            }
        } else {
            // A name has been specified. Find the attribute.
            linkAttribute = childEntity.findAttribute(linkAttributeName);
            if(linkAttribute == null) {
                throw new UiModuleException("GenericTableEditUIM: unknown attribute '"+linkAttributeName+"' in entity "+childEntity.getId());
            }
        }
        return linkAttribute;
    }


    // This runs the sequence xpc call to find the next value in a sequence.
    // If the sequence does not exist or is unknown, an XpcException is generated
    public long getSequenceNumber(HttpServletRequest req, HttpServletResponse res, String name) throws EvnoriaException {
       
        String xml = 
            "<xpc>\n"+
            "  <norbelio.sequence method=\"select\">\n"+
            "    <sequenceName>"+XData.xmlFmt(name)+"</sequenceName>\n"+
            "  </norbelio.sequence>\n"+
            "</xpc>\n";
        XData output = xpc(req, res, new XData(xml), "select", null);
        try {
            String num = output.getText("//next");
            if(num.equals("")) {
                throw new XpcException("Unknown sequence '"+name+"'");
            }
            return Long.parseLong(num);
        } catch(XDataException e) {
            throw new XpcException("No valid sequence number returned by xpc call norbelio.sequence");
        } catch(NumberFormatException e) {
            throw new XpcException("Non numeric sequence number returned by xpc call norbelio.sequence");
        }
    }


    // Go to the initial screen, according to the current status.
    // The initial mode is decided by decideInitialMode(). In list mode, exactly one
    // record goes direct to edit mode (if enabled), and zero records go to the add
    // screen (if enabled). In edit mode, anything other than exactly one record
    // goes to list mode.
    public UimResult gotoFirstScreen(HttpServletRequest req, HttpServletResponse res, UimHelper uh, DDEntity entity, XNodes customJSP)
        throws ServletException, IOException, EvnoriaException
    {
        // The edit page is the fallback when no branch sets a page, although every case here
        // either sets one or throws.
        String firstPage = getCustomJSP(EDIT_MODE, customJSP);

        // Decide how we should start.
        int initialMode = decideInitialMode(uh);

        switch(initialMode) {
            case SEARCH_MODE:
                String details = "<select><"+entity.getName()+"/></select>\n";
                uh.setXml("rowData", new XData(details));
                pushMode(uh, "searchMode");
                firstPage = getCustomJSP(SEARCH_MODE, customJSP);
                break;
                
            case LIST_MODE:
                int numRows = 0;
                XData output = loadRecords(uh, entity, getInputData(req));
                if(!output.getRootType().equals("notfound")) {
                    XNodes rows = output.getNodes("/*/"+entity.getName());
                    numRows = rows.getNumNodes();
                    // When there is a single row and edit is enabled, both list and edit are
                    // pushed. Cancel or Save from edit then lands on the list, not in the calling
                    // module.
                    if(numRows == 1 && uh.getValue("editModeEnabled").equals("Y")) {
                        // With just one row we go straight into edit mode
                        uh.setXml("listData", output);
                        pushMode(uh, "listMode");
                        uh.setXml("rowData", output);
                        pushMode(uh, "editMode");
                        firstPage = getCustomJSP(EDIT_MODE, customJSP);
                    } else {
                        // With multiple rows we stay in list mode
                        uh.setXml("listData", output);
                        pushMode(uh, "listMode");
                        firstPage = getCustomJSP(LIST_MODE, customJSP);
                    }
                } else {
                    // If no rows were found, go to add mode, and display
                    // add form so the user can add a record
                    if(uh.getValue("addModeEnabled").equals("Y")) {
                        // Remain in list mode, and push a valid stack below
                        // add mode. The stack is used to determine what the
                        // cancel button will do.
                        uh.setXml("rowData", initialDataForNewRecord(req, res, entity));
                        pushMode(uh, "listMode");
                        pushMode(uh, "addMode");
                        firstPage = getCustomJSP(ADD_MODE, customJSP);
                    } else {
                        // Let the user see a listmode screen with no records.
                        uh.setXml("listData", output);
                        pushMode(uh, "listMode");
                        firstPage = getCustomJSP(LIST_MODE, customJSP);
                    }
                }
                break;
            case EDIT_MODE:
                // Equivalent to clicking edit and then search ..
                numRows = 0;
                output = loadRecords(uh, entity, getInputData(req));
                if(!output.getRootType().equals("notfound")) {
                    XNodes rows = output.getNodes("/*/"+entity.getName());
                    numRows = rows.getNumNodes();
                }
                if(numRows == 1) {
                    // With just one row we go straight into edit mode
                    uh.setXml("rowData", output);
                    pushMode(uh, "editMode");
                    firstPage = getCustomJSP(EDIT_MODE, customJSP);
                } else {
                    // With more or less than one record, go to list mode
                    uh.setXml("listData", output);
                    pushMode(uh, "listMode");
                    firstPage = getCustomJSP(LIST_MODE, customJSP);
                }
                break;
            case ADD_MODE:
                // Set up the default values from the database
                uh.setXml("rowData", initialDataForNewRecord(req, res, entity));

                pushMode(uh, "addMode");
                firstPage = getCustomJSP(ADD_MODE, customJSP);
                break;
            // A DELETE_MODE initial mode is refused here, even though decideInitialMode can return
            // it.
            default:
                throw new EvnoriaException("Internal Error: 3672: GenericTableEdit.appServletCode()");
        }

        return forward_internal(req, res, firstPage);
    }



    // Load the data for the element record. Loads the all the fields from the
    // record if one exists. This is what we do in edit mode, and this is how
    // we simulate a search.
    XData loadRecords(UimHelper uh, DDEntity entity, XData filter) throws EvnoriaException
    {
        HttpServletRequest req = uh.getRequest();
        HttpServletResponse res = uh.getResponse();
        String name = entity.getNewId();

        String linkedKey = WfInstance.documentLink_getKey(uh, entity.getName());
        // An empty linked key means the link has no record yet, so it is treated the same as
        // having no link.
        if(linkedKey != null && !linkedKey.equals("")) {
            // Doing a search on a workflow instance that already has a link.
            // Find the particular record required
            String uniqueKey = entity.findUniqueKey().getName();
            String xml =
                    "<xpc>\n" +
                    "  <"+name+" method=\"select\" maxRecords='-1'>\n"+
                    "    <"+uniqueKey+">"+XData.xmlFmt(linkedKey)+"</"+uniqueKey+">\n"+
                    "  </"+name+">\n" +
                    "</xpc>";
            
            return xpc(req, res, new XData(xml), "select;notfound", null);
        }
        
        String xml =
                "<xpc>\n" +
                "  <"+name+" method=\"select\" maxRecords='-1'>\n"+
                fixedFieldXmlForSearch(req, res, entity)+
                filterXmlForXpc(req, res, entity, filter)+
                whereClauseXmlForXpc(req, res, filter)+
                "  </"+name+">\n" +
                "</xpc>";

        return xpc(req, res, new XData(xml), "select;notfound", null);
    }
    

    
    //Pop the mode off the stack
    private String popMode(UimHelper uh) {
        // The stack is the Vector put into the helper when the module is first entered, so this
        // call relies on that entry path having run first. The top entry is the current mode.
        // Removing it exposes the previous mode, and that previous mode is what gets returned.
        // With a stack of [listMode, editMode], the call leaves [listMode] and returns "listMode".
        // With one entry or none, the stack ends up empty, "currentMode" is cleared, and null
        // comes back. Callers read that null as "return to the calling module".
        Vector<String> modeStack = (Vector<String>)uh.getValue("modeStack");
        int i = modeStack.size();
        if(i > 0) modeStack.removeElementAt(i - 1);
        
        if(i < 2) {
            uh.removeValue("currentMode");
            return null;
        }
        // After the removal the old size i is one more than the new size, so i - 2 is the index of
        // the new top entry. For example, an old size of 3 leaves 2 entries and reads index 1.
        String mode = modeStack.elementAt(i - 2);
        uh.setValue("currentMode", mode);
        
        if(mode.equals("searchMode")) {
            // When we return to search mode, we should clear the input fields.
            uh.setXml("rowData", new XData("<select/>"));
        }
        return mode;
    }
    
    

    // push the new mode onto the stack.
    // Note that this duplicates modes if necessary, so popMode() will always
    // return the previous mode, even if it is the same as the current mode.
    private String pushMode(UimHelper uh, String mode) {
        // Nothing is checked before adding, so the same mode can appear twice in a row. Each push
        // must therefore be paired with exactly one pop for Cancel and Save to come back to the
        // expected screen.
        Vector<String> modeStack = (Vector<String>)uh.getValue("modeStack");
        modeStack.addElement(mode);
        uh.setValue("currentMode", mode);
        return mode;
    }

    
    public String getCustomJSP(int mode, XNodes customJSP) throws EvnoriaException {
        String customPage;
        String jspPage;

        switch (mode) {
        case SEARCH_MODE:
            customPage = customJSP.getText("search");
            // In this case customJSP is dereferenced before the null test, so a null customJSP
            // throws first. The other cases have no null test at all.
            if(customJSP == null || customPage == null || customPage.equals(""))  {
                jspPage = "generic/genericTableSearch.jsp";
            }  else {
                jspPage = customPage;
            }
            break;
            
        case LIST_MODE:
            customPage = customJSP.getText("list");
            if(customPage == null || customPage.equals(""))  {
                jspPage = "generic/genericTableList.jsp";
            }  else {
                jspPage = customPage;
            }
            break;
             
        case EDIT_MODE:
            customPage = customJSP.getText("edit");
            if(customPage == null || customPage.equals(""))  {
                jspPage = "generic/genericTableEdit.jsp";
            }  else {
                jspPage = customPage;
            }
            break;
            
        case ADD_MODE:
            customPage = customJSP.getText("add");
            if(customPage == null || customPage.equals(""))  {
                jspPage = "generic/genericTableAdd.jsp";
            }  else {
                jspPage = customPage;
            }
            break;
            
        case DELETE_MODE:
            // The delete mode reads the "add" custom page. When that is empty it falls back to the
            // list JSP.
            customPage = customJSP.getText("add");
            
            if(customPage == null || customPage.equals(""))  {
                jspPage = "generic/genericTableList.jsp";
            }  else {
                jspPage = customPage;
            }
            break;
        default:
            throw new EvnoriaException("ERROR (GenericeTableEditUIM): undefined mode in getCustomJSP");
        }
        return jspPage;

    }


    // Returns the full heading (taken from the entity definition and scope definition)
    @Override
	public String getLabel(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException {
        try {
            // Find the DD entity used for this page
            String scopeType = getMandatoryInput(req, "scopeType");
            String scope = getMandatoryInput(req, "scope");
            String entityName = getMandatoryInput(req, "entityName");
            DDEntity entity = NorbeLio.findEntity(scopeType, scope,entityName);
            if(entity == null) {
                throw new UiModuleException("Unknown entity: "+entityName);
            }
            
            // Return the label for the entity
            // (Note: we leave it to NorbeLio to translate the env for us.)
            AltLang lang = new AltLang(req, res, "phinza");
            return entity.getHeading(lang);
        } catch(EvnoriaException e) {
            // If anything goes wrong, just return the module name
            return super.getLabel(req, res, uh);
        }
    }

    
    // Use the same label as the item name
    @Override
	public String getShortLabel(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException {
        return getLabel(req, res, uh);
    }
    
    

    /**
     * Builds the add form data: the next key from the entity's key sequence (when one is set),
     * followed by the "S"/"T" fixed fields. Because each "S" attribute and each call uses up a new
     * sequence value, showing the form twice uses up the numbers twice.
     */
    private XData initialDataForNewRecord(HttpServletRequest req, HttpServletResponse res, DDEntity entity) throws ServletException,IOException, EvnoriaException
    {
        
        // Construct initial data for the record being added.
        // This is structured so that it has the format:
        /*
         *   <select>
         *       <MasterLocation>
         *           <locationCode/>
         *           <currencyCode/>
         *           <description/>
         *       </MasterLocation>
         *   </select>
         */
        String keyCriteria = "";
        String keySequence = entity.getKeySequence();
        String keyName = entity.findUniqueKey().getName();
        String entityName = entity.getName();
        if(!keySequence.equals("")) {
            // Ask the server for the next sequence number.
            XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
            String companyNo = XpcSecurity.getString(req, res, "phinza", "companyNo");
            String newKey = Sequence.nextNumber(security, keySequence, companyNo, null, null);
            keyCriteria = "    <"+keyName+">"+XData.xmlFmt(newKey)+"</"+keyName+">\n";
        }

        String details = "<select>\n"
            + "  <"+entityName+">\n"
            + keyCriteria
            + fixedFieldXmlForAdd(req, res, entity)
            + "  </"+entityName+">\n"
            + "</select>\n";
    
        return new XData(details);
    }
    
    
    
    // This looks IN THE CURRENT INPUT DATA for the definition of "nodeName" (eg <customActionOnInit> ...
    // and returns the custom instance class defined in it.
    public static ICustomAction getCustomAction(String opName, String nodeName, XData inputData) throws XpcException
    {
        String className = "";
        
        try {
            XNodes customActions = inputData.getNodes("/*/"+nodeName); // means: input/customActionBeforeUpdate
            // Only the first matching node is read. Any further nodes with the same name are
            // ignored.
            customActions.next();
            className = customActions.getText(opName); // means: input/customActionBeforeUpdate/afterFetch
        } catch(Exception ex) { 
            return null;
        }

        if(className==null || className.trim().equals("")) {
            return null;
        }
        
        try {
            return (ICustomAction) Class.forName(className).newInstance();
        } catch(ClassNotFoundException e) {
            throw new XpcException("Unknown class: "+className);
        } catch (InstantiationException e) {
            throw new XpcException("Could not instantiate class for: "+className);
        } catch (IllegalAccessException e) {
            throw new XpcException("Illegal Access Exception while creating class (is it public?): " +
                    className);
        }
    }
    
    
    // This indicates that this module needs to manage its own synchronisation.
    @Override
    public boolean needToSynchroniseAccess() {
        return(true);
    }
}
