/*
 * Loads smServiceAnalysisMap records whose first criterion equals the item's first criterion value
 * through one Xpc select call. Each record becomes a selection row, which is then sorted and
 * searched with ServiceAnalysisComparator.
 */
package norbelio.search_utils;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

public class ServiceAnalysisBestMatch extends AbstractBestMatch {

	
	// loads all records matching the first criteria value
	@Override
	protected void populateSelectionList(XpcSecurity sec) throws EvnoriaException {

		// Index 0 of both lists is the first configured criterion, used here as the single filter
		// field.
		String key = weightedCriteria.elementAt(0);
		String keyValue = this.vItemToMatch.elementAt(0);
		
	    Xpc xpc = new Xpc(sec);
	    String name = "phinza.D.smServiceAnalysisMap";
	    String inputXml = "<xpc>\n"
			+ "  <" + name + " method=\"select\">\n"
			+ " <"+ key +">" +
					XData.xmlFmt(keyValue) + "</" + key +">"
			+ "  </" + name + ">\n"
			+ "</xpc>";

	    XData rawData = xpc.op(new XData(inputXml));
	    // Cleared right before the new rows are added, so only records for the current key remain.
	    this.selectionList.clear();
		XNodes record = rawData.getNodes("/*/smServiceAnalysisMap");
		
        while (record.next()) {
        	this.addToSelection(record);
        }
	}

	@Override
	protected void setComparator() {
		// Criteria are read from the comparator, so setComparator must run before anything touches
		// weightedCriteria.
		curComparator = ServiceAnalysisComparator.getInstance();
		weightedCriteria = curComparator.getWeightedCriteria();
		weightedCriteriaType = curComparator.getCriteriaType();
	}
}
