/*
 * Orders and matches rows of strings field by field, using the criterion names and types that
 * subclasses load into weightedCriteria and weightedCriteriaType. AbstractBestMatch switches the
 * mode with setActiveCondition: COMPARE_FOR_SORT before Collections.sort over the selection,
 * COMPARE_FOR_LINEAR_SEARCH before testing each row against the item. Subclasses hand out one
 * static instance, so this mode is shared by every caller of that instance.
 */
package norbelio.search_utils;

import java.util.Comparator;
import java.util.Vector;

import norbelio.misc.NorbelioUtils;

public abstract class AbstractMatchComparator implements Comparator<Object> {

    protected Vector<String> weightedCriteria = null;
    protected Vector<String> weightedCriteriaType = null;

    /**
     * A search leaves the comparator in linear-search mode until sortCurrentSelection sets sort
     * mode again.
     */
    protected int activeCompareMethod = COMPARE_FOR_SORT;

    public static final int COMPARE_FOR_SORT = 0;
    public static final int COMPARE_FOR_LINEAR_SEARCH = 1;
    
    public void setActiveCondition(int compareMethod) {
    	this.activeCompareMethod = compareMethod;
    }
	
	@Override
	public int compare(Object object1, Object object2) {
		
        // Both arguments must be Vectors with at least one entry per weighted criterion, or
        // elementAt throws.
        Vector<String> obj1 = (Vector<String>) object1;
        Vector<String> obj2 = (Vector<String>) object2;

        int compareResult = 0;
        int currentIndex = 0;
        
        // compare based on weighted criteria
        for(currentIndex = 0; currentIndex < weightedCriteria.size(); currentIndex++) {
        	
        	 String field1 = obj1.elementAt(currentIndex);
             String field2 = obj2.elementAt(currentIndex);
        	             
            // The first differing criterion decides the result, so earlier criteria weigh more; 0
            // means all criteria matched.
            compareResult = customizedCompare(field1, field2, currentIndex);
        	
            if (compareResult != 0) {
                return compareResult;
            }
            
		}
		return 0;
	}
	
    
    /*
     * When searching, an empty or zero value in the first field acts as a wildcard.
     */
    protected int customizedCompare(String field1, String field2, int index) {

    	int compareResult = 0;
    	
    	String currentType	= weightedCriteriaType.elementAt(index);
    	
        if (currentType.equals("integer")) {
            
            int iField1 = NorbelioUtils.parseInt(field1);
            
            // In AbstractBestMatch searches field1 comes from the stored row, so a row value of 0
            // matches any item value: row "0" against item "42" gives 0.
            if (this.activeCompareMethod == COMPARE_FOR_LINEAR_SEARCH && iField1 == 0)
				return 0;

			int iField2 = NorbelioUtils.parseInt(field2);
			compareResult = iField1 - iField2;
			if (compareResult != 0) {
				return compareResult;
			}

		} else if (currentType.equals("decimal")) {
			
			double dField1 = NorbelioUtils.parseDouble(field1);
			
			if (this.activeCompareMethod == COMPARE_FOR_LINEAR_SEARCH
					&& dField1 == 0)
				return 0;
			
			double dField2 = NorbelioUtils.parseDouble(field2);
			// Values are compared by sign, so 1.5 against 1.0 does not count as equal.
			compareResult = Double.compare(dField1, dField2);
			if (compareResult != 0) {
				return compareResult;
			}

		} else {
			// An empty row value matches anything in search mode; otherwise String.compareTo
			// orders the values, so "10" sorts before "9".
			if (this.activeCompareMethod == COMPARE_FOR_LINEAR_SEARCH && field1.equals(""))
				return 0;
			compareResult = field1.compareTo(field2);
			if (compareResult != 0) {
				return compareResult;
			}
		}
		return compareResult;
	}

    public abstract Vector<String> getWeightedCriteria();
    public abstract Vector<String> getCriteriaType();

}
