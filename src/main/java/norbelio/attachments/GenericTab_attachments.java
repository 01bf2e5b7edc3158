package norbelio.attachments;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.AjaxUIM;
import norbelio.misc.TabHelper;
import norbelio.misc.TabPluggin;
import norbelio.misc.XmlSectionDefinition;
import norbelio.repository.DDEntity;
import norbelio.repository.EntityType;
import norbelio.repository.NorbeLio;

/**
 * Controller for the Tab 'Attachment'.
 */
public abstract class GenericTab_attachments extends TabPluggin {

	/**
	 * Only the init and load paths do any work here. Cancel, save and exit, and section saves are
	 * all no-ops for this tab.
	 */
	public GenericTab_attachments() {
	}


	@Override
	public void cancel(UimHelper uh, String pluginName) throws ServletException, IOException, EvnoriaException {
	}

	/**
	 * Builds the section definition for the attachments table, whose rows come from the XML stored
	 * as coAttachments_data by loadDataForSection.
	 */
	@Override
	public void init(UimHelper uh, XmlSectionDefinition xsd) throws EvnoriaException, ServletException, IOException {
		
		AltLang lang = uh.getLang();
		@SuppressWarnings("unused")
		HttpServletRequest request = uh.getRequest();
		@SuppressWarnings("unused")
		HttpServletResponse response = uh.getResponse();
		
		AjaxUIM	module = (AjaxUIM)uh.getUim();

		// Load the entity coAttachments of the phinza group
		DDEntity entCoAttachments = NorbeLio.findEntity("phinza", EntityType.TABLE, "coAttachments");
		
		StringBuffer definitionBuffer = new StringBuffer("");
		definitionBuffer.append("<mode>\n");
		definitionBuffer.append("<name>attachmentsTab</name>\n");
		definitionBuffer.append("<description>Display list of attachments</description>\n");
		definitionBuffer.append("</mode>\n");	
		definitionBuffer.append("<field>");	
			definitionBuffer.append("<type>table</type>");
			definitionBuffer.append("<name>coAttachments</name>");
			definitionBuffer.append("<tableData>coAttachments_data</tableData>");
			definitionBuffer.append("<rowDescription>Note</rowDescription>");
			// Each coAttachments element under the root becomes one table row. This matches the
			// path loadAttachments reads back.
			definitionBuffer.append("<rowData>/*/coAttachments</rowData>");
		
			definitionBuffer.append("<column>");
				definitionBuffer.append("<name>documentPath</name>");
				definitionBuffer.append("<heading>" + module.getEntityColumnHeading(lang, entCoAttachments, "documentPath"));
				definitionBuffer.append("</heading>");
				definitionBuffer.append("<type>label</type>");
				definitionBuffer.append("<value>documentPath</value>");
			definitionBuffer.append("</column>");

			// The download button posts to the downloadFile callback, and the hidden keys below
			// travel with it to identify the row.
			definitionBuffer.append("<column>\n");
				definitionBuffer.append("<name>downloadButton</name>\n");
				definitionBuffer.append("<heading>" + lang.getString("Download", null, "ChangeRequestUIM") + "</heading>\n");
				definitionBuffer.append("<type>button</type>\n");
				definitionBuffer.append("<label>downloadButton</label>\n");
				definitionBuffer.append("<callback>downloadFile</callback>\n");
			definitionBuffer.append("</column>\n");
		
			// The hidden keys carry the row's link and its documentPath without showing them, so a
			// callback can tell which attachment was chosen.
			definitionBuffer.append("<column>");
				definitionBuffer.append("<name>hiddenKey_coAttachmentsLink</name>");
				definitionBuffer.append("<type>hiddenKey</type>");
				definitionBuffer.append("<value>coAttachmentsLink</value>");
			definitionBuffer.append("</column>");
		
			definitionBuffer.append("<column>");
				definitionBuffer.append("<name>hiddenKey_documentPath</name>");
				definitionBuffer.append("<type>hiddenKey</type>");
				definitionBuffer.append("<value>documentPath</value>");
			definitionBuffer.append("</column>");
		definitionBuffer.append("</field>");
		
		
		// The definition must be appended before the field and function are registered, because
		// they are added to the same section definition.
		xsd.appendSectionXml(definitionBuffer.toString());

		xsd.startField("attachment", 1);

		xsd.addFunction("viewAttachments",101,1,null);

		return;
	}
	
	
	/*
	 * Needs to be extended to supply the name of the header's primary key field,
	 * whose value is used as the document key of the attachments.
	 */
	protected abstract String getEntityHeaderPrimaryKeyName() throws EvnoriaException;
	
	
	/*
	 * Needs to be extended so that we can supply the entity which the attachments are held against;
	 * its name is used as the document type.
	 */
	protected abstract DDEntity getAttachmentHeaderEntity() throws EvnoriaException;
	
	
	/*
	 * Needs to be extended so that we can determine whether the tab name is used
	 * to restrict the attachments selected.
	 */
	protected abstract boolean isTabAllowed(UimHelper uh);
	
	
	/*
	 * Needs to be extended so that we can supply the name of the configuration that controls the visability of master tab attachments
	 */
	protected abstract String getTabConfigurationName();
	
	
	/*
	 * Needs to be extended so that we can determine if attachments are allowed for the current user.
	 */
	protected abstract boolean isAttachmentAllowed(AjaxUIM module,UimHelper uh) throws EvnoriaException;
	
	
	/**
	 * Loads the dynamic attributes Such as is attachment allowed, and the configuration name.
	 * 
	 * @param uh
	 * @throws EvnoriaException 
	 */
	@SuppressWarnings("unused")
	protected void loadDynamicAttributes(UimHelper uh) throws EvnoriaException {
		AltLang lang = uh.getLang();
		HttpServletRequest httpServletRequest = uh.getRequest();
		HttpServletResponse response = uh.getResponse();
		AjaxUIM module = (AjaxUIM)uh.getUim();
		
		httpServletRequest.setAttribute("tabConfig",getTabConfigurationName());
		httpServletRequest.setAttribute("isAttachmentAllowed",new Boolean(isAttachmentAllowed(module,uh)));
	}
	
	

	/**
	 * Returns a tab element that narrows the select to one tab, or an empty string for no
	 * restriction. A blank or whitespace-only name, or a subclass refusing the tab, gives no
	 * restriction. A null name throws when trimmed.
	 */
	protected String getXPCTab(String strTabName, UimHelper uh) {
		StringBuffer tabSelectBuffer = new StringBuffer("");
		if (!strTabName.trim().equals("")) {
			if (isTabAllowed(uh)) {
				tabSelectBuffer.append("<tab>");
	    	    tabSelectBuffer.append(strTabName.trim());
	    	    tabSelectBuffer.append("</tab>");
			}
		}	
		return tabSelectBuffer.toString();
	}

	
	/**
	 * Method to work out what attachments are related to the master xml section/tab.
	 *  
     * @param uh
     * @param strTabName
     * @return the attachment records, each with its documentName filled in
     * @exception EvnoriaException
     */
    public XData loadAttachments(UimHelper uh,String strTabName) throws EvnoriaException {
		
		
		// The header's primary key value becomes the documentKey, so attachments are matched by
		// record and by entity name together.
		String smMasterLink = uh.getString(getEntityHeaderPrimaryKeyName());

    	StringBuffer xmlBuffer = new StringBuffer("");
    	xmlBuffer.append("<xpc>\n");
    	
    	xmlBuffer.append("<phinza.D.coAttachments method=\"select\">");
    	xmlBuffer.append("<documentKey>");
    	// Both values are escaped with xmlFmt because they come from request or entity data and
    	// are placed inside XML text.
    	xmlBuffer.append(XData.xmlFmt(smMasterLink));
    	xmlBuffer.append("</documentKey>\n");
    	xmlBuffer.append("<documentType>");
    	xmlBuffer.append(XData.xmlFmt(getAttachmentHeaderEntity().getName()));
    	xmlBuffer.append("</documentType>\n");
    	xmlBuffer.append(getXPCTab(strTabName, uh));               
    	xmlBuffer.append("</phinza.D.coAttachments>");
    	
    	xmlBuffer.append("</xpc>");
    	
    	XData docListXml = uh.xpc(new XData(xmlBuffer.toString()),"select;notfound", null);
    	

    	
    	// Each row gets a documentName derived from its stored path. For example,
    	// "docs/2/report.pdf" gives "report.pdf". File.getName splits on the platform's separator,
    	// so a path with the other separator style is returned whole.
    	XNodes docList = docListXml.getNodes("/*/coAttachments");
    	while(docList.next()) {
    		String name = docList.getText("documentPath");
    		File uFile = new File(name); 		
    		String fName = uFile.getName();    		
    		docListXml.replace(docList.getCurrentNode(), "documentName", fName);
    	}
    	
    	
    	return docListXml;
    }
    
    
    /**
     * Basic entry point to the plugin mechanism
     * for Java uims.  Loads data used by this plugin and
     * forwards to the tab's JSP.
     */
    @Override
    public UimResult loadDataForSection(UimHelper uh,int intSectionNo, boolean boolForValidation, String strTabName) throws ServletException, IOException, EvnoriaException {
    
    	// The attachment data is stored before the dynamic attributes and the forward, because the
    	// JSP reads both from the request.
    	uh.setXml("coAttachments_data", loadAttachments(uh, strTabName));
    	loadDynamicAttributes(uh);
       return TabHelper.forwardToTabJsp(uh,intSectionNo, strTabName, "phinza_attachments/GenericMasterTab-attachments.jsp");
    }


	@Override
	public void saveAndExit(UimHelper uh, String pluginName)
			throws ServletException, IOException, EvnoriaException {
	}


	@Override
	public void saveDataForSection(UimHelper uh, @SuppressWarnings("unused") int intSectionNo, @SuppressWarnings("unused") String strTabName)
			throws ServletException, IOException, EvnoriaException {
		return;
	}
}
