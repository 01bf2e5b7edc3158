/*
 * Draws an image chosen by the status of a document linked to the workflow. The constructor
 * registers the settings, and load_parseElement collects each <option> value and image pair. At
 * draw time the workflow id may be swapped for the root or parent workflow, and the workflow's key
 * for the document type is looked up. The document is then selected through an Xpc request, and
 * its status field picks an image from the control's <option> elements, falling back to the
 * default image. The result is written as an IMG tag, or as a hidden input when there is no image.
 */
package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.w3c.dom.Node;

import norbelio.workflow.IDrawControl;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

public class DrawControlPluggin_docStatusImage extends WfControl implements IDrawControl {
	
	// ==Options==
	private Hashtable<String, String> options;
	
	public DrawControlPluggin_docStatusImage(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		// Maps an option's value text to its image text; a repeated value keeps the last image
		// read.
		options = new Hashtable<String, String>();
		
		// documentType names the table phinza.D.<type>, documentLink is the field matched against
		// the workflow's key, and statusField is read from the selected row.
		element_register("documentType",	"Type of Document",			 "-mandatory");
		element_register("documentLink",	"Document Link Field",		"-mandatory");
		element_register("statusField",		"Status Field",				"-mandatory");
		element_register("referenceType",	"Reference Type",			null); 
		element_register("image",			"Image",					"-hcDisplay");
		element_register("option",			null,						"-nested");
	}

	public void load_parseElement(WfDefinition editor, XData def, Node node) throws EvnoriaException {
		String tagName = node.getNodeName();
		
		if (tagName.equals("option")) {
			XData data = new XData(node);
			options.put(data.getText("/*/value"), data.getText("/*/image"));
			// Kept as it was read too, so the base class writes each option back on save.
			load_appendExtraXml(data.getXml());
			load_appendExtraXml("\n");
		} else {
			super.load_parseElement(editor, def, node);
		}
	}	
	
	public void jspDrawControl(PageContext pageContext, JspWriter out, WfInstance workflow, WfStep step, WfControl control) throws ServletException {
		try {
			WfDefinition wfDef = workflow.getWorkflow();
			
			String documentType = getValue("documentType").trim();
			String documentLinkField = getValue("documentLink").trim();
			String statusField = getValue("statusField").trim();
			String referenceType = getValue("referenceType").trim();
			String image = "";
			
			
			//////////////
			// If this is a 'reference type' (i.e. P for parent workflow,
			// or R for root workflow) look up the id of the related workflow
			// and use that instead of the current workflow.
			String requestMethod = "select";
			
			HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
			HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
			XpcSecurity security = XpcSecurity.getSecurityFromSession(request, response, "phinza");
			long workflowId = workflow.getId();
			// "R" switches to the root workflow and "P" to the parent; any other value, like an
			// empty one, keeps the current workflow id.
			if (referenceType != null && ! referenceType.equals("")) {
				if (referenceType.equals("R")) {
					workflowId = WfInstance.getRootWorkflowId(security, workflowId);
				}
				if (referenceType.equals("P")) {
					workflowId = WfInstance.getParentWorkflowId(security, workflowId);
				}
			}
			//////////////
			
			String keyValue = WfInstance.getKey(security, workflowId, documentType);
			
            // With documentType "invoice" and link field "invNo" this builds <phinza.D.invoice
            // method="select"><invNo>key</invNo>. Only the key value is escaped, so the type and
            // field names must already be valid XML names.
            String xml = "<xpc>\n" +
                		 "  <phinza.D." + documentType + " method=\"" + requestMethod + "\">\n" +
                		 "    <" + documentLinkField + ">" + XData.xmlFmt(keyValue) + "</" + documentLinkField + ">\n" +
                		 "  </phinza.D." + documentType + ">\n" +
                		 "</xpc>\n";
            Xpc xpc = new Xpc(security);
            XData output = xpc.op(new XData(xml), requestMethod + ";notfound");
            
			
            String status = output.getText("/*/*/" + statusField);
			XNodes options = control.load_getXmlDefinition().getNodes("/*/option");
			boolean found = false;
			if (status != null && ! status.equals("")) {
				// Options are checked in definition order and the first whose value equals the
				// status wins; options with an empty value are passed over.
				while (options.next()) {
					String optionValue = options.getText("value");
					if (optionValue.equals("")) {
						// ignore an empty tag
					} else if (optionValue.equals(status)) {
						image = options.getText("image");
						found = true;
						break;
					}
				}
			}
			// No matching option, or an empty status, falls back to the default image setting,
			// which may itself be empty.
			if (! found) {
				image = getValue("image").trim();
			}
			
			
			if (! image.equals("")) {
				// Conversion runs before the path test below, so the workflow-pics prefix check
				// sees the converted value.
				image = wfDef.convertString(image);

				String imageSrc = image;
				// Relative paths under workflow-pics are served through the image servlet, e.g.
				// "workflow-pics/ok.gif" becomes
				// "/ttsvr/servlet/norbelio.util.ShowImageServlet?imagePath=workflow-pics/ok.gif".
				// Other values are used as the src unchanged.
				if (image.startsWith("workflow-pics")) {
					imageSrc = "/ttsvr/servlet/norbelio.util.ShowImageServlet?imagePath=" + image;
				}
				// The IMG carries the control's HTML name, so the page has a field of that name
				// whether an image or the hidden input is written.
				out.println("<IMG border='0' name='" + control.O_getHtmlName() + "' src='" + imageSrc + "'>");

			} else {
				out.print("<INPUT type='hidden' name='" + control.O_getHtmlName() + "'>");
			}


		} catch (IOException e) {
			// Both I/O and Evnoria failures are rethrown as ServletException carrying only the
			// exception's text, not the exception itself.
			throw new ServletException(e.toString());
		} catch (EvnoriaException e) {
			throw new ServletException(e.toString());
		}
	}

}
