package norbelio.misc;

import com.evnoria.data.XData;

import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import norbelio.repository.DDEntity;
import norbelio.repository.DescriptionPair;
import norbelio.repository.NorbeLio;

/***********************************************************************
 * A selection field, written as an HTML select element with one option
 * for each description of the entity.
 **********************************************************************/

public class TtField_Select
{
	/**
	 * Any failure, including a write error, is rethrown as a ServletException with the original
	 * message and stack trace.
	 */
	public void html(TTJSP ttj, REntity regEntity, String fieldName, String currentValue, FieldMode fieldMode, XData extra) throws ServletException
	{
		try {
			JspWriter out = ttj.getOut();
			HttpServletRequest req = ttj.getReq();
			HttpServletResponse res = ttj.getRes();
			int section = ttj.getSection();
			
			// Get the descriptions for this entity, for a select list.
			DDEntity entity = NorbeLio.findEntity(regEntity);
			
			String tagParameters = "";
			String styleParameters = "";
			String styleClass = "ttvalue";
			
			// If a set of extra parameters have been provided, make use
			// of those that were provided
			if (extra != null) 
			{
				tagParameters = extra.getText("/*/elementParams");
				styleClass = extra.getText("/*/styleClass");
				styleParameters = extra.getText("/*/styleParams");
			}
			
			//Obtain all possible selectable options.
			Vector<DescriptionPair> sortedDescriptions = entity.getSortedDescriptions(req, res, true, currentValue);
	
			// Identify if there's a section prefix 
			String prefix = "";
			// A non-negative section prefixes name and id, so "code" in section 2 becomes
			// "section2_code" and repeated sections stay distinct.
			if (section >= 0) 
			{
				prefix = "section" + section + "_";
			}
			
			//Initialise HTML text parameters
			if(tagParameters == null) 
			{
				tagParameters = "";
			}
			if(styleParameters == null)
			{
				styleParameters = "";
			}

			//Create Select element, then print out the possible values
			out.println("<SELECT name='" + prefix + fieldName + "' id='" + prefix + fieldName + "' class='" + styleClass + "' " + tagParameters + " style=\"" + styleParameters + "\">");
			for (DescriptionPair pair : sortedDescriptions)
			{
				//Get Value and Label of option
				String value = pair.getValue();
				// Only an option whose value equals currentValue exactly is marked selected. A
				// null currentValue selects none.
				String description = pair.getDescription();
				
				//Is the option currently selected
				String selected = (currentValue != null && value.equals(currentValue)) ? " selected" : "";
				out.println("<OPTION value='" + ServletUiModule.htmlString(value) + "'" + selected + ">" +ServletUiModule.htmlString(description) + "</OPTION>");
			}
			out.println("</SELECT>");
		} catch(Exception e) 
		{
			ServletException exception = new ServletException(e.toString());
			exception.setStackTrace(e.getStackTrace());
			throw exception;
		}
	}
}
