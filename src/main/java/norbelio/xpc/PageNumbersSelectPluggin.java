/*
 * Builds a select mapping for phinza.V.pageNumbers from rp_page_control rows. When the request
 * root carries method "fullDetails", it also adds a nested coPageNumbers level that holds each
 * company's page numbering settings for that control type. So the shape of the mapping depends on
 * the request.
 */
package norbelio.xpc;

import com.evnoria.data.XData;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.sql.SelectPluggin;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import norbelio.misc.MiscInternal;

public class PageNumbersSelectPluggin extends SelectPluggin
{
	public DatabaseContext getContext(XpcSecurity securityDetails) throws XpcException
	{
		return MiscInternal.getContextFromSecurity(securityDetails);
	}
	public void initialize(XpcSecurity securityDetails, XData inputData)
						throws XpcException
	{	
		// The method attribute is read from the input's root element, and its value alone decides
		// whether the nested level is declared.
		String method = inputData.getRootElement().getAttribute("method");
		
		mapEntity("phinza.V.pageNumbers");
		addLevel("rpPageControl");		
		mapTable("rp_page_control", "rpPageControl", null);				
		mapColumn("page_control_type", "pageControlType", "pageControlType", true, true);				
		mapColumn("description", "description", "description", false, true);				

		
		if(method.equals("fullDetails")) {
			addLevel("coPageNumbers");
			mapTable("co_page_numbers", "coPageNumbers", null);				
			mapColumn("co_page_numbers_link", "coPageNumbersLink", "coPageNumbersLink", true, true);				
			mapColumn("company_no", "companyNo", "companyNo", true, true);	
			// The co_page_numbers page_control_type column is named pageControlTypeLink, which
			// keeps it distinct from the parent's pageControlType. The join below matches the two.
			mapColumn("page_control_type", "pageControlTypeLink", "pageControlTypeLink", true, true);
								
			mapColumn("building_no", "buildingNo", "buildingNo", false, true);				
			mapColumn("department_no", "departmentNo", "departmentNo", false, true);				
			mapColumn("page_prefix", "pagePrefix", "pagePrefix", false, true);				
			mapColumn("next_page_no", "nextPageNo", "nextPageNo", false, true);				
			mapColumn("page_no_length", "pageNoLength", "pageNoLength", false, true);
			addJoin("rpPageControl", "pageControlType", "coPageNumbers", "pageControlTypeLink");
		}				
										
					
				

	}
}
