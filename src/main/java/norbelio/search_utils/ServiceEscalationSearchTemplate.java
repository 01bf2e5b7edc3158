package norbelio.search_utils;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/************************************************************************************
 * 
 * ServiceEscalationSearchTemplate matches the Exception with its escalation criterias,
 * and coming out with the best match from smEscalationMaps table
 *
 *
 */

public class ServiceEscalationSearchTemplate extends AbstractBestMatch {
	static Logger logger = LoggerFactory.getLogger(ServiceEscalationSearchTemplate.class);
	/*
	 * Get all the service finder criteria from the class
	 * phinza.D.smEscalationMaps and put them in array selectionList
	 */
	protected void populateSelectionList(XpcSecurity sec) throws EvnoriaException {
		logger.debug("-----populateSelectionList for escalation search: Start-----");
		/*
		 * All String
		 */
		String key=weightedCriteria.elementAt(0);
		// The first criterion and the first item value form the only filter that is sent. If
		// either vector is empty, elementAt throws.
		String keyValue=vItemToMatch.elementAt(0);  
		
		Xpc xpc = new Xpc(sec);

		String name = "phinza.D.smEscalationMaps";
		String xml =
			"<xpc>\n" +
			"  <" + name + " method=\"select\">\n" + 
			" <"+key+">"+XData.xmlFmt(keyValue)+"</"+key+">"+
			"  </" + name + ">\n" +
			"</xpc>";
		
		XData rawData = xpc.op(new XData(xml));
			
		// The list is cleared only after xpc.op returns, so a failing call leaves the earlier
		// selection untouched.
		selectionList.clear();
		
		/*
		 * Looping through the nodes and put each of them to the hashmap with the
		 * list of criterions.
		 */
        XNodes record = rawData.getNodes("/*/smEscalationMaps");
        // Each returned smEscalationMaps row adds one selection entry. With no rows, selectionList
        // stays empty.
        while (record.next()) {
			addToSelection(record);
        }
        logger.debug("-----populateSelectionList for escalation search: End-----");
	}

	protected void setComparator(){
		// These vectors are the singleton's own objects, so a change made through them affects
		// every escalation search.
		curComparator= ServiceEscalationComparator.getInstance();
		weightedCriteria=curComparator.getWeightedCriteria();
		weightedCriteriaType=curComparator.getCriteriaType();

	}

}
