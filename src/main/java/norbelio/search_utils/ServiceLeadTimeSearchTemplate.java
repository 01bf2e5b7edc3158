package norbelio.search_utils;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

public class ServiceLeadTimeSearchTemplate extends AbstractBestMatch {
	/*
	 * Get all the service finder criteria from the class
	 * phinza.D.smLeadTimeMaps and put them in array selectionList
	 */
	protected void populateSelectionList(XpcSecurity sec) throws EvnoriaException {
		/*
		 * All String
		 */
		String key=weightedCriteria.elementAt(0);
		// Only the first criterion and the first item value filter the select. If either vector is
		// empty, elementAt throws.
		String keyValue=vItemToMatch.elementAt(0);  
		
		Xpc xpc = new Xpc(sec);

		String name = "phinza.D.smLeadTimeMaps";
		String xml =
			"<xpc>\n" +
			"  <" + name + " method=\"select\">\n" + 
			" <"+key+">"+XData.xmlFmt(keyValue)+"</"+key+">"+
			"  </" + name + ">\n" +
			"</xpc>";
		
		XData rawData = xpc.op(new XData(xml));
			
		// The list is cleared only after the remote call succeeds, so a failure keeps the previous
		// selection.
		selectionList.clear();
		
		/*
		 * Looping through the nodes and put each of them to the hashmap with the
		 * list of criterions.
		 */
        XNodes record = rawData.getNodes("/*/smLeadTimeMaps");	
        while (record.next()) {
			addToSelection(record);
        }
    }

	protected void setComparator(){
		// This must run before populateSelectionList, which reads weightedCriteria.
		curComparator= ServiceLeadTimeComparator.getInstance();
		weightedCriteria=curComparator.getWeightedCriteria();
		weightedCriteriaType=curComparator.getCriteriaType();

	}

}
