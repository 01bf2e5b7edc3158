/*
 * Loads criteria from serviceAnalysisMap.conf and overrides compare. The first five criteria use
 * the typed rules of customizedCompare, and positions 5 and 6 are read as integer counts. In sort
 * mode the counts order rows ascending. In search mode a row matches only if neither count exceeds
 * the item's.
 */
package norbelio.search_utils;

import com.evnoria.data.XData;
import com.evnoria.data.XNodes;

import java.io.FileInputStream;
import java.util.Vector;

import norbelio.misc.NorbelioUtils;
import norbelio.misc.TtConfig;

public class ServiceAnalysisComparator extends AbstractMatchComparator {
	
	/**
	 * Built at class load through the constructor below; getInstance returns this one object to
	 * every ServiceAnalysisBestMatch.
	 */
	private static ServiceAnalysisComparator instance = new ServiceAnalysisComparator();
	
	public ServiceAnalysisComparator() {
		
		try {
			String fileName = TtConfig.cfgFilename("conf", "serviceAnalysisMap.conf");
			FileInputStream is = new FileInputStream( fileName);
			XData config = new XData( is );
			is.close();
			config.getDocument();
			
			XNodes record = config.getNodes("/*/paramField");
			
			weightedCriteria = new Vector<String>();
			weightedCriteriaType = new Vector<String>();
			
			while (record.next()) {
				
				String fieldName = record.getText("name");
				String fieldType = record.getText("type");
				weightedCriteria.add(fieldName);
				weightedCriteriaType.add(fieldType);			
			}
			
		} catch(Exception e) {
			// On failure the error is only printed, leaving the lists null or partly filled.
			e.printStackTrace();
		}		
	}
	
	@Override
	public int compare(Object object1, Object object2) {
		
        // Rows need at least seven criterion entries, since indices 0 to 6 are read.
        Vector<String> obj1 = (Vector<String>) object1;
        Vector<String> obj2 = (Vector<String>) object2;

        int compareResult = 0;
        int currentIndex = 0;
        
        // compare based on the first five weighted criteria
        for(currentIndex = 0; currentIndex < 5; currentIndex++) {
        	
        	 String field1 = obj1.elementAt(currentIndex);
             String field2 = obj2.elementAt(currentIndex);
        	             
            compareResult = customizedCompare(field1, field2, currentIndex);
        	
            if (compareResult != 0) {
                return compareResult;
            }
            
		}
		
        // Indices 5 and 6 are parsed as integers whatever type the config gives them, and no zero
        // wildcard applies to them.
        int numberOfAssetsAffected1 = NorbelioUtils.parseInt(obj1.elementAt(currentIndex));
        int numberOfAssetsAffected2 = NorbelioUtils.parseInt(obj2.elementAt(currentIndex));
        
        currentIndex ++;
        
        int numberOfUsersAffected1 = NorbelioUtils.parseInt(obj1.elementAt(currentIndex));
        int numberOfUsersAffected2 = NorbelioUtils.parseInt(obj2.elementAt(currentIndex));
        
        currentIndex ++;
        
        // For searching, the affected asset and user counts must not exceed those of the item
        if(this.activeCompareMethod == COMPARE_FOR_LINEAR_SEARCH) {
        
        	// Example: the item has 5 assets and 3 users; a row with 4 and 3 gives 0 and matches,
        	// while a row with 6 and 1 returns 1 and is skipped.
        	if(numberOfAssetsAffected1 > numberOfAssetsAffected2) return 1;
 			if(numberOfUsersAffected1 > numberOfUsersAffected2) return 1;
 			return 0;
		        	
        } else {

        	// For sorting, all criteria are used.
        
	        int result = numberOfAssetsAffected1 - numberOfAssetsAffected2;
	        // With ascending counts, a backward scan, which findBestMatch does by default, meets
	        // larger counts first among rows equal on the first five fields.
	        if(result != 0) return result;
	        
	        result = numberOfUsersAffected1 - numberOfUsersAffected2;
	        if(result != 0) return result;
	
	        return 0;
		}    
    }

	@Override
	public Vector<String> getWeightedCriteria() {
		return this.weightedCriteria;
	}

	@Override
	public Vector<String> getCriteriaType() {
		return this.weightedCriteriaType;
	}
	public static ServiceAnalysisComparator getInstance() {
		return instance;
	}

}
