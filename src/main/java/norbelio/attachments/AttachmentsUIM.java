/*
 * Provides an attachments screen for one header record: a subclass names the header entity and
 * decides whether attachments are allowed, and this class lists, uploads and removes the files
 * linked to that record. init builds the page and the two section definitions as XML and loads the
 * header row. firstTimeHandler then loads the attachment list and renders the whole page. handler
 * serves later requests: an "uploadFiles" parameter triggers saving, and otherwise the section
 * number and "op" select a list, remove, more-files or entry action. Files are written under the
 * webapp's "local-data" area, and each one gets a coAttachments record linked by the header's
 * unique-key value and entity name.
 */
package norbelio.attachments;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.w3c.dom.Node;

import norbelio.misc.AjaxUIM;
import norbelio.misc.RPanel;
import norbelio.misc.UimRegister;
import norbelio.misc.UrlUTF8Util;
import norbelio.misc.XmlSectionDefinition;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.EntityType;
import norbelio.repository.TProject;
import norbelio.repository.TWebapp;
import norbelio.repository.NorbeLio;

public abstract class AttachmentsUIM extends AjaxUIM {

    /**
     * Shared by this class and all subclasses. It must be declared before the panel fields,
     * because static initialisers run in source order and the panel calls would otherwise see a
     * null register.
     */
    private static UimRegister register = new UimRegister();
    public UimRegister getRegisteredItems() {
        return register;
    }

    /**
     * The panel names match the modes in loadPageDefintion. Section 0 is forwarded to list, and
     * section 1 to moreFiles or blank.
     */
    private static final RPanel P_moreFiles = register.panel("moreFiles");
    private static final RPanel P_blank = register.panel("blank");
    private static final RPanel P_list = register.panel("list");

    /**
     * Helper keys for the header record and the attachment list XML. ATTACHMENT_DATA is also the
     * tableData that the section 0 table reads its rows from.
     */
    public static String ATTACHMENT_HEADER_DATA = "ATTACHMENT_HEADER_DATA";
    public static String ATTACHMENT_DATA = "ATTACHMENT_DATA";

    public AttachmentsUIM() throws UiModuleException {
    }

    /**
     * Builds section 1 with a "moreFiles" field, whose function is attachMoreFiles, and an
     * "uploadFiles" field. The "uploadFiles" name matches the request parameter that makes handler
     * call saveAttachments.
     */
    protected void loadSectionSecondaryFieldDefinition(UimHelper uh, AltLang lang) throws EvnoriaException
    {
        /*
         * More files
         */
        XmlSectionDefinition fd = new XmlSectionDefinition();
        String fieldName = "moreFiles";
        fd.startField(fieldName, 1);
        fd.addFunction("attachMoreFiles", 101, 1, null);



        /*
         * FIELD: Upload Button
         */

        fieldName = "uploadFiles";
        fd.startField(fieldName, 1);
        fd.addFunction(fieldName, 101, 1, null);

        // Get the final definition out of the field definition

        uh.setXml("section1_moreFiles_fieldDefinition", fd.getDefinition());
    }

    /**
     * Builds the section 0 table as raw XML. The entity lookup is used only for the documentPath
     * column heading, and the remove and download headings come from the "ServiceAttachmentsUIM"
     * strings.
     */
    protected void loadSectionPrimaryFieldDefinition(UimHelper uh, AltLang lang) throws EvnoriaException
    {
        XmlSectionDefinition fd = new XmlSectionDefinition();

        /*
         * Document Attachments
         */
        DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, "coAttachments");
        String entityName = "coAttachments";
        StringBuffer definitionBuffer = new StringBuffer("");

        definitionBuffer.append("<field>");
        definitionBuffer.append("  <type>table</type>");
        definitionBuffer.append("  <name>" + entityName + "</name>");
        definitionBuffer.append("  <tableData>" + ATTACHMENT_DATA + "</tableData>");
        definitionBuffer.append("  <rowDescription>Note</rowDescription>");
        // This is the same XPath that loadAttachmentList walks and edits, so the table shows the
        // rewritten rows.
        definitionBuffer.append("  <rowData>/*/" + entityName + "</rowData>");         // Col data is kept in the list document

        // Add the columns, defining the data to be obtained for each row
        definitionBuffer.append("  <column>");
        definitionBuffer.append("    <name>documentPath</name>");
        definitionBuffer.append("    <heading>" + getEntityColumnHeading(lang, entity, "documentPath") + "</heading>");
        definitionBuffer.append("    <type>label</type>");
        // documentName is not a stored column. loadAttachmentList adds it to each row as the
        // file's last path segment.
        definitionBuffer.append("    <value>documentName</value>");
        definitionBuffer.append("  </column>");

        //Remove button
        definitionBuffer.append("  <column>\n");
        definitionBuffer.append("    <name>removeButton</name>\n");
        definitionBuffer.append("    <heading>" +  lang.getString("Remove", null, "ServiceAttachmentsUIM") + "</heading>\n");
        definitionBuffer.append("    <type>button</type>\n");
        definitionBuffer.append("    <label>removeButton</label>\n");
        definitionBuffer.append("    <image>icons/delete_square</image>\n");
        definitionBuffer.append("    <callback>removeFile</callback>\n");
        definitionBuffer.append("  </column>\n");

        //Download button
        definitionBuffer.append("  <column>\n");
        definitionBuffer.append("    <name>downloadButton</name>\n");
        definitionBuffer.append("    <heading>" + lang.getString("Download", null, "ServiceAttachmentsUIM") + "</heading>\n");
        definitionBuffer.append("    <type>button</type>\n");
        definitionBuffer.append("    <label>downloadButton</label>\n");
        definitionBuffer.append("    <callback>downloadFile</callback>\n");
        definitionBuffer.append("  </column>\n");

        // Carries the row's coAttachmentsLink value. The removeFile branch checks that value with
        // isCurrentAttachment and then passes it to the delete command.
        definitionBuffer.append("  <column>\n");
        definitionBuffer.append("    <name>hiddenKey_smServiceAttachmentsLink</name>");
        definitionBuffer.append("    <type>hiddenKey</type>");
        definitionBuffer.append("    <value>coAttachmentsLink</value>");
        definitionBuffer.append("  </column>");

        definitionBuffer.append("  <column>");
        // Carries the URL-encoded path back, and the removeFile branch unescapes it before
        // comparing it.
        definitionBuffer.append("    <name>hiddenKey_documentPath</name>");
        definitionBuffer.append("    <type>hiddenKey</type>");
        definitionBuffer.append("    <value>documentPath</value>");
        definitionBuffer.append("  </column>");

        definitionBuffer.append("</field>");
        // Append the information to the field definition

        fd.appendSectionXml(definitionBuffer.toString());

        // Get the final definition out of the field definition
        uh.setXml("section0_list_fieldDefinition", fd.getDefinition());
    }

    /**
     * Each loader stores its result under its own helper key, so neither one depends on the other.
     */
    public void loadFieldDefinitions(UimHelper uh, AltLang lang) throws EvnoriaException {
        loadSectionPrimaryFieldDefinition(uh, lang);
        loadSectionSecondaryFieldDefinition(uh, lang);
    }

    /**
     * Declares two sections: section 0 opens in list mode, and section 1 has no initial mode. On
     * load, initialisePage calls the list and entry scripts and then appSetCallbacks(0).
     */
    public void loadPageDefintion(UimHelper uh) {
        StringBuffer initFunction = new StringBuffer();
        initFunction.append("");
        initFunction.append("function initialisePage()\n");
        initFunction.append("{\n");
        initFunction.append(" listAttachments();\n");
        initFunction.append(" displayAttachmentEntry();\n");
        initFunction.append(" appSetCallbacks(0);\n");

        initFunction.append("}\n");

        // Let's use XML
        StringBuffer xmlBuffer = new StringBuffer("");
        xmlBuffer.append("<multiPartScreen>\n");
        xmlBuffer.append("  <section>\n");
        xmlBuffer.append("    <mode>list</mode>\n");
        xmlBuffer.append("    <mode>blank</mode>\n");
        xmlBuffer.append("    <initialMode>list</initialMode>\n");
        xmlBuffer.append("  </section>\n");

        xmlBuffer.append("  <section>\n");
        xmlBuffer.append("    <mode>moreFiles</mode>\n");
        xmlBuffer.append("    <mode>blank</mode>\n");
        xmlBuffer.append("  </section>\n");


        xmlBuffer.append("  <initFunction>\n");
        xmlBuffer.append("    <name>initialisePage</name>\n");
        // The script is escaped with xmlFmt so that characters such as '<' or '&' cannot break the
        // surrounding XML.
        xmlBuffer.append("    <javascript>" + XData.xmlFmt(initFunction.toString()) + "</javascript>\n");
        xmlBuffer.append("  </initFunction>\n");

        xmlBuffer.append("</multiPartScreen>\n");
        uh.setXml("pageDefinition", new XData(xmlBuffer.toString()));
    }

    protected abstract String getCompleteEntityHeaderName();

    protected abstract boolean isAttachmentAllowed(UimHelper uh)throws EvnoriaException;

    /**
     * Reads the header key value from the mandatory input named after the header's unique-key
     * attribute, then trims and escapes it. It builds a single-record select on the header entity
     * with that key.
     */
    private String getXPCEntityAttachmentHeader(UimHelper uh) throws EvnoriaException, UiModuleException {

        DDEntity entityHeader = getAttachmentHeaderEntity();
        DDAttribute uniqueKeyAttrib = entityHeader.findUniqueKey();
        String uniqueKey = uniqueKeyAttrib.getName();
        String smMasterLink = uh.getMandatoryInput(uniqueKey);

        StringBuffer xmlXpc = new StringBuffer();

        xmlXpc.append("<xpc>");
        xmlXpc.append("<");
        xmlXpc.append(getCompleteEntityHeaderName());
        xmlXpc.append(" method=\"select\">");

        xmlXpc.append("<");
        xmlXpc.append(uniqueKey);
        xmlXpc.append(">");
        xmlXpc.append(XData.xmlFmt(smMasterLink.trim()));
        xmlXpc.append("</");
        xmlXpc.append(uniqueKey);
        xmlXpc.append(">");

        xmlXpc.append("</");
        xmlXpc.append(getCompleteEntityHeaderName());
        xmlXpc.append(">");
        xmlXpc.append("</xpc>");

        return xmlXpc.toString();
    }

    /**
     * Loads the page definition, then the field definitions, then the header record under
     * ATTACHMENT_HEADER_DATA.
     */
    public boolean init(UimHelper uh) throws EvnoriaException, ServletException, IOException {
        HttpServletRequest req = uh.getRequest();
        HttpServletResponse res = uh.getResponse();
        AltLang lang = new AltLang(req, res, "phinza");

        loadPageDefintion(uh);
        loadFieldDefinitions(uh, lang);
        uh.setXml(ATTACHMENT_HEADER_DATA, this.xpc(req, res, new XData(getXPCEntityAttachmentHeader(uh)), "select;notfound", null));

        return true;
    }

    protected abstract String getFileFormattingOption(UimHelper uh) throws UiModuleException, XDataException;

    /**
     * The value returned here becomes documentKey in both the select and put commands. It is the
     * link between attachments and their header.
     */
    protected String getMasterTablePrimaryKey(UimHelper uh) throws EvnoriaException
    {
        DDEntity entityHeader = getAttachmentHeaderEntity();
        DDAttribute uniqueKeyAttrib = entityHeader.findUniqueKey();
        String uniqueKey = uniqueKeyAttrib.getName();

        return uh.getMandatoryInput(uniqueKey);
    }

    /**
     * The header name must have three dot-separated parts. The middle part is passed to findEntity
     * first, then the first part, then the last. A name with fewer parts throws
     * ArrayIndexOutOfBoundsException.
     */
    protected DDEntity getAttachmentHeaderEntity() throws EvnoriaException {
        String attachmentHeaderEntity = getCompleteEntityHeaderName();
        String[] entitySplit = attachmentHeaderEntity.trim().split("\\.");
        return NorbeLio.findEntity(entitySplit[1], entitySplit[0], entitySplit[2]);
    }

    protected abstract String getPageHeading(UimHelper uh) throws EvnoriaException;

    /**
     * handler and firstTimeHandler both call this before forwarding, so every page they render
     * gets the prefix, the permission flag and the heading.
     */
    protected void loadDynamicAttributes(HttpServletRequest req, UimHelper uh) throws EvnoriaException {
        req.setAttribute("prefix", getFileFormattingOption(uh));
        req.setAttribute("isAttachmentAllowed" , new Boolean(isAttachmentAllowed(uh)));
        req.setAttribute("pageHeading",  getPageHeading(uh));
    }

    /**
     * Selects every attachment of this header and rewrites each row in place. For example, a
     * stored "documents/u1/INV_bill.pdf" gets documentName "INV_bill.pdf", and its documentPath
     * becomes the UTF-8 URL-encoded form.
     */
    protected void loadAttachmentList(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException{
        XData list = this.xpc(req, res, new XData(getXPCCommand(uh)), "select;notfound", null);

        XNodes records = list.getNodes("/*/coAttachments");
        while (records.next()) {
            String documentPath = records.getText("documentPath");
            File uFile = new File(documentPath);
            String fileName = uFile.getName();

            // Replace the document path with its URL-encoded form.
            String strNewDocPath = UrlUTF8Util.encode(documentPath);
            // Changing documentPath here affects only this in-memory list. isCurrentAttachment
            // fetches the stored values again, unencoded.
            list.replace(records.getCurrentNode(), "documentPath", strNewDocPath);

            // Add a row to the document to contain the file name.
            list.replace(records.getCurrentNode(), "documentName", fileName);
        }

        // put something into the HTML FORM so we know what to do when it is submitted
        uh.setXml(ATTACHMENT_DATA, list);
        uh.setValue("currentMode", "list");

    }


    /**
     * An "uploadFiles" parameter is checked first, in any section. Section 0 then handles "list"
     * and "removeFile", and every other section handles "moreFiles" and "attachmentEntry".
     * Anything else falls through to jumpBack.
     */
    public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData) throws ServletException, IOException, EvnoriaException {
        HttpServletRequest req = uh.getRequest();
        HttpServletResponse res = uh.getResponse();

        loadDynamicAttributes(req, uh);

        String uploadFiles = req.getParameter("uploadFiles");

        if(uploadFiles != null)
        {
            saveAttachments(req, res, uh);
            // After an upload the whole page is re-rendered, not a single panel.
            return forwardToPage(req, res);
        }

        /*
         * Section 0 :  Attachment list.
         */
        if (sectionNo == 0)
        {
            String operation = req.getParameter("op");

            if (operation.equals("list"))
            {
                // Display an updated list of attachments
                loadAttachmentList(req, res, uh);
                return uh.forwardToPanel(0, P_list);
            } else if (operation.equals("removeFile")) {
                String value= req.getParameter("documentPath");
                // Reverses the URL encoding added by loadAttachmentList, so the value can equal
                // the stored documentPath exactly.
                String relativePath = UrlUTF8Util.unescape(value);
                String attachmentPrimaryKey = uh.getRequestValue("smServiceAttachmentsLink");
                // If removal is not allowed, or the key and path do not match a row of this
                // header's current list, the list is redisplayed and nothing is deleted.
                if (!isAttachmentAllowed(uh) || !isCurrentAttachment(req, res, uh, attachmentPrimaryKey, relativePath)) {
                    loadAttachmentList(req, res, uh);
                    return uh.forwardToPanel(0, P_list);
                }

                TWebapp currentProject = NorbeLio.getCurrentWebapp();
                TProject topLayer = currentProject.getTopLayer();
                // The file is resolved under "local-data" only when the path is relative and has
                // no ".." segment. Otherwise the file is left in place, but the record is still
                // deleted below.
                if (isRelativeWithinBase(relativePath)) {
                    String filePath = topLayer.configFilename("local-data", relativePath, true);
                    File file = new File(filePath);
                    if (file.exists()) {
                        try {
                            file.delete();
                        } catch (Exception e) {
                            System.out.println(e.getMessage() + "\n");
                        }
                    }
                }

                // Runs after the file step and deletes only by coAttachmentsLink.
                this.xpc(req, res, new XData(getXPCDeleteCommand(attachmentPrimaryKey)), "done;notfound", null);

                // Display an updated list of attachments
                loadAttachmentList(req, res, uh);
                return uh.forwardToPanel(0, P_list);
            }
        } else {

            String operation = req.getParameter("op");

            if (operation.equals("moreFiles")) {
                // Copies the client's value into inputCount unchanged for the moreFiles panel.
                String nextInputCount = uh.getRequestValue("nextInputCount");
                uh.setValue("inputCount", nextInputCount);
                return uh.forwardToPanel(1, P_moreFiles);
            } else if (operation.equals("attachmentEntry")) {
                // The first entry shows the blank panel when attachments are not allowed.
                // Otherwise it shows moreFiles with one upload input.
                if (!isAttachmentAllowed(uh)) {
                    // Attachments are not allowed, so show nothing.
                    return uh.forwardToPanel(1, P_blank);
                } else {
                    // Display the file upload field.
                    uh.setValue("inputCount", "1");
                    return uh.forwardToPanel(1, P_moreFiles);
                }
            }
        }

        /*
         * It is none of my functions.  Maybe somone else can help.
         */
        return jumpBack(req, res);
    }

    /**
     * Runs the same select as loadAttachmentList, so only rows of this header (and tab, if one is
     * given) can match. It returns true on the first row whose trimmed coAttachmentsLink equals
     * the trimmed key and whose documentPath equals relativePath exactly. A null key or path
     * returns false.
     */
    private boolean isCurrentAttachment(HttpServletRequest req, HttpServletResponse res, UimHelper uh, String attachmentKey, String relativePath) throws EvnoriaException {
        if (attachmentKey == null || relativePath == null) {
            return false;
        }
        XData list = this.xpc(req, res, new XData(getXPCCommand(uh)), "select;notfound", null);
        XNodes records = list.getNodes("/*/coAttachments");
        while (records.next()) {
            if (attachmentKey.trim().equals(records.getText("coAttachmentsLink").trim())
                    && relativePath.equals(records.getText("documentPath"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits on both '/' and '\\'. For example, "documents/u1/a.pdf" passes, while
     * "documents/../a.pdf" and an absolute path fail. A segment of "..." passes, because only ".."
     * is rejected.
     */
    private static boolean isRelativeWithinBase(String relativePath) {
        if (relativePath == null || new File(relativePath).isAbsolute()) {
            return false;
        }
        for (String part : relativePath.split("[/\\\\]")) {
            if (part.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Acts only when attachments are not allowed. It loads the section 0 definition, takes out
     * every column named removeButton from the first field element, and stores the changed
     * document back.
     */
    private void checkSectionOneDefinition(UimHelper uh) throws EvnoriaException
    {
        if(!isAttachmentAllowed(uh))
        {
            XData listDef = uh.getXml("section0_list_fieldDefinition", 2);
            XNodes listRec = listDef.getNodes("/*/*/column");

            while(listRec.next())
            {
                String columnName = listRec.getText("name");

                if (columnName.equals("removeButton"))
                {
                    Node nd = listRec.getCurrentNode();
                    listDef.getNode("/*/field", 0).removeChild(nd);
                }
            }

            listDef.notifyDocumentChanged();
            uh.setXml("section0_list_fieldDefinition", listDef);
        }

    }

    /**
     * Loads the list before the attributes and the definition change, then renders the full page
     * instead of a panel.
     */
    public UimResult firstTimeHandler(UimHelper uh) throws ServletException, IOException, EvnoriaException {
        HttpServletRequest req = uh.getRequest();
        HttpServletResponse res = uh.getResponse();

        loadAttachmentList(req, res, uh);
        loadDynamicAttributes(req, uh);
        checkSectionOneDefinition(uh);
        return forwardToPage(req, res);
    }

    protected void saveAttachments(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException {

        // Create a new file upload handler
        DiskFileUpload upload =  new DiskFileUpload();
        // Decodes part headers, including the client file names, as UTF-8.
        upload.setHeaderEncoding("UTF-8");
        try {
            // Parse the request
            List<FileItem> items = upload.parseRequest(req);
            Iterator<FileItem> iter = items.iterator();
            while (iter.hasNext()) {
                FileItem item = iter.next();
                // Only file parts count. A part is skipped when its name is empty or when some
                // form field's value names it (see isCancelled).
                if (!item.isFormField() && !isCancelled(items, item.getName()) && item.getName().length() > 0) {
                    String xmlCommand = getXPCSaveCommand(uh, item);
                    // A null command means the upload had no bytes, so no record is written for
                    // it.
                    if(xmlCommand != null)
                    {
                        xpc(req, res, new XData(xmlCommand), "done;notfound", null);
                    }
                }
            }
        } catch (FileUploadException ex) {
        }
    }

    /**
     * Selects all rows (maxRecords -1) whose documentKey is the header key and whose documentType
     * is the header entity name, narrowed by tab when one is supplied.
     */
    protected String getXPCCommand(UimHelper uh) throws EvnoriaException
    {
        StringBuffer xmlBuffer = new StringBuffer("");

        xmlBuffer.append("<xpc>\n");
        xmlBuffer.append("<");
        xmlBuffer.append("phinza.D.coAttachments");
        xmlBuffer.append(" method=\"select\" maxRecords='-1'>");

        xmlBuffer.append("<documentKey>");
        xmlBuffer.append(XData.xmlFmt(getMasterTablePrimaryKey(uh).trim()));
        xmlBuffer.append("</documentKey>\n");
        xmlBuffer.append("<documentType>");
        xmlBuffer.append(XData.xmlFmt(getAttachmentHeaderEntity().getName()));
        xmlBuffer.append("</documentType>\n");
        xmlBuffer.append(getXPCTab(uh));
        xmlBuffer.append("</");
        xmlBuffer.append("phinza.D.coAttachments");
        xmlBuffer.append(">");
        xmlBuffer.append("</xpc>");

        return xmlBuffer.toString();
    }

    protected String getXPCTab(UimHelper uh) throws EvnoriaException
    {
        // A blank tab adds no element, so the select matches every tab and the put stores none.
        String tab = uh.getInput("//tab");
        StringBuffer tabSelectBuffer = new StringBuffer("");
        if(!tab.trim().equals(""))
        {
            tabSelectBuffer.append("<tab>");
            tabSelectBuffer.append(XData.xmlFmt(tab.trim()));
            tabSelectBuffer.append("</tab>");
        }
        return tabSelectBuffer.toString();
    }

    /**
     * Writes the file first and then returns a put command, or returns null for empty content.
     * With prefix "INV" and an upload named "C:\\scans\\bill.pdf", the stored path is
     * "documents/<random UUID>/INV_bill.pdf". Because each file gets its own UUID folder, files
     * with the same name do not clash.
     */
    protected String getXPCSaveCommand(UimHelper uh, FileItem fileItem) throws EvnoriaException
    {
        String absoluteName = fileItem.getName();
        String contentType = fileItem.getContentType();
        // Browsers may send a full client path, so only the last segment is kept.
        String fileName = AttachmentsUtil.getFileName(absoluteName);
        byte[] data = fileItem.get();

        contentType = contentType.substring(0, 3);

        if (data != null && data.length > 0) {

            Timestamp ts = new Timestamp(System.currentTimeMillis());
            // Timestamp.toString gives the form "yyyy-mm-dd hh:mm:ss.fffffffff".
            String timestamp =ts.toString();
            // This relative path is what removeFile later resolves against the same "local-data"
            // base.
            String relativePath = uploadFile(data, "documents/" + UUID.randomUUID(), getFileFormattingOption(uh)  + "_" + fileName);

            // Now save the attachment info
            String entityName = "phinza.D.coAttachments";

            StringBuffer xmlBuffer = new StringBuffer("");

            xmlBuffer.append("<xpc>\n");
            xmlBuffer.append("<");
            xmlBuffer.append(entityName);
            xmlBuffer.append(" method=\"put\">\n");

            xmlBuffer.append("<documentKey>");
            xmlBuffer.append(XData.xmlFmt(getMasterTablePrimaryKey(uh).trim()));
            xmlBuffer.append("</documentKey>\n");
            xmlBuffer.append("<documentType>");
            xmlBuffer.append(getAttachmentHeaderEntity().getName());
            xmlBuffer.append("</documentType>\n");

            xmlBuffer.append("<documentPath>");       // TODO We should call this relativePath
            xmlBuffer.append(XData.xmlFmt(relativePath));
            xmlBuffer.append("</documentPath>");
            xmlBuffer.append("<contentType>");
            xmlBuffer.append(XData.xmlFmt(contentType));
            xmlBuffer.append("</contentType>");
            xmlBuffer.append("<timestamp>");
            xmlBuffer.append(XData.xmlFmt(timestamp));
            xmlBuffer.append("</timestamp>");

            xmlBuffer.append(getXPCTab(uh));
            xmlBuffer.append("</");
            xmlBuffer.append(entityName);
            xmlBuffer.append(">\n");
            xmlBuffer.append("</xpc>");

            return xmlBuffer.toString();
        }
        else
        {
            return null;
        }
    }

    /**
     * Deletes one coAttachments row by its escaped link key.
     */
    protected String getXPCDeleteCommand(String attachmentPrimaryKey) throws EvnoriaException
    {
        StringBuffer xmlBuffer = new StringBuffer();

        xmlBuffer.append("<xpc>\n");
        xmlBuffer.append("<phinza.D.coAttachments method=\"delete\">");

        xmlBuffer.append("<coAttachmentsLink>");            // We need to make sure that we don't hardcode this!
        xmlBuffer.append(XData.xmlFmt(attachmentPrimaryKey));
        xmlBuffer.append("</coAttachmentsLink>\n");

        xmlBuffer.append("</phinza.D.coAttachments>");
        xmlBuffer.append("</xpc>");

        return xmlBuffer.toString();
    }

    // TODO move this to administrative Util class
    public String uploadFile(byte[] fileArr, String subDir, String inputName) throws EvnoriaException {
        // Resolves the target under "local-data", adding subDir with the platform separator when
        // given. It writes all the bytes and returns the path relative to that base joined with
        // '/'. For example, subDir "documents/u1" and name "a.pdf" give "documents/u1/a.pdf". Any
        // failure is rethrown as an EvnoriaException that carries the original exception's text.
        try {

            String fileName = "";
            TWebapp currentProject = NorbeLio.getCurrentWebapp();
            TProject topLayer = currentProject.getTopLayer();
            if (subDir == null || subDir.equals("")) {
                fileName = topLayer.configFilename("local-data", inputName, true);
            } else {
                fileName = topLayer.configFilename("local-data" + System.getProperty("file.separator") + subDir, inputName, true);
            }

            FileOutputStream fo = new FileOutputStream(fileName);
            fo.write(fileArr);
            fo.close();

            if (subDir == null || subDir.equals("")) {
                return inputName;
            } else {
                return subDir + "/" + inputName;
            }

        } catch (Exception e) {
            throw new EvnoriaException("uploadFile : " + e.toString());
        }
    }

    /**
     * The long label is the same as the short one.
     */
    public String getLabel(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException {
        return getShortLabel(req, res, uh);
    }

    public String getShortLabel(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException {
        AltLang lang = new AltLang(req, res, "phinza");
        // The string is looked up under the runtime class name, so each subclass can have its own
        // "Supporting Documents" text.
        return lang.getString("Supporting Documents", null, getClass().getName());
    }

    /**
     * Returns true when any form field's value equals the file name, ignoring case. For example, a
     * part "notes.txt" is skipped if a field posts "NOTES.TXT". An empty key returns false.
     */
    protected boolean isCancelled(List<FileItem> origLst, String key)
    {
        if(key.equals(""))
        {
            return false;
        }

        Iterator<FileItem> it = origLst.iterator();
        while (it.hasNext()) {
            FileItem item = it.next();
            if (item.isFormField() && key.equalsIgnoreCase(item.getString())) {
                return true;
            }
        }

        return false;
    }
}
