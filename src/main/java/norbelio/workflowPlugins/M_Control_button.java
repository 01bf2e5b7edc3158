/*
 * Draws a workflow button on a JSP page in one of three forms, in order of preference. The first
 * is an image, taken from the workflow's arrow layout tips or from the definition's "image". The
 * second is a menu-option tile. The last is a plain submit button. The editor side registers the
 * editable elements, and edit_saveValues copies request parameters into them before the parent
 * saves. Drawing reads the XML definition of the control passed to jspDrawControl rather than the
 * values set in the editor.
 */
package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.misc.AltLang;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.w3c.dom.Node;

import norbelio.misc.ServletUiModule;
import norbelio.repository.DDMenuOption;
import norbelio.repository.NorbeLio;
import norbelio.workflow.IDrawControl;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;


public class M_Control_button extends WfControl implements IDrawControl
{
	
	public M_Control_button(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
		
		// Register any elements we use
		element_register("menuOption", "Menu Option", "-hcDisplay");
		element_register("uim", "UiModule", "-hcDisplay");
		element_register("linkFile", "Link File", null);
		element_register("image", "Image", null);

		// The values stored for jumpType and imageType are the ones compared by useUimForJump and
		// useMenuOptionImage.
		element_register("jumpType", "Jump Type", "-hcDisplay");
		element_register("imageType", "Image Type", "-hcDisplay");
	}
	
	public void load_parseElement(WfDefinition editor, XData def, Node node)
	throws EvnoriaException
	{
		// Parse the first level of definitions.
		super.load_parseElement(editor, def, node);
	}

	/**
	 * When the definition gives the control only a text value with no child elements, that text is
	 * stored under "type".
	 */
	public void load_parseNoElements(WfDefinition editor, String value)
	throws EvnoriaException
	{
		setValue("type", value);
	}
	
	/**
	 * Adds nothing of its own, so the change flag is exactly the one the parent reports.
	 */
	public boolean load_calculateValues()
	throws EvnoriaException
	{
		boolean changed = false;
		changed |= super.load_calculateValues();
		return changed;
	}


	/**
	 * Return the URL of the JSP file to be used for editing a control.
	 */
	public String edit_editJsp()
	{
		return "/norbelio/workflow/edit-control-button.jsp";
	}
	
	
	// A menu option may be used in the UI
	public String getMenuOption() { return getValue("menuOption"); }
	
	// A UIM may be used in the UI
	public String getUim() { return getValue("uim"); }
	
	// A linkFile may be used in the UI
	public String getLinkFile() { return getValue("linkFile"); }

	/**
	 * True only when the stored imageType is exactly "menuOption", compared case-sensitively.
	 */
	public boolean useMenuOptionImage()
	{
		String imageType = getValue("imageType");
		return imageType.equals("menuOption");
	}
	
	public boolean useUimForJump()
	{
		String jumpType = getValue("jumpType");
		return jumpType.equals("uim");
	}
	
	
	public void doPost(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
	{

	}
	
	
	/**
	 * Save the values when editing a control.
	 */
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res)
	throws EvnoriaException
	{
		// Save the menu option the user selected.
		String val;
		// Each value is overwritten only when its parameter is present in the request, so fields
		// missing from the edit form keep their current values. The parent's save runs after all
		// of them.
		val = req.getParameter(fldName("menuOption"));
		if (val != null)
			setValue("menuOption", val);
		val = req.getParameter(fldName("uim"));
		if (val != null)
			setValue("uim", val);
			
		val = req.getParameter(fldName("linkFile"));
		if (val != null)
			setValue("linkFile", val);
		
		val = req.getParameter(fldName("image"));
		if (val != null)
			setValue("image", val);
		
		val = req.getParameter(fldName("jumpType"));
		if (val != null)
			setValue("jumpType", val);
		val = req.getParameter(fldName("imageType"));
		if (val != null)
			setValue("imageType", val);
		
		// Let the parent also save the values
		super.edit_saveValues(req, res);
	}
	
	
	public void jspDrawControl(
		PageContext pageContext, JspWriter out,
		WfInstance workflow,
		WfStep step,
		WfControl control)
	throws ServletException
	{
	try {
		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();
		// The language helper decides below whether the label and description come from the
		// alternate-language text.
		AltLang lang = new AltLang(req, res, "phinza");
		String image = "";
		
		WfDefinition wfDef = workflow.getWorkflow();

		String stepName = step.getInternalName();
		String controlType = control.getType();
		String actionName = control.getInternalName();
		XData controlDefinition = control.load_getXmlDefinition();
		
		// Set once a presentation has been written, so later branches are skipped and only one
		// form of the button is drawn.
		boolean done = false;
		
		// Select the image to be used.
		if (controlType.equals("arrowUp") || controlType.equals("arrowUpBack") || controlType.equals("arrowUpNext")) {
			// Every arrow type, including its Back and Next variants, shares one image per
			// direction from the layout tips. For example, "arrowLeftNext" uses "arrowLeft-image".
			// Any other type uses the trimmed "image" element of the definition.
			image = wfDef.getLayoutTip("arrowUp-image");
		} else if (controlType.equals("arrowDown") || controlType.equals("arrowDownBack") || controlType.equals("arrowDownNext")) {
			image = wfDef.getLayoutTip("arrowDown-image");
		} else if (controlType.equals("arrowLeft") || controlType.equals("arrowLeftBack") || controlType.equals("arrowLeftNext")) {
			image = wfDef.getLayoutTip("arrowLeft-image");
		} else if (controlType.equals("arrowRight") || controlType.equals("arrowRightBack") || controlType.equals("arrowRightNext")) {
			image = wfDef.getLayoutTip("arrowRight-image");
		} else {
			image = controlDefinition.getText("image").trim();
		}
		
		// Display the image if we have one.
		if (!image.equals("")) {
			// The path is converted before the prefix test. Paths starting with "workflow-pics"
			// are served through ShowImageServlet with the path as its imagePath parameter, and
			// other paths are used unchanged as the src.
			image = wfDef.convertString(image);
			String imageSrc = image;
			if (image.startsWith("workflow-pics")) {
				imageSrc = "/ttsvr/servlet/norbelio.util.ShowImageServlet?imagePath="+image;
			}
			// By default a click submits through performAction with the step name, the action name
			// and "done".
			String param = " onclick='return performAction(\"" + stepName + "\",\"" + actionName + "\",\"done\");'";
			String urlLink = controlDefinition.getText("urlLink").trim();
			if (!urlLink.equals("")) {
				String urlParam = controlDefinition.getText("urlParam").trim();
				if (urlParam.equals("description")) {
					urlLink = urlLink + "=" + URLEncoder.encode(workflow.getDescription().trim(), "UTF-8");
				}
				param = " onclick='return window.open(\"http://" + urlLink + "\",\"mywindow\",\"status=1, menubar=1, toolbar=1, resizable=1, scrollbars=1, width=500, height=300\");'";
			}
			// PNG images are drawn through jspImage at 48 by 48. Any other image becomes an image
			// input carrying the control's HTML name.
			if (imageSrc.endsWith(".png")) {
				out.println(ServletUiModule.jspImage(req, res, imageSrc, 102, control.O_getHtmlName(), 48, 48, null, param));
			} else {
				out.print("<INPUT type='image' name='" + control.O_getHtmlName() + "' src='" + imageSrc + "'");
				out.println(param + ">");
			}
			done = true;
		}
		
		// Get the menu option details.
		String menuOption = controlDefinition.getText("menuOption").trim();
		// The label is read in the request's language before any branch runs, so both the menu
		// tile and the submit-button fallback can use it.
		String label = controlDefinition.getText(lang, "label").trim();
		// A tile is drawn only when no image was written and the menu option name resolves. An
		// unknown name leaves done false and falls through to the submit button.
		if (!done && !menuOption.equals("")) {
			
			DDMenuOption mo = NorbeLio.findMenuOption(menuOption);
			if (mo != null) {
				// The menu option exists, so use it.
				String imageFile = mo.getImageFile();
				// A menu option with no image file is shown with "a/star".
				if (imageFile.equals(""))
					imageFile = "a/star";
				
				String desc;
				// A label set in the control definition always wins. Otherwise the label comes
				// from the menu option, and the description always does, in the alternate language
				// when it is active and as trimmed default text when it is not.
				if (lang.useAlternateLanguage()) {
					if (label.equals(""))
						label = mo.getLabel(lang);
					desc = mo.getDescriptionAltLang(lang);
				} else {
					if (label.equals(""))
						label = mo.getLabel().trim();
					desc = mo.getDescription().trim();		
				}
				// The label and description are HTML-escaped and handed to overButton on
				// mouseover.
				String toolTip = "<B>" + XData.htmlString(label) + "</B><BR>" + XData.htmlString(desc);
				
				out.println("<TABLE cellspacing='0' cellpadding='0' border=0 >");
				out.println("<TR>");
				out.println("<TD class=menu0 nowrap width='51' height='49'");
				out.println("   onclick='return performAction(\"" + stepName + "\",\"" + actionName + "\",\"done\");'");
				out.println("   onmouseover='return overButton(event, \"" + toolTip + "\");'"
						+ "   onmouseout='return outButton();'");
				out.println(" >");
				// The hidden input gives the form a field under the control's HTML name, since the
				// tile itself is a table cell.
				out.println("<INPUT type='hidden' name='" + control.O_getHtmlName() + "'>");
				out.println(ServletUiModule.jspImage(req, res, imageFile, 100, null, 48, 48, null, null));
				out.println("</TD>");
				out.println("</TABLE>");
				
				done = true;
			}
		}
		
		// The control cannot be displayed as an image.
		// Display the normal submit button.
		if (!done) {
			// With no label, "done" and "next" show "Done" and "back" shows "Go back". Any other
			// type shows the control's internal name.
			if (label.equals("")) {
				String type = control.getType();
				if (type.equals("done") || type.equals("next")) {
					label = "Done";
				} else if (type.equals("back")) {
					label = "Go back";
				} else {
					// Other custom types of button
					label = control.getInternalName();
				}
			}
			// The label is passed through quotedString because it sits inside a double-quoted
			// value attribute.
			out.print("<INPUT type='submit' name='" + control.O_getHtmlName()
					+"' value=\"" + ServletUiModule.quotedString(label) + "\"");
			out.println(" onclick='return performAction(\"" + stepName + "\",\"" + actionName + "\",\"done\");'>");
		}
	} catch (IOException e) {
		// Both IOException and EvnoriaException are rethrown as ServletException carrying only
		// their toString text.
		throw new ServletException(e.toString());
	} catch (EvnoriaException e) {
		throw new ServletException(e.toString());
	}
	}
}
