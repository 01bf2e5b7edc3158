/*
 * Loads the service escalation match criteria from a configuration file. This happens once, when
 * the class loads, through the public static instance that getInstance also returns. Each
 * criterion's name and type are kept in two parallel vectors, which the getters return.
 */
package norbelio.search_utils;

import com.evnoria.data.XData;
import com.evnoria.data.XNodes;

import java.io.FileInputStream;
import java.util.Vector;

import norbelio.misc.TtConfig;

public class ServiceEscalationComparator extends AbstractMatchComparator {

	public static ServiceEscalationComparator instance=new ServiceEscalationComparator();

	public ServiceEscalationComparator() {
		try {

			/*
			 * If you need additional criteria just add it to the XML file and it will be
			 * read in automatically
			 */
			String fileName = TtConfig.cfgFilename("conf", "serviceEscalationMap.conf");
			FileInputStream is = new FileInputStream(fileName);

			XData config = new XData(is);
			is.close();
			config.getDocument();
			XNodes record = config.getNodes("/*/paramField");

			weightedCriteria = new Vector<String>();
			weightedCriteriaType = new Vector<String>();

			// Each paramField node adds its name and type at the same index. Entry 0 of the names
			// is the field the escalation search queries by.
			while (record.next()) {
				String fieldName = record.getText("name");
				String fieldType = record.getText("type");
				weightedCriteria.add(fieldName);
				weightedCriteriaType.add(fieldType);				
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public Vector<String> getWeightedCriteria() {return weightedCriteria;}
	
	@Override
	public Vector<String> getCriteriaType() {return weightedCriteriaType;}
	
	
	public static ServiceEscalationComparator getInstance(){
		return instance;
	}
}
