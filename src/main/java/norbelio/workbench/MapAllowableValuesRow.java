package norbelio.workbench;

import com.evnoria.EvnoriaException;

import norbelio.repository.DDAllowableValue;

public class MapAllowableValuesRow implements Comparable<MapAllowableValuesRow> {

	private String value;
	/**
	 * The slot index is the column index from MapAllowableValues; empty slots stay null.
	 */
	private DDAllowableValue av[] = new DDAllowableValue[MapAllowableValues.MAX_COLUMNS];
	
	protected MapAllowableValuesRow(String value)
		throws EvnoriaException
	{
		this.value = value;
	}

	protected void addAllowableValue(int columnIndex, DDAllowableValue av)
		throws EvnoriaException
	{
		if(columnIndex < 0 || columnIndex >= MapAllowableValues.MAX_COLUMNS){
			throw new EvnoriaException("Internal Error: MapAllowableValuesRow: too many joins");
		}
		// Every allowable value in a row must carry that row's own value string.
		if(!this.value.equals(av.getValue())){
			throw new EvnoriaException("Internal Error: MapAllowableValuesRow.addAllowableValues: adding to the wrong mapping row");
		}
		this.av[columnIndex] = av;
	}
	
	
	public String getValue()
	{
		return value;
	}
	
	public DDAllowableValue getAllowableValue(int columnIndex)
	{
		if(columnIndex < 0 || columnIndex >= MapAllowableValues.MAX_COLUMNS){
			return null;
		}
		return av[columnIndex];
	}
	
	public String getFinalDescription()
	{
		String desc = null;
		// The loop goes from the last column down to column 0, so the lowest populated column
		// decides the result: its description, or null if it is hidden.
		for(int i=MapAllowableValues.MAX_COLUMNS-1; i>=0; i--){
			if(av[i] != null){
				if(av[i].getHidden()){
					desc = null;
				} else {
					desc = av[i].getDescription();
				}
			}
		}
		return desc;
	}
	
	/**
	 * Determine is the displayed value could have been inherited from a superclass.
	 * @return True if it could have been inherited, false otherwise
	 */
	public boolean couldInherit()
	{
		// The loop starts at 1, skipping the target attribute's own column, and stops before the
		// last slot, so only columns 1 to MAX_COLUMNS-2 are examined.
		for(int i=1; i<MapAllowableValues.MAX_COLUMNS-1; i++){
			if(av[i] != null){
			
				if(av[i].getHidden()){
					// Hidden, so this extra allowable value was not inherited here.
					return false;
				}
				
				// The value is found in one of the inherited classes, but isn't hidden.
				return true;
			}
		}
		return false;
	}
	
	public int compareTo(MapAllowableValuesRow other)
	{
		boolean v1IsNumeric = true;
		boolean v2IsNumeric = true;
		long v1 = 0, v2 = 0;
		
		try {
			v1= Long.parseLong(this.value);
		} catch(NumberFormatException e){
			v1IsNumeric = false;
		}
	
		try {
			v2 = Long.parseLong(other.value);
		} catch(NumberFormatException e){
			v2IsNumeric = false;
		}
		
		// Numeric values sort before non-numeric ones; for example "2" < "10" < "abc".
		if(v1IsNumeric){
			// This is a number
			if(v2IsNumeric){
				// Both are numeric
				return new Long(v1).compareTo(new Long(v2));
			}
			return -1;
		}
		
		if(v2IsNumeric){
			// Other is a number, mine isn't
			return 1;
		}
		
		// String compare the two
		return this.value.compareTo(other.value);
	}
	
	

	public String toString()
	{
		String s = "Row for " + value + " {";
		String sep = "";
		for(int i=0; i<av.length; i++ ){
			if(av[i] != null){
				s += sep;
				s += av[i].getDescription();
				// This reset has no effect, because sep is set to "," at the end of every pass.
				sep = "";
			}
			sep = ",";
		}
		
		s += "}";
		return s;
	}


}
