/*
 * Builds an HTML e-mail body from an XML template and a data document. The template is either
 * loaded from a config file or supplied directly. buildMessageBody then reads the head section for
 * the title, and the body section for its style and its ordered field list, turning each field
 * into table rows. The private formatters share mutable state: getBodyTags sets strTableDefinition
 * and strDefaultHeight before any field is formatted, blnNewParagraph records whether a text cell
 * is still open, and intIndentCount tracks nested indent tables. Because of this state, fields are
 * processed in template order and any open structure is closed at the end, with the finished HTML
 * kept in strMessageBody.
 */
package norbelio.messaging;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.xpc.XpcException;

import java.io.FileInputStream;
import java.net.URLEncoder;

import org.w3c.dom.Node;

import norbelio.misc.NorbelioUtils;
import norbelio.misc.TtConfig;

public class MessageBodyBuilder
{	
	/**
	 * Directory that getMessageBodyDefinition uses when it is passed an empty directory.
	 */
	private static final String CONFIG_DIRECTORY ="conf";	
	/**
	 * Empty 20-pixel row that puts vertical space between blocks when addSpace is true; the
	 * salutation and footer also use it.
	 */
	private static final String HTML_SPACER ="<tr>\n\t<td height=\"20\">&nbsp;</td>\n</tr>\n";
	/**
	 * Result of the last successful build; it stays empty until a build runs with a definition
	 * that has a body section.
	 */
	private String strMessageBody ="";
	/**
	 * Opening table tag carrying the font styles from the body style node. getBodyTags fills it,
	 * and row lists, table lists and indents reuse it; it is empty before any build.
	 */
	private String strTableDefinition ="";
	/**
	 * Height for text rows; it becomes the font size plus 3 pixels when the style node gives
	 * fontSize.
	 */
	private String strDefaultHeight="15px";
	/**
	 * True while a row and cell opened by a text or link field are still unclosed; the next block
	 * element writes the closing tags first.
	 */
	private boolean blnNewParagraph =false;
	/**
	 * Number of open indents; each one stands for the two nested tables added by addIndent and
	 * closed by decreaseIndent.
	 */
	private int intIndentCount =0;
	/**
	 * Template node being rendered, holding the head and body sections.
	 */
	private XData objMessageDefinition =null;
	
	public MessageBodyBuilder()
	{
	}
	
	/**
	 * Only loads the template; buildMessageBody must be called afterwards to produce a body.
	 */
	public MessageBodyBuilder(String strConfigFileName, String strTemplateXPath) throws EvnoriaException
	{
		getMessageBodyDefinition("", strConfigFileName, strTemplateXPath);
	}
	
	/**
	 * Uses the given definition as is and builds straight away.
	 */
	public MessageBodyBuilder(XData objEmailDefinition, XData objMessageData, AltLang objLang) throws XpcException, XDataException
	{
		objMessageDefinition =objEmailDefinition;
		buildMessageBody(objMessageData, objLang);
	}
	
	public MessageBodyBuilder(String strConfigFileName, String strTemplateXPath, XData objMessageData, AltLang objLang) throws EvnoriaException
	{
		// Passes an empty directory, so the file is read from CONFIG_DIRECTORY.
		this("",strConfigFileName, strTemplateXPath, objMessageData, objLang);
	}
	
	public MessageBodyBuilder(String strConfigDirectory, String strConfigFileName, String strTemplateXPath, XData objMessageData, AltLang objLang) throws EvnoriaException
	{
		getMessageBodyDefinition(strConfigDirectory, strConfigFileName, strTemplateXPath);
		buildMessageBody(objMessageData, objLang);
	}
	
	/**
	 * Returns without touching strMessageBody when no definition is set or it has no body section,
	 * so any earlier result remains. Otherwise the body is the header, the body and table tags,
	 * then the salutation, details, closing, optional footer and closing tags. Field types not
	 * tested below are skipped, and a later salutation, closing or footer replaces an earlier one.
	 */
	public void buildMessageBody(XData objMessageData, AltLang objLang) throws XpcException, XDataException
	{
		if (objMessageDefinition ==null)
			return;
		
		XData objData =getXData("//section [@mode='body']");
		if (objData ==null)
			return;
		
		strMessageBody ="";
		// With blnStart true, getBodyTags sets strTableDefinition and strDefaultHeight, which the
		// field formatters read, so it has to run before the field loop.
		strMessageBody =getHeader(objLang) + getBodyTags(objData, true);
		XNodes objFields =objData.getNodes("/*/field");			
		String strMessageDetails ="", strSalutation ="", strClosing ="", strFooter ="", strType ="";
		objFields.first();
		while (objFields.next()){
			strType =objFields.getText("type");
			// Salutation and closing read their name from the data at the field's xpath. Their
			// place in the template does not matter, because they are put around the details at
			// the end.
			if (strType.equalsIgnoreCase("salutation")){
				strSalutation =formatMessageSpecialTags(objFields.getText(objLang, "label"),
											objFields.getText("xpath"), objMessageData, 1, objLang);
			}else if (strType.equalsIgnoreCase("closing")){
				strClosing =formatMessageSpecialTags(objFields.getText(objLang, "label"),
											objFields.getText("xpath"), objMessageData, 2, objLang);
			}else if (strType.equalsIgnoreCase("footer")){
				strFooter =formatFooter(objFields.getText(objLang, "label"));
			}else if (strType.equalsIgnoreCase("text")){
				strMessageDetails +=formatMessageText(objFields, objMessageData, objLang);
			}else if (strType.equalsIgnoreCase("link")){
				strMessageDetails +=formatMessageLink(objFields, objMessageData, objLang);
			}else if (strType.equalsIgnoreCase("increaseIndent")){
				strMessageDetails +=addIndent();
			}else if (strType.equalsIgnoreCase("decreaseIndent")){
				strMessageDetails +=decreaseIndent();
			}else if (strType.equalsIgnoreCase("rowList")){
				strMessageDetails +=createRowList(objFields, objMessageData, objLang);
			}else if (strType.equalsIgnoreCase("tableList")){
				strMessageDetails +=createTableList(objFields, objMessageData, objLang);
			}
		}
		// If no salutation field produced text, the fallback is a generic greeting; the closing
		// falls back to the default label and sender in the same way.
		if (strSalutation.equals(""))
			strSalutation =formatSalutation("","");
			
		if (strClosing.equals(""))
			strClosing =formatClosing("","");
			
		// Closes any indents the template left open so the nested tables stay balanced.
		while (intIndentCount > 0)
			strMessageDetails +=decreaseIndent();
			
		// Closes a still-open text row and clears the flag, so a later build on the same object
		// starts with no open cell.
		strMessageDetails +=(blnNewParagraph?"\t</td>\n</tr>\n":"");
		blnNewParagraph =false;
			
		strMessageBody +=strSalutation + strMessageDetails + strClosing + (!strFooter.equals("")?strFooter:"") +
						getBodyTags(null, false);
	}
		
	/**
	 * Replaces the template without building; getMessageBody keeps the old result until
	 * buildMessageBody runs.
	 */
	public void setCofigDefinition(XData objConfigData)
	{
		objMessageDefinition =objConfigData;
	}
		
	public XData getCofigDefinition()
	{
		return objMessageDefinition;
	}	
	
	public String getMessageBody()
	{
		return strMessageBody;
	}	
	
	/**
	 * Same as setting the definition and then building; it returns the new body, or the previous
	 * one if the definition has no body section.
	 */
	public String setConfigAndBuildMessageBody(XData objConfigData, XData objMessageData, AltLang objLang)
																			throws XpcException, XDataException
	{
		objMessageDefinition =objConfigData;
		buildMessageBody(objMessageData, objLang);
		return strMessageBody;
	}

	/**
	 * For each node matched by searchStartXPath whose strTagName child text equals strSearchKey
	 * exactly, replaces its strNodeToReplace content in the template with strNewValue.
	 */
	public void replaceConfigNode(String searchStartXPath, String strTagName, String strSearchKey, String strNodeToReplace, String strNewValue) throws XpcException, XDataException
	{		
		XNodes objData = objMessageDefinition.getNodes(searchStartXPath);
		while (objData.next()){
			if(objData.getText(strTagName).equals(strSearchKey)){
				objMessageDefinition.replace(objData.getCurrentNode(), strNodeToReplace, strNewValue);
			}
		}
	}
	
	/**
	 * Reads text from the template, not from message data, in the language chosen by objLang.
	 */
	public String getConfigNodeText(String strXPath, AltLang objLang) throws XpcException, XDataException
	{
		return objMessageDefinition.getText(objLang, strXPath);
	}
		
	
	/**
	 * Returns null instead of throwing when the path is missing or the node cannot be wrapped;
	 * callers treat null as "section absent".
	 */
	private XData getXData(String strXPath)
	{
		XData objData =null;
		try{
			Node objNode =objMessageDefinition.getNode(strXPath,0);				
			objData =new XData(objNode);
		}catch(Exception ex)
		{
			objData =null;
		}
		return objData;
	}
	
	/**
	 * Resolves the file through TtConfig.cfgFilename, parses it and keeps only the node at
	 * strTemplateXPath as the definition. Any failure, including a missing file or a missing path,
	 * is rethrown as an XpcException that names the file.
	 */
	private void getMessageBodyDefinition(String strConfigDirectory, String strConfigFileName, String strTemplateXPath)
													throws EvnoriaException
	{					
		if (strConfigDirectory.equals(""))
			strConfigDirectory =CONFIG_DIRECTORY;
		
		String strFileName =TtConfig.cfgFilename(strConfigDirectory, strConfigFileName);
		
		try {		
			FileInputStream is = new FileInputStream(strFileName);
	    	XData objConfigXData =new XData(is);
	    	is.close();
		    objConfigXData.getDocument();
		    
		    Node objNode =objConfigXData.getNode(strTemplateXPath, 0);				
		    objMessageDefinition =new XData(objNode);
		}catch(Exception ex)
		{
			throw new XpcException("Could not load '" + strFileName + "' : " + ex.getMessage());
		}   	
	}
	
	/**
	 * Emits the b, i and u tags in the same order for opening and closing; for example, bold and
	 * underline give "<b><u>" with blnStart true and "</b></u>" with it false.
	 */
	private String getTextFormat(boolean blnBold, boolean blnItalic, boolean blnUnderline, boolean blnStart)
	{	    	
	    String strTag =(blnStart?"<":"</");
	   	return ((blnBold?strTag +"b>":""))
	   		 + ((blnItalic?strTag +"i>":""))
	   		 + ((blnUnderline?strTag +"u>":""));
	}
	
	/**
	 * Builds a query string from parameters/param nodes. When a param has an xpath, the data at
	 * that xpath replaces its fixed value, and params with an empty name or value are dropped.
	 * Names and values are URL-encoded as UTF-8; the first pair is joined with "?" and the rest
	 * with "&", so a=1 and b="x y" give "?a=1&b=x+y". Any exception yields an empty string.
	 */
	private String getLinkParameters(XNodes objFields, XData objMessageData, AltLang objLang)
	{
		String strReturn ="";
		String strParamName ="";
		String strParamValue ="";
		String strParamXpath ="";
		try{	    	
			XNodes objParam =objFields.getNodes("parameters/param");
			objParam.first();
			while (objParam.next()){
				
				strParamName =objParam.getText("name");
				strParamValue =objParam.getText(objLang, "value");
				strParamXpath =objParam.getText("xpath");
				if (!strParamXpath.equals("")){
					strParamValue =objMessageData.getText(objLang, strParamXpath);
				}
				
				if (!strParamValue.equals("") && !strParamName.equals("")){				
					strReturn +=(!strReturn.equals("")?"&":"?") + URLEncoder.encode(strParamName, "UTF-8")
									+ "=" + URLEncoder.encode(strParamValue, "UTF-8");
				}
			}
		}catch (Exception e)
		{
			strReturn ="";
		}	
	    return strReturn;
	}
	
	/**
	 * Renders a bordered grid: one header row of column labels from details/column, then one row
	 * per node matched by listXPath, with each cell read through the column's xpath relative to
	 * that node. Returns empty when listXPath is blank, when no columns are defined, or on any
	 * exception. With columns but no matching data, only the header row is emitted.
	 */
	private String createTableList(XNodes objFields, XData objMessageData, AltLang objLang) throws XDataException
	{		
		String strListXpath =objFields.getText("listXPath");
		
		if (strListXpath.equals(""))
			return "";
		
		XNodes objDetailsData =objMessageData.getNodes(strListXpath);
		
		String strReturn ="", strLabel ="", strXpath ="", strWidth ="";
		boolean blnAddSpace =(objFields.getText("addSpace").equalsIgnoreCase("true"));
		boolean blnBoldLabel =(objFields.getText("boldLabel").equalsIgnoreCase("true"));
		boolean blnBoldValue =(objFields.getText("boldValue").equalsIgnoreCase("true"));		
		
		// A local copy of the shared table tag with 1-pixel padding and spacing;
		// strTableDefinition itself is left unchanged.
		String strTableDef =NorbelioUtils.replaceStr(strTableDefinition, "cellpadding=\"0\"", "cellpadding=\"1\"");
		strTableDef =NorbelioUtils.replaceStr(strTableDef, "cellspacing=\"0\"", "cellspacing=\"1\"");
		
		int intCtr =0;
		
		try{	    	
			XNodes objData =objFields.getNodes("details/column");
			strReturn +="<tr>\n";				
			objData.first();				
			while (objData.next()){ 
				strLabel =objData.getText(objLang, "label");					
				
				strWidth =formatStyle("width", objData.getText("width"), "200", false);
				// Spaces become &nbsp; to match the nowrap cells; a blank width defaults to 200,
				// which formatStyle turns into width="200px".
				strReturn +="\t<td " + strWidth + " style=\"border-style: solid; border-width: 1px; border-color: #bcbdc1;\" nowrap>" + (blnBoldLabel?"<b>":"") +	NorbelioUtils.replaceStr(strLabel, " ", "&nbsp;") + (blnBoldLabel?"</b>":"") + "</td>\n";
				intCtr++;
			}			
			strReturn +="</tr>\n";
				
			if (intCtr > 0){		
				objDetailsData.first();
				while (objDetailsData.next()){
					// Rewinds the column cursor before each data row, so every row walks all
					// columns again.
					objData.setPos(-1);
					strReturn +="<tr>\n";				
					objData.first();	
					
					while (objData.next()){	
						strXpath =objData.getText("xpath");
						
						strWidth =formatStyle("width", objData.getText("width"), "200", false);
						strLabel ="";
						if (!strXpath.equals("")){
							strLabel +=XData.xmlFmt(objDetailsData.getText(objLang, strXpath));
						}
						// An empty cell gets &nbsp; so the bordered cell keeps its height.
						if (strLabel.equals(""))
							strLabel ="&nbsp;";
						
						strReturn +="\t<td " + strWidth + " style=\"border-style: solid; border-width: 1px; border-color: #bcbdc1;\" nowrap>" + (blnBoldValue?"<b>":"") + NorbelioUtils.replaceStr(strLabel, " ", "&nbsp;") + (blnBoldValue?"</b>":"") + "</td>\n";
					}
					strReturn +="</tr>\n";
				}
				// Removing width="100%" lets the grid shrink to its content instead of stretching
				// across the body.
				strTableDef =NorbelioUtils.replaceStr(strTableDef, "width=\"100%\"", "");
				// Wraps the grid in a full-width row, first closing any open text cell and adding
				// a spacer row when addSpace is set.
				strReturn =(blnNewParagraph?"\t</td>\n</tr>\n":"") + (blnAddSpace?HTML_SPACER:"") + "<tr>\n"+
								"\t<td width=\"100%\">\n" + strTableDef + strReturn +
								"\t\t</table>\n" + "\t</td>\n" + "</tr>\n";
				blnNewParagraph =false;
			}else
			{
				strReturn ="";
			}
			
		}catch (Exception e)
		{
			strReturn ="";
		}
			    
		return strReturn;
	}	
	
	/**
	 * Renders label/value pairs from data/row nodes as two-column rows, where the value is the
	 * fixed value followed by the data at xpath. Rows with an empty label or value are left out,
	 * but intCtr still counts them. So the table wrapper is emitted whenever any row node exists,
	 * even if no row is visible.
	 */
	private String createRowList(XNodes objFields, XData objMessageData, AltLang objLang)
	{		
		String strReturn ="", strLabel ="", strValue ="", strXpath ="";
		// A blank labelWidth defaults to 150, giving width="150px" on every label cell.
		String strWidth =formatStyle("width", objFields.getText("labelWidth"), "150", false);
		boolean blnAddSpace =(objFields.getText("addSpace").equalsIgnoreCase("true"));
		boolean blnBoldLabel =(objFields.getText("boldLabel").equalsIgnoreCase("true"));
		boolean blnBoldValue =(objFields.getText("boldValue").equalsIgnoreCase("true"));		
		
		int intCtr =0;
		
		try{	    	
			XNodes objData =objFields.getNodes("data/row");
			objData.first();
				
			while (objData.next()){
				strLabel =objData.getText(objLang, "label");
				strValue =objData.getText(objLang, "value");
				strXpath =objData.getText("xpath");
				
				if (!strXpath.equals("")){
					strValue +=XData.xmlFmt(objMessageData.getText(objLang, strXpath));
				}
					
				if (!strValue.equals("") && !strLabel.equals("")){				
					strReturn +="<tr>\n" +
								"\t<td " + strWidth + " nowrap>" + (blnBoldLabel?"<b>":"")  + strLabel + (blnBoldLabel?"</b>":"") + "</td>\n" +
								"\t<td align=\"left\">\n" +
									(blnBoldValue?"<b>":"") + strValue + (blnBoldValue?"</b>":"") + "</td>\n" +
								"</tr>\n";
				}
				intCtr++;
			}
			
			if (intCtr > 0)
			{
				strReturn =(blnNewParagraph?"\t</td>\n</tr>\n":"") + (blnAddSpace?HTML_SPACER:"") + "<tr>\n"+
								"\t<td width=\"100%\">\n" + strTableDefinition + strReturn +
								"\t\t</table>\n" + "\t</td>\n" + "</tr>\n";
				blnNewParagraph =false;
			}
			
		}catch (Exception e)
		{
			strReturn ="";
		}
			    
		return strReturn;
	}	
	
	/**
	 * Builds an anchor from the link plus its encoded parameters, with the label defaulting to
	 * "Link". Bold, italic, underline and extraStyle go inside the anchor, and the anchor is then
	 * passed to the text formatter without styling, so the option and addSpace settings still
	 * apply. Returns empty when link is blank.
	 */
	private String formatMessageLink(XNodes objFields, XData objMessageData, AltLang objLang)	throws XDataException
	{		
		boolean blnBold =(objFields.getText("bold").equalsIgnoreCase("true"));
		boolean blnItalic =(objFields.getText("italic").equalsIgnoreCase("true"));
		boolean blnUnderline =(objFields.getText("underline").equalsIgnoreCase("true"));
		boolean blnAddSpace =(objFields.getText("addSpace").equalsIgnoreCase("true"));
		String strOption =objFields.getText("option");
		String strExtraStyle =objFields.getText("extraStyle");
	    String strLink =objFields.getText("link");
	    String strLabel =objFields.getText(objLang, "label");
	    String strLinkParam =getLinkParameters(objFields, objMessageData, objLang);
	    
	    if (!strLink.equals("")){	    		    	
	    	if (strLabel.equals(""))
	    		strLabel ="Link";
	    	
	    	strLink ="<a href=\"" + strLink + strLinkParam + "\"";
	    	if (!strExtraStyle.equals(""))
	    		strLink +=" style=\"" + strExtraStyle + "\">" + 
	    				"<font style=\"" + strExtraStyle + "\">" +
	    				getTextFormat(blnBold, blnItalic, blnUnderline, true) + strLabel + getTextFormat(blnBold, blnItalic, blnUnderline, false)
	    				+ "</font></a>";
	    	else
	    		strLink +=">" + getTextFormat(blnBold, blnItalic, blnUnderline, true) + strLabel + getTextFormat(blnBold, blnItalic, blnUnderline, false) + "</a>";
	    	
	    	return formatMessageText(false, false, false, blnAddSpace, strOption, "", strLink);
	    }
	    else{
	    	return "";
	    }
	}
	
	/**
	 * Reads a text field's styling flags, option and content, then hands them to the text
	 * formatter.
	 */
	private String formatMessageText(XNodes objFields, XData objMessageData, AltLang objLang)
																	throws XDataException
	{
		boolean blnBold =(objFields.getText("bold").equalsIgnoreCase("true"));
		boolean blnItalic =(objFields.getText("italic").equalsIgnoreCase("true"));
		boolean blnUnderline =(objFields.getText("underline").equalsIgnoreCase("true"));
		boolean blnAddSpace =(objFields.getText("addSpace").equalsIgnoreCase("true"));
		String strOption =objFields.getText("option");
		String strExtraStyle =objFields.getText("extraStyle");
	    String strText =objFields.getText(objLang, "text");
	    String strXPath =objFields.getText("xpath");
	    String strData ="";
	    
	    // Fixed text and looked-up data are joined with &nbsp; only when both are present.
	    if (!strXPath.equals("")){	    	
	    	strData =XData.xmlFmt(objMessageData.getText(objLang, strXPath));
	    }
	    
	    // For example, text "Order" and data "42" give "Order&nbsp;42"; if only one of them is
	    // present, it appears alone.
	    strText +=(!strText.equals("") && !strData.equals("")?"&nbsp;":"") + strData;
	    
	    return formatMessageText(blnBold, blnItalic, blnUnderline, blnAddSpace, strOption, strExtraStyle, strText);
	}
	
	/**
	 * Adds text either to the current cell (option "inline") or as a new row. The new row and cell
	 * are left open and blnNewParagraph is set, so later inline fields can join them; the next
	 * block element or the end of the build closes them.
	 */
	private String formatMessageText(boolean blnBold, boolean blnItalic, boolean blnUnderline, boolean blnAddSpace,
									String strOption, String strExtraStyle, String strText)
	{		    
	    String strReturn ="";
	    if (strOption.equalsIgnoreCase("inline")){
	    	boolean blnIsFontTag =false;
	    	// Inline text joining an open cell wraps extraStyle in a font tag, because the cell's
	    	// own style is already written. Inline text with no open cell starts a new row like
	    	// the block case, but ignores addSpace.
	    	if (blnNewParagraph){
	    		if (!strExtraStyle.equals("")){
	    			strReturn ="<font style=\"" + strExtraStyle + "\">";	    			    		
	    			blnIsFontTag =true;
	    		}
	    	}else{
	    		strReturn ="<tr>\n" + "\t<td height=\""+ strDefaultHeight +"\" width=\"100%\" nowrap" + (!strExtraStyle.equals("")?" style=\"" + strExtraStyle + "\">":">");
	    		blnNewParagraph =true;
	    	}    	
	    	// A leading &nbsp; separates inline text from whatever came before it in the cell.
	    	strReturn +=getTextFormat(blnBold, blnItalic, blnUnderline, true) 
	    				+ "&nbsp;" + strText + getTextFormat(blnBold, blnItalic, blnUnderline, false)
	    				+ (blnIsFontTag?"</font>":"");
	    }else{
	        // Block mode closes any open cell first, so every text that is not inline starts its
	        // own row.
	        strReturn =(blnNewParagraph?"\t</td>\n</tr>\n":"") + (blnAddSpace?HTML_SPACER:"") + "<tr>\n" +
	    				"\t<td height=\""+ strDefaultHeight + "\" width=\"100%\" nowrap" +
	    				(!strExtraStyle.equals("")?" style=\"" + strExtraStyle + "\">":">") +
					    getTextFormat(blnBold, blnItalic, blnUnderline, true) +
					    strText + getTextFormat(blnBold, blnItalic, blnUnderline, false);
	    	blnNewParagraph =true;
	    }
	    
	    return strReturn;
	}
	
	/**
	 * Opens an outer row holding a table whose single row has a 20px blank cell and a wide cell
	 * containing another table, so the fields after it are shifted right. Any indent the template
	 * leaves unclosed is closed at the end of the build.
	 */
	private String addIndent()
	{
		String strReturn =(blnNewParagraph?"\t</td>\n</tr>\n":"") + "<tr>\n"+
							"\t<td width=\"100%\">\n" + strTableDefinition +
							"<tr>\n"+
							"\t<td width=\"20px\">&nbsp;&nbsp;&nbsp;&nbsp;</td>\n" +
							"\t<td width=\"100%\">\n" + strTableDefinition;
				
		blnNewParagraph =false;
		intIndentCount++;
		
		return strReturn;
	}
	
	/**
	 * Closes the cell, the two tables and the rows that addIndent opened. When no indent is open
	 * it returns an empty string, so surplus decreaseIndent fields are ignored.
	 */
	private String decreaseIndent()
	{
		String strReturn ="";
		
		if (intIndentCount > 0){
			strReturn =(blnNewParagraph?"\t</td>\n</tr>\n":"") + "\t\t\t\t\t</table>\n" + "\t\t\t\t</td>\n" + "\t\t\t</tr>\n"				
			+ "\t\t</table>\n" + "\t</td>\n" + "</tr>\n";		
			blnNewParagraph =false;
			intIndentCount--;
		}
		
		return strReturn;
	}
	
	/**
	 * intOption 1 selects the salutation and 2 the closing; any other value gives an empty string.
	 * The data at xpath is the recipient or sender name.
	 */
	private String formatMessageSpecialTags(String strLabel, String strXPath, XData objMessageData, int intOption, AltLang objLang)
																									throws XDataException
	{		
		String strData =XData.xmlFmt(objMessageData.getText(objLang, strXPath));
				
		if (intOption ==1)
			return formatSalutation(strLabel, strData);
		else if (intOption ==2)
			return formatClosing(strLabel, strData);
			
		return "";		
	}
	
	/**
	 * Without a recipient the label is ignored and a generic greeting is used. Otherwise the label
	 * defaults to "Dear", so the data "Customer" gives "Dear&nbsp;<b>Customer</b>:", followed by a
	 * spacer row.
	 */
	private String formatSalutation(String strLabel, String strRecepient)
	{
		if (strRecepient.equals("")){
			strRecepient ="<b>To Whom It May Concern</b>:";			
		}
		else
		{
			if (strLabel.equals(""))
				strLabel ="Dear";
			
			strRecepient =strLabel + "&nbsp;<b>" + strRecepient + "</b>:";			
		}
		
		String strReturn =
			"<tr>\n"+
			"\t<td height=\""+ strDefaultHeight +"\" width=\"100%\" nowrap>\n" + 
			"\t\t" + strRecepient + "\n"+
			"\t</td>\n"+
			"</tr>\n" + HTML_SPACER;
		
		return strReturn;
	}
	
	/**
	 * Emits one blank row, a row with the label and a comma, then the sender in bold; blank values
	 * take the fixed defaults.
	 */
	private String formatClosing(String strLabel, String strSender)
	{
		if (strLabel.equals(""))
			strLabel ="Regards";
		
		if (strSender.equals(""))
			strSender ="Example Help Desk";
		
		String strReturn =
			"<tr>\n"+
			"\t<td height=\"20\">&nbsp;</td>\n" + 
			"</tr>\n" + 
			"<tr>\n"+
			"\t<td height=\""+ strDefaultHeight +"\" width=\"100%\" nowrap>\n" + 
			"\t\t" + strLabel + ",\n"+
			"\t</td>\n"+
			"</tr>\n" + 
			"<tr>\n"+
			"\t<td height=\""+ strDefaultHeight +"\" width=\"100%\" nowrap>\n" + 
			"\t\t<b>" + strSender + "</b>\n"+
			"\t</td>\n"+
			"</tr>\n";
		
		return strReturn;				
	}
	
	/**
	 * Emits two blank rows, a gray rule, then the label in small gray text, with a fixed default
	 * when the label is blank.
	 */
	private String formatFooter(String strLabel)
	{
		if (strLabel.equals(""))
			strLabel ="Example E-Mail Notification";
		
		String strReturn =
			"<tr>\n"+
			"\t<td height=\"20\">&nbsp;</td>\n" + 
			"</tr>\n" + 
			HTML_SPACER +				
			"<tr>\n"+
			"\t<td height=\""+ strDefaultHeight +"\" width=\"100%\" nowrap>\n" + 
			"\t\t<hr size=\"1\" color=\"#CCCCCC\" noshade=\"true\" width=\"600px\" align=\"left\"/>\n" +
			"\t</td>\n"+
			"</tr>\n" + 
			"<tr>\n"+
			"\t<td height=\""+ strDefaultHeight +"\" width=\"100%\" style=\"font-family: Verdana, Tahoma, Arial; font-size: 10px; color: #CCCCCC; text-align: left; vertical-align: text-top;\" nowrap>\n" + 
			"\t\t" + strLabel +"\n"+
			"\t</td>\n"+
			"</tr>\n";
		
		return strReturn;				
	}
	
	/**
	 * The title comes from the head section and is empty when that section is absent. The charset
	 * is "unicode" when objLang selects its alternate language, otherwise iso-8859-1.
	 */
	private String getHeader(AltLang objLang) throws XDataException
	{		
		XData objData =getXData("//section [@mode='head']");
		
		String strTitle ="";
		
		if (objData != null)
			strTitle =objData.getText(objLang, "/*/title");
	
		String strHeader =
	    		"<html>\n" +
	    		"<head>\n" +
	    		"\t<title>" + strTitle + "</title>\n" +	    		
	    		"\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + (objLang.useAlternateLanguage()?"unicode":"iso-8859-1") + "\">\n" +
	    		"</head>\n";
		
	    return strHeader;
	}
	
	
	/**
	 * At the start, each style node rebuilds the body tag and table definition, so with several
	 * style nodes the result and strTableDefinition come from the last one. With no style node the
	 * result is empty and strTableDefinition keeps its earlier value. At the end, only the closing
	 * table, body and html tags are returned.
	 */
	private String getBodyTags(XData objData, boolean blnStart) throws XDataException
	{
	    String strReturn ="";	    
	    
	    if (blnStart){
	    	XNodes objFields =objData.getNodes("/*/style");
	    	String strFontSize ="";
	    	objFields.first();
			while (objFields.next()){
				strReturn ="<body" +
		    	formatStyle("leftmargin", objFields.getText("leftMargin"), "15", false) +
		    	formatStyle("rightmargin", objFields.getText("rightMargin"), "15", false) +
		    	formatStyle("bottommargin", objFields.getText("bottomMargin"), "15", false) +
		    	formatStyle("topmargin", objFields.getText("topMargin"), "15", false) +
		    	formatStyle("bgcolor", objFields.getText("bgColor"), "F8F8FF", false) + 
		    	formatStyle("width", objFields.getText("width"), "750", false)+
		    	formatStyle("height", objFields.getText("height"), "100%", false)
					+ ">\n";
				
				// For example, fontSize "12" or "12px" becomes 12 through getNumericValue, so rows
				// get a height of 15px.
				strFontSize =objFields.getText("fontSize");
				
				// row height follows the font size plus a small margin
				if (!strFontSize.equals(""))
					strDefaultHeight =(NorbelioUtils.parseInt(getNumericValue(strFontSize))+3) + "px";
				
				
				// With every value blank, this gives font-family: Verdana, Tahoma, Arial;
				// font-size: 12px; color: #034869; text-align: left; vertical-align: middle;.
				strTableDefinition = "\t<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" style=\"" +
						formatStyle("font-family", objFields.getText("fontFamily"), "Verdana, Tahoma, Arial", true) +
						formatStyle("font-size", objFields.getText("fontSize"), "12", true) +
						formatStyle("color", objFields.getText("fontColor"), "034869", true) +
						formatStyle("text-align", objFields.getText("textAlign"), "left", true) +
		    			formatStyle("vertical-align", objFields.getText("verticalAlign"), "middle", true)
							+ "\">\n";
				
				strReturn +=strTableDefinition;
			}
	    }else
	    	strReturn ="\t\t</table>\n\t</body>\n</html>";
	    
	    return strReturn;
	}
	
	/**
	 * Returns the leading run of digits and stops at the first non-digit: "12px" gives "12", and
	 * "x12" gives an empty string.
	 */
	private String getNumericValue(String strData)
	{	    		
		String strNumericChar ="0123456789";	    
		String strReturn ="";		
				
		for (int intIndex=0; intIndex < strData.length(); intIndex ++){
			if (strNumericChar.indexOf(strData.charAt(intIndex))==-1)
				return strReturn;
			
			strReturn +=strData.charAt(intIndex);
		}
		
		return strReturn;
	}
	
	/**
	 * A blank value takes the default. Tag names containing "color" get a "#" prefix when the
	 * value lacks one; otherwise a value that NorbelioUtils.isNumeric accepts gets "px". The CSS
	 * form is " tag: value;" with the semicolon added only if the value has none, and the
	 * attribute form is ' tag="value"'. For example, ("bgcolor", "", "F8F8FF", false) gives '
	 * bgcolor="#F8F8FF"'.
	 */
	private String formatStyle(String strStyleTag, String strStyleValue, String strStyleDefault, boolean blnCSS)
	{
	    String strReturn ="";
	    
	    if(strStyleValue.equals(""))
	    	strStyleValue =strStyleDefault;
	    
	    if (strStyleTag.indexOf("color") >=0 && strStyleValue.indexOf("#") <0)
	    	strStyleValue ="#" + strStyleValue;
	    else if(NorbelioUtils.isNumeric(strStyleValue))
	    	strStyleValue =strStyleValue + "px";
	    
	    if (blnCSS){
	    strReturn =" " + strStyleTag + ": " + strStyleValue;	    
	    	if (strStyleValue.indexOf(";") < 0)
	    		strReturn +=";";	    	
	    }
	    else
	    	strReturn =" " + strStyleTag + "=\"" + strStyleValue + "\"";	   
	    
	    return strReturn;
	}
}
