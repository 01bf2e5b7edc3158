package norbelio.repository;

import java.util.Comparator;

/**
 * Sort a Vector of DDAttribute items
 * by their sequence.
 *
 */
public class DDAttributeSortBySequence implements Comparator<DDAttribute>{
	public DDAttributeSortBySequence(){
	}

	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(DDAttribute first, DDAttribute second) {
		DDAttribute attrib1 = first;
		DDAttribute attrib2 = second;

		// Only the sign of the difference is returned, so the result is always -1, 0 or 1.
		long rv = attrib1.g_Sequence() - attrib2.g_Sequence();
		if( rv > 0L ) return 1;
		if( rv < 0L ) return -1;
		return 0;
	}
}
