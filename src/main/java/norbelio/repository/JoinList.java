/*
 * Holds entity joins in insertion order and sorts them by their natural order only when they are
 * next read, after any addition. DDEntityJoin must therefore be Comparable.
 */
package norbelio.repository;

import java.util.Collections;
import java.util.Vector;

class JoinList {
	
	private Vector<DDEntityJoin> joinList = new Vector<DDEntityJoin>();
	private boolean joinsSorted = false;
	private int numJoins = 0;
	
	protected void addJoin(DDEntityJoin join) {
		joinList.add(join);
		joinsSorted = false;
		numJoins++;
	}
	
	protected DDEntityJoin getJoin(int index) {
		if (index < 0 || index >= numJoins) {
			return null;
		}
		// Sorting is deferred to reads; a single join needs no sort.
		if (numJoins > 1 && !joinsSorted){
			Collections.sort(joinList);
			joinsSorted = true;
		}
		return joinList.elementAt(index);
	}
	
	protected Iterable<DDEntityJoin> joins() {
		if (numJoins > 1 && !joinsSorted){
			Collections.sort(joinList);
			joinsSorted = true;
		}
		return joinList;
	}
	protected int numJoins() {
		return numJoins;
	}
	
	/**
	 * Replaces the vector, so an Iterable already returned by joins() keeps the old joins.
	 */
	protected void reset() {
		joinList = new Vector<DDEntityJoin>();
		numJoins = 0;
		joinsSorted = false;
	}
}
