/*
 * Builds and serves a screen for a data transform: init reads the mandatory name, instructions,
 * heading and icon inputs into helper values, then writes the page XML and the field definitions
 * for the view, serialized-item list and asset-assignment sections. The column headings come from
 * entity metadata and localized strings. handler records the batch name and version. When a
 * download parameter is present it streams the selected batch or step file back as a spreadsheet
 * attachment; otherwise it forwards to the page. The panels live in one static register that all
 * instances share.
 */
package norbelio.transform;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.XpcSecurity;

import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.AjaxUIM;
import norbelio.misc.RPanel;
import norbelio.misc.UimRegister;
import norbelio.misc.XmlSectionDefinition;
import norbelio.repository.DDEntity;
import norbelio.repository.EntityType;
import norbelio.repository.NorbeLio;

public class TransformUIM extends AjaxUIM {
	private static final long serialVersionUID = 3456277531070012964L;
	
	/**
	 * Shared by all instances; the download branch of handler logs failures here before rethrowing
	 * them.
	 */
	static Logger logger = LoggerFactory.getLogger(TransformUIM.class);

	/**
	 * Must be declared before the panel fields below, because static initializers run in textual
	 * order and each panel field calls register.panel while the class loads.
	 */
	private static UimRegister register = new UimRegister();

	@Override
	public UimRegister getRegisteredItems() {
		return register;
	}

	/**
	 * The names given here are the mode names the page XML and the field-definition keys refer to,
	 * such as new, list and blank.
	 */
	private static final RPanel P_new = register.panel("new");
	private static final RPanel P_search = register.panel("search");
	private static final RPanel P_view = register.panel("view");
	private static final RPanel P_edit = register.panel("edit");
	
	private static final RPanel P_noData = register.panel("noData");
	private static final RPanel P_list = register.panel("list");
	private static final RPanel P_blank = register.panel("blank");

	
	/**
	 * Keys under which init and handler store values on the helper. The transform name key is
	 * written by both, so handler overwrites the value init stored with the batchName request
	 * value.
	 */
	public static final String VARIABLE_TRANSFORM_NAME = "transformName";
	public static final String VARIABLE_TRANSFORM_VERSION = "transformVersion";
	public static final String VARIABLE_INSTRUCTIONS = "instructions";
	public static final String VARIABLE_HEADING = "heading";
	public static final String VARIABLE_ICON = "icon";

	public TransformUIM() throws UiModuleException {
	}

	@Override
	public boolean init(UimHelper uh) throws EvnoriaException, ServletException, IOException {

		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		// Localizer used below for every column heading and button caption.
		AltLang lang = new AltLang(req, res, "phinza");
        
	    // Save details of the batch being displayed.
	    String transformName = getMandatoryInput(req, "name");
	    uh.setValue(VARIABLE_TRANSFORM_NAME, transformName);
	    
	    // Work out the instructions, header etc
	    String instructions = getMandatoryInput(req, "instructions");
	    uh.setValue(VARIABLE_INSTRUCTIONS, instructions);

	    String heading = getMandatoryInput(req, "heading");
	    uh.setValue(VARIABLE_HEADING, heading);
	    
	    String icon = getMandatoryInput(req, "icon");
	    uh.setValue(VARIABLE_ICON, icon);

        // Page start-up script, named in the XML below. It is passed through xmlFmt before being
        // embedded so its characters cannot break the surrounding markup.
        String initFunction =
                    "function initialisePage()\n"
                   +"{\n"
                   +" appSetCallbacks(0);\n"
                   +"}\n";
		// Create the fixed section of the XML file.
		String xml
		      = "<multiPartScreen>\n"             	
		             + "  <section>\n"
		    	     + "    <mode>new</mode>\n"
		    	     +"\t   <mode>list</mode>\n"
		    	     + "    <initialMode>new</initialMode>\n"
		    	     + "  </section>\n"
		             + "  <section>\n"
		             + "    <mode>blank</mode>\n"
		             + "    <mode>history</mode>\n"
		             + "  </section>\n"
		             + "  <initFunction>\n"
		             + "    <name>initialisePage</name>\n"
		             + "    <javascript>" + XData.xmlFmt(initFunction.toString()) + "</javascript>\n"
		             + "  </initFunction>\n"
		             + "</multiPartScreen>\n";
		uh.setXml("pageDefinition", new XData(xml));
		// Section 0's new panel gets an empty definition; the view definition is built separately
		// and stored under its own key.
		XmlSectionDefinition fd = new XmlSectionDefinition();
		
	    uh.setSectionDefinition(0, P_new, fd);	    
		fd = new XmlSectionDefinition();
		// Six fields for the view of a serialized item, in display order.
		fd.startField("skSerializedItemLink", 1);
		fd.startField("itemNo", 1);
	    fd.startField("serialNo", 1);
		fd.startField("assetNo", 1);
	    fd.startField("description", 1);
	    fd.startField("id", 1);
		uh.setXml("section0_view_fieldDefinition", fd.getDefinition());	
		
		// Each definition starts from a fresh builder, so sections do not share appended XML.
		fd = new XmlSectionDefinition();
	    String addToDefn;
	    addToDefn =       "<mode>\n"
						+ "<name>listMode</name>\n"
						+ "<description>Display list of records</description>\n"
						+ "</mode>\n";
	    fd.appendSectionXml(addToDefn);

	    // Display the list of serialized items
	    DDEntity entitySerial = NorbeLio.findEntity("phinza", EntityType.TABLE, "skSerializedItem");
	    // Rows come from each skSerializedItem two levels into AssetList_data. The itemNumber
	    // column takes its heading from the skItemMasterLink column rather than from an itemNumber
	    // column. A hiddenKey column carries skSerializedItemLink next to a button that triggers
	    // selectAsset.
	    addToDefn =      "<field>\n"
	    				+"\t<type>table</type>\n"
	    				+"\t<name>row</name>\n"
	    				+"\t<name>attribute</name>\n"
	    				+"\t<tableData>AssetList_data</tableData>\n"
	    				+"\t<rowDescription>Attribute</rowDescription>\n"
	    				+"\t<rowData>/*/skSerializedItem</rowData>\n"
	    				+"\t<column>\n"
	    				+"\t\t<name>itemNumber</name>\n"
	    				+"\t\t<heading>" + XData.xmlFmt(getEntityColumnHeading(lang, entitySerial, "skItemMasterLink")) + "</heading>\n"
	    				+"\t\t<type>label</type>\n"
	    				+"\t\t<value>itemNumber</value>\n"
	    				+"\t</column>\n"
	    				+"\t<column>\n"
	    				+"\t\t<name>assetNo</name>\n"
	    				+"\t\t<heading>" + XData.xmlFmt(getEntityColumnHeading(lang, entitySerial, "assetNo")) + "</heading>\n"
	    				+"\t\t<type>label</type>\n"
	    				+"\t\t<value>assetNo</value>\n"
	    				+"\t</column>\n"
	    				+"\t<column>\n"
	    				+"\t\t<name>serialNo</name>\n"
	    				+"\t\t<heading>" + XData.xmlFmt(getEntityColumnHeading(lang, entitySerial, "serialNo")) + "</heading>\n"
	    				+"\t\t<type>label</type>\n"
	    				+"\t\t<value>serialNo</value>\n"
	    				+"\t</column>\n"
	    				+"\t<column>\n"
	    				+"\t\t<name>description</name>\n"
	    				+"\t\t<heading>" + XData.xmlFmt(getEntityColumnHeading(lang, entitySerial, "description")) + "</heading>\n"
	    				+"\t\t<type>label</type>\n"
	    				+"\t\t<value>description</value>\n"
	    				+"\t</column>\n"

	    				+ "\t<column>\n"
	    				+ "\t\t<name>hiddenKey_skSerializedItemLink</name>\n"
	    				+ "\t\t<type>hiddenKey</type>\n"
	    				+ "\t\t<value>skSerializedItemLink</value>\n"
	    				+ "\t</column>\n"
	    				
	    				+"\t<column>\n"
	    				+"\t\t<name>selectButton</name>\n"
	    				+"\t\t<heading></heading>\n"
	    				+"\t\t<type>button</type>\n"
	    				+"\t\t<label>selectButton</label>\n"
	    				+"\t\t<callback>selectAsset</callback>\n"
	    				+"\t</column>\n"
	    				
	    				+"</field>\n";
	    fd.appendSectionXml(addToDefn);
	    uh.setXml("section1_list_fieldDefinition", fd.getDefinition());			

	    // Assignment table for section 1, built the same way as the list table but from two
	    // entities.
	    fd = new XmlSectionDefinition();
	    addToDefn =       "<mode>\n"
				+ "<name>listMode</name>\n"
				+ "<description>Display list of records</description>\n"
				+ "</mode>\n";
	    fd.appendSectionXml(addToDefn);
	    // Employee columns take their headings from coEmployee, and the licensed flag takes its
	    // heading from smAssetLink.
	    DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, "coEmployee");
	    DDEntity entityAssetLink = NorbeLio.findEntity("phinza", EntityType.TABLE, "smAssetLink");
	   
	    addToDefn =      "<field>\n"
	    				+"\t<type>table</type>\n"
	    				+"\t<name>row</name>\n"
	    				+"\t<name>attribute</name>\n"
	    				+"\t<tableData>assetAssign_data</tableData>\n"
	    				+"\t<rowDescription>Attribute</rowDescription>\n"
	    				+"\t<rowData>/*/*/smAssetLink</rowData>\n"
	    				+"\t<column>\n"
	    				+"\t\t<name>employeeId</name>\n"
	    				+"\t\t<heading>" + XData.xmlFmt(getEntityColumnHeading(lang, entity, "employeeId")) + "</heading>\n"
	    				+"\t\t<type>label</type>\n"
	    				+"\t\t<value>employeeId</value>\n"
	    				+"\t</column>\n"
	    				+"\t<column>\n"
	    				+"\t\t<name>displayName</name>\n"
	    				+"\t\t<heading>" + XData.xmlFmt(getEntityColumnHeading(lang, entity, "displayName")) + "</heading>\n"
	    				+"\t\t<type>label</type>\n"
	    				+"\t\t<value>displayName</value>\n"
	    				+"\t</column>\n"
	    				+"\t<column>\n"
	    				+"\t\t<name>licensed</name>\n"
	    				+"\t\t<heading>" + XData.xmlFmt(getEntityColumnHeading(lang, entityAssetLink, "licensed")) + "</heading>\n"
	    				+"\t\t<type>checkbox</type>\n"
	    				+"\t\t<value>licensed</value>\n"
	    				+"\t</column>\n"
	    				+ "\t<column>\n"
	    				+ "\t\t<name>hiddenKey_smAssetLink</name>\n"
	    				+ "\t\t<type>hiddenKey</type>\n"
	    				+ "\t\t<value>smAssetLink</value>\n"
	    				+ "\t</column>\n"
	    				+"\t<column>\n"
	    				+"\t\t<name>updateAssetLink</name>\n"
	    				+"\t\t<heading>"+XData.xmlFmt(lang.getString("Save",null,TransformUIM.this.getClass().getName()))+"</heading>\n"
	    				+"\t\t<type>button</type>\n"
	    				+"\t\t<label>selectButton</label>\n"
	    				+"\t\t<callback>updateAssetLink</callback>\n"
	    				+"\t</column>\n"
	    				+"\t<column>\n"
	    				+"\t\t<name>selectButton</name>\n"
	    				+"\t\t<heading>"+XData.xmlFmt(lang.getString("Delete",null,TransformUIM.this.getClass().getName()))+"</heading>\n"
	    				+"\t\t<type>button</type>\n"
	    				+"\t\t<label>selectButton</label>\n"
	    				+"\t\t<callback>deleteAssignment</callback>\n"
	    				+"\t</column>\n"
	    				+"</field>\n";
	    fd.appendSectionXml(addToDefn);
	    uh.setXml("section1_assign_fieldDefinition", fd.getDefinition());

	    // Store the companyNo
        String companyNo = XpcSecurity.getString(req, res, "phinza", "companyNo");
        uh.setValue("companyNo", companyNo);
        
        // Starts the screen in search mode.
        uh.setValue("currentMode", "search");
		return true;
	}

	
	@Override
	public UimResult handler(UimHelper uh, int sectionNo,
			boolean loadingInitialData) throws ServletException, IOException, EvnoriaException {

		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		
		// Save details of the batch being displayed.
	    String batchName = uh.getRequestValue("batchName");
	    // A missing version becomes an empty string, so the stored value and the TransformBatchRun
	    // argument are never null.
	    String version = uh.getRequestValue("version"); // Transform version
	    if (version == null) {
	    	version = "";
	    }
	    uh.setValue(VARIABLE_TRANSFORM_NAME, batchName);
	    uh.setValue(VARIABLE_TRANSFORM_VERSION, version);
	    

        // Any non-null download value enters this branch; its value selects which file is sent.
        if (uh.getRequestValue("download") != null) {
	    	
	    	String type = uh.getRequestValue("download");
	    	String stepNoStr = uh.getRequestValue("stepNo");
	    	String fileNoStr = uh.getRequestValue("fileNo");
	    	String downloadFilename = uh.getRequestValue("filename");
	    	// Strip line breaks so the filename cannot inject extra response headers
	    	String safeFilename = downloadFilename == null ? null : downloadFilename.replaceAll("[\\r\\n]", "");
	    	TransformBatchRun run = new TransformBatchRun(batchName, version);

	    	// stepNo stays 0 for batch-level files and is parsed only for the per-step types.
	    	int stepNo = 0, fileNo = 0;
	    	try {
	    		// A non-numeric or missing fileNo throws here and reaches the catch below, which
	    		// logs it and rethrows it as a ServletException.
	    		fileNo = Integer.parseInt(fileNoStr);
	    		String filename = null;
	    		
	    		// Maps the type to a file. For example, download=output, stepNo=2, fileNo=0 gives
	    		// findStepDataFile(2, "output", 0), while input reads the step's restart file
	    		// instead.
	    		if (type.equals("batchInput")) {
			    	filename = run.inputFilename(fileNo);
	    		} else if (type.equals("batchOutput")) {
			    	filename = run.outputFilename(fileNo);
	    			
		    	} else if (type.equals("input")) {
		    		stepNo = Integer.parseInt(stepNoStr);
			    	filename = run.findStepDataFile(stepNo, "restart", fileNo);
		    		
		    	} else if (type.equals("output")) {
		    		stepNo = Integer.parseInt(stepNoStr);
			    	filename = run.findStepDataFile(stepNo, "output", fileNo);
		    	}

	    		// The attachment is named from the request's filename value, not from the
	    		// server-side path that is read.
	    		res.setContentType("application/vnd.ms-excel");
	    		res.setHeader("Content-Disposition", "attachment; filename=" + safeFilename);

	 		    FileInputStream is = new FileInputStream(filename);
	 		    ServletOutputStream os = res.getOutputStream();
	 		    // Copies in 4096-byte chunks until read returns -1 at end of stream.
	 		    byte[] arr = new byte[4096];
	 		    int len;
	    		while ((len = is.read(arr)) >= 0) {
	    			os.write(arr, 0, len);
	    		}
	    		is.close();
	    		os.close();	    		
	    		// Returns null rather than a page result, because the response body has already
	    		// been written.
	    		return null;
		    	
	    	} catch(Exception e) {
	    		logger.error("Download failed for type " + type + ", file " + fileNoStr, e);
	    		throw new ServletException("Download failed", e);
	    	}
	    }
	    
	    // Default action is to display the page
	    return forwardToPage(req, res);
	}

	/**
	 * The first visit only forwards to the page; init has already stored the page state.
	 */
	@Override
	public UimResult firstTimeHandler(UimHelper uh) throws ServletException,
            IOException, EvnoriaException {
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
	  	return this.forwardToPage(req, res);
	}
	 
	
	@Override
	public String getShortLabel(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException {
	    // The label is taken directly from the request and is mandatory, like the inputs read in
	    // init.
	    return getMandatoryInput(req, "label");
	}

}
