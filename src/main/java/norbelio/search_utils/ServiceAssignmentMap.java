package norbelio.search_utils;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

/**
 * 
 * ServiceAssignmentMap matches the itemToMatch criterias
 *         with its matching criterias, and coming out
 *         with the best matches from phinza.D.smAssignMaps table
 */
public class ServiceAssignmentMap extends AbstractBestMatch {

	/*
	 * Get all the service finder criteria from the class
	 * phinza.D.smAssignMaps and put them in array selectionList
	 */
	protected void populateSelectionList(XpcSecurity sec) throws EvnoriaException {
        // Populates the field selectionList which is a array of hashmaps;
		// each of the hashmap represents a criteria


		// All String
		String key=weightedCriteria.elementAt(0);
		// Only the first criterion and the first item value filter the select. If either vector is
		// empty, elementAt throws.
		String keyValue=vItemToMatch.elementAt(0); 

		Xpc xpc = new Xpc(sec);

		String name = "phinza.D.smAssignMaps";
		String xml =
			"<xpc>\n" +
			"  <" + name + " method=\"select\">\n" + 
			" <"+key+">"+XData.xmlFmt(keyValue)+"</"+key+">"+
			"  </" + name + ">\n" +
			"</xpc>";

		XData rawData = xpc.op(new XData(xml));

		// The list is cleared only after xpc.op returns, so a failing call leaves the earlier
		// selection in place.
		selectionList.clear();

		/*
		 * Looping through the nodes and put each of them to the hashmap with the
		 * list of criterions.
		 */
        XNodes record = rawData.getNodes("/*/smAssignMaps");
        while (record.next()) {
			addToSelection(record);
        }
    }

	protected void setComparator() {
		// populateSelectionList reads weightedCriteria, so this must run first. The vectors are
		// the comparator's own objects, shared by every search.
		curComparator= ServiceAssignmentComparator.getInstance();
		weightedCriteria=curComparator.getWeightedCriteria();
		weightedCriteriaType=curComparator.getCriteriaType();
	}


}
