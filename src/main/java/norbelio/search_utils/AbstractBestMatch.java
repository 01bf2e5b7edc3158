package norbelio.search_utils;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.xpc.XpcSecurity;

import java.util.Collections;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads candidate rows, sorts them by the comparator, and scans them for the first or all rows
 * matching the criteria. Each row holds the criteria values in weightedCriteria order, followed by
 * the output values in outputList order.
 */
public abstract class AbstractBestMatch {
	
	// The data structure holding the content of the original data
	protected XData origItemToMatch = null;
    protected Vector<String> vPrevItemToMatch = new Vector<String>();

	// The data structure holding the selection data
	protected Vector<Vector<String>> selectionList = new Vector<Vector<String>>();
	
	// The list holding the criteria data in String only
	protected Vector<String> vItemToMatch = new Vector<String>();
	
	// Current comparator for comparing data
	protected AbstractMatchComparator curComparator = null;
    
    // The data structure for configuration in comparator
    protected Vector<String> weightedCriteria = null;
    protected Vector<String> weightedCriteriaType = null;
	
	// The data structure holding the output data
	protected Vector<String> outputList = new Vector<String>();

	/**
	 * The find methods refuse to run until initialize() has completed.
	 */
	private boolean inited = false;
		
	/**
	 * Populate the selection list from the database. The output should be a list of all possible cases
	 */
	protected abstract void populateSelectionList(XpcSecurity sec) throws EvnoriaException;
	
	/**
	 * Set the comparator
	 */
	protected abstract void setComparator();
	
	public void initialize(XpcSecurity sec, XData itemToMatch, String outputFields)
		throws EvnoriaException {

		// This must run first: it sets weightedCriteria, which setItemToMatch needs.
		setComparator();
		
		if(outputFields == null || outputFields.equals("")) {
			// An empty string is rejected as well as null.
			throw new EvnoriaException("Output fields cannot be null");
		}
		
		// parse the output attribute names
		StringTokenizer st = new StringTokenizer(outputFields, ";");
		// Example: "code;desc" gives two output columns. Empty tokens are skipped, so ";;" adds
		// nothing.
		while (st.hasMoreTokens()) {
			String attribName = st.nextToken();
			outputList.add(attribName);
		}

		setItemToMatch(sec, itemToMatch);
		// Only set after setItemToMatch succeeds, so a missing criterion leaves the object
		// unusable.
		inited = true;
	}
	
	public void clean() {
		selectionList.clear();
		// vPrevItemToMatch is cleared as well, so after clean() the next setItemToMatch reloads
		// the now empty list.
		vPrevItemToMatch.clear();
		vItemToMatch.clear();
	}

	
	public void setItemToMatch(XpcSecurity sec, XData itemToMatch) throws EvnoriaException {
		
		if(vItemToMatch.size() > 0) {
			vPrevItemToMatch.clear();
			// Keeps a reference to the old list. vItemToMatch is replaced with a new Vector below,
			// so the previous values survive.
			vPrevItemToMatch = vItemToMatch;
		}
		
		origItemToMatch = itemToMatch;
		vItemToMatch = new Vector<String>();
		Hashtable<String,String> htItemToMatch = new Hashtable<String,String>();
		
		NodeList criteriaList = origItemToMatch.getRootElement().getChildNodes();
		
		for(int i=0; i< criteriaList.getLength(); i++) {
			Node node = criteriaList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element criteria = (Element) node;
				String field = criteria.getNodeName();
				String value = XData.getText(criteria);
				
				htItemToMatch.put(field,value);
			}
		}
		
		// Every configured criterion must appear as a child element of the item. Extra elements
		// are ignored.
		for(int i=0; i< weightedCriteria.size(); i++) {
			String currentCriteria = weightedCriteria.elementAt(i);
			String fieldValue = htItemToMatch.get(currentCriteria);
			if(fieldValue == null) {
				throw new EvnoriaException("Expected criteria not specified: " +
						currentCriteria);
			}
			vItemToMatch.add(fieldValue);
		}
		
		boolean bUpdateList = true;
        
        // Reload the selection only when the first criteria value has changed
        if(vPrevItemToMatch.size() > 0) {
        	String newValue = vItemToMatch.elementAt(0);
        	String oldValue = vPrevItemToMatch.elementAt(0);
        	if(newValue.equals(oldValue)) bUpdateList = false;
        }
        if(bUpdateList) {
    		populateSelectionList(sec);
    		sortCurrentSelection();
        }
	}
	
	/**
	 * This method is called for all the objects added into the selection.
	 * The criteria values, followed by the output values, are added as one row
	 * @param currentRecord The record to be added into the selection
	 */
	public void addToSelection(XNodes currentRecord) throws EvnoriaException {

		Vector<String> rowData = new Vector<String>();
		
		for(int i=0; i < weightedCriteria.size(); i++) {
			String currentCriteria = weightedCriteria.elementAt(i);
			String currentType = weightedCriteriaType.elementAt(i);
			String value = currentRecord.getText(currentCriteria);
			
			// Blank numeric values become zero, so they parse and also act as the search wildcard.
			if(value.equals("")) {
				if(currentType.equals("integer")) {
					value = "0";
				} else if(currentType.equals("decimal")) {
					value = "0.00";
				}
			}
			
			rowData.add(value);
		}
		
		// get output values
		for(int i = 0; i < outputList.size(); i++) {
			
			String fieldValue = currentRecord.getText(
					outputList.elementAt(i));
			
			rowData.add(fieldValue);
		}
		// Rows are appended, not replaced, so callers clear the list before repopulating it.
		selectionList.add(rowData);
	}

	/*
	 * Search methods
	 */
	public XData findBestMatch() throws EvnoriaException {
		return(findBestMatch(false));
	}

	/**
	 * With bStartFromTop false the scan runs from the end of the sorted list, so the
	 * highest-sorting match wins.
	 */
	public XData findBestMatch(boolean bStartFromTop) throws EvnoriaException {

		if(!inited) {
			throw new EvnoriaException("Object not initialized");
		}
		
		// change comparison method
		prepareForSearch();
		
		int index = -1;
        
		if (bStartFromTop) {
			for (int i = 0; i < this.selectionList.size(); i++) {
				Object curObject = this.selectionList.elementAt(i);
				if (curComparator.compare(curObject, vItemToMatch) == 0) {
					index = i;
					break;
				}
			}
		} else {
			for (int i = this.selectionList.size() - 1; i >= 0; i--) {
				Object curObject = this.selectionList.elementAt(i);
				if (curComparator.compare(curObject, vItemToMatch) == 0) {
					index = i;
					break;
				}
			}
		}
		
		// No match yields an <empty/> document, not null.
		if (index < 0) {
			return new XData("<empty/>");
		}
		
        Vector<String> v = this.selectionList.elementAt(index);
		
		// setup the output content
		StringBuffer outputXml = new StringBuffer();
		outputXml.append("<output>\n");
		int fieldIndex = 0;
		// The output values start right after the criteria columns. Example: with 3 criteria and 2
		// outputs, indexes 3 and 4 map to outputList 0 and 1.
		for(int i = this.weightedCriteria.size(); i < v.size(); i++) {
			String fieldName = this.outputList.elementAt(fieldIndex);
			String fieldValue = v.elementAt(i);
			outputXml.append("<" + fieldName +">" + XData.xmlFmt(fieldValue) + "</" + fieldName +">\n");
			fieldIndex ++;
		}
		outputXml.append("</output>\n");
		return(new XData(outputXml.toString()));
	}
	

	public XData findAllMatch() throws EvnoriaException {
		return(findAllMatch(false));
	}

	public XData findAllMatch(boolean bStartFromTop) throws EvnoriaException {
		
		if(!inited) {
			throw new EvnoriaException("Object not initialized");
		}
		
		// change comparison method
		prepareForSearch();
		
		boolean firstMatch = false;
		
		// setup the output content
		StringBuffer outputXml = new StringBuffer();

		if (bStartFromTop) {
			for (int i = 0; i < this.selectionList.size(); i++) {
				
				Object curObject = this.selectionList.elementAt(i);
				if (curComparator.compare(curObject, vItemToMatch) == 0) {
					
					if(!firstMatch) {
						firstMatch = true;
						outputXml.append("<output>\n");
					}
					
	                Vector<String> v = this.selectionList.elementAt(i);
	                
	                outputXml.append("<match>\n");
	                
	                int fieldIndex = 0;
	        		for(int j = this.weightedCriteria.size(); j < v.size(); j++) {
	        			String fieldName = this.outputList.elementAt(fieldIndex);
	        			String fieldValue = v.elementAt(j);
	        			outputXml.append("<" + fieldName +">" + XData.xmlFmt(fieldValue) + "</" + fieldName +">\n");
	        			fieldIndex ++;
	        		}				
	        		outputXml.append("</match>\n");
				}
			}
		} else {
			for (int i = this.selectionList.size() - 1; i >= 0; i--) {
				
				Object curObject = this.selectionList.elementAt(i);
				if (curComparator.compare(curObject, this.vItemToMatch) == 0) {
					
					if(!firstMatch) {
						firstMatch = true;
						outputXml.append("<output>\n");
					}
					
	                Vector<String> v = this.selectionList.elementAt(i);
	                
	                outputXml.append("<match>\n");
	                
	                int fieldIndex = 0;
	        		for(int j = this.weightedCriteria.size(); j < v.size(); j++) {
	        			String fieldName = this.outputList.elementAt(fieldIndex);
	        			String fieldValue = v.elementAt(j);
	        			outputXml.append("<" + fieldName +">" + XData.xmlFmt(fieldValue) + "</" + fieldName +">\n");
	        			fieldIndex ++;
	        		}				
	        		outputXml.append("</match>\n");				}
			}
		}
		
		// <output> is written only on the first match, so its presence shows that at least one row
		// matched.
		if(outputXml.toString().startsWith("<output>")) {
    		outputXml.append("</output>\n");
    		return(new XData(outputXml.toString()));
        } else {
        	return new XData("<empty/>");
        }
	}
	
	
	/*
	 * Sort the selection according to the weight
	 */
	protected void sortCurrentSelection() throws EvnoriaException {

		// change comparison method
		curComparator.setActiveCondition(AbstractMatchComparator.COMPARE_FOR_SORT);
		// Sorts using the sort mode, where zero values are real values and not wildcards.
		Collections.sort(selectionList, curComparator);
	}
	
	/**
	 * Change the comparison condition to LINEAR_SEARCH
	 */
	protected void prepareForSearch() {
		// In search mode, compare(row, criteria) treats zero or empty criteria values as
		// wildcards.
		curComparator.setActiveCondition(AbstractMatchComparator.COMPARE_FOR_LINEAR_SEARCH);
	}
}
