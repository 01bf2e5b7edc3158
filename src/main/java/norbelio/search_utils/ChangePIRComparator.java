/*
 * Loads the criterion names and types for change PIR matching from changePIRMap.conf, one
 * name/type pair per paramField element in file order. One shared instance serves
 * ChangePIRSearchTemplate for both sorting and searching.
 */
package norbelio.search_utils;

import com.evnoria.data.XData;
import com.evnoria.data.XNodes;

import java.io.FileInputStream;
import java.util.Vector;

import norbelio.misc.TtConfig;

public class ChangePIRComparator extends AbstractMatchComparator {
	
	/**
	 * Created when the class loads, so the config file is read once and later edits to it are not
	 * seen.
	 */
	public static ChangePIRComparator instance = new ChangePIRComparator();
	
	public ChangePIRComparator() {
		
		try {
			String fileName = TtConfig.cfgFilename("conf", "changePIRMap.conf");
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
			// On any failure the error is only printed, leaving the lists null or holding the
			// pairs read so far.
			e.printStackTrace();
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

	public static ChangePIRComparator getInstance() {
		return instance;
	}

}
