/*
 * Tests a best-match lookup over four fixed lead-time rows keyed by category and priority. Each
 * test gives the matcher an item, calls findBestMatch and reads the chosen row's days from
 * /output/days. LeadTimes counts how often its rows are loaded. Its setComparator copies the
 * criteria names and types from Comparator into the matcher.
 */
package norbelio.search_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.xpc.XpcSecurity;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * Best-match search: rows sorted by the weighted criteria, blank (string) or zero (number) row
 * values matching any criterion, the last match in sort order winning.
 */
public class BestMatchTest {

	/** Criteria category (string) and priority (integer), as a *Map.conf would list them. */
	static class Comparator extends AbstractMatchComparator {
		Comparator() {
			// The order matters: index 0 is category and index 1 is priority, and the types list
			// below pairs with it by position.
			weightedCriteria = new Vector<String>(Arrays.asList("category", "priority"));
			weightedCriteriaType = new Vector<String>(Arrays.asList("string", "integer"));
		}
		public Vector<String> getWeightedCriteria() { return weightedCriteria; }
		public Vector<String> getCriteriaType() { return weightedCriteriaType; }
	}

	/** The rows of a lead-time map, as the XPC select would return them. */
	static class LeadTimes extends AbstractBestMatch {
		/**
		 * Counts calls to populateSelectionList so a test can check how often the rows were
		 * reloaded.
		 */
		int loads = 0;
		protected void populateSelectionList(XpcSecurity sec) throws EvnoriaException {
			loads++;
			// Emptied before refilling, so a reload replaces the rows instead of appending a
			// second copy.
			selectionList.clear();
			XNodes rows = new XData("<select>"
					+ "<row><category>PC</category><priority>1</priority><days>1</days></row>"
					+ "<row><category>PC</category><priority></priority><days>5</days></row>"
					+ "<row><category></category><priority>2</priority><days>3</days></row>"
					+ "<row><category></category><priority></priority><days>10</days></row>"
					+ "</select>").getNodes("/*/row");
			while (rows.next()) {
				addToSelection(rows);
			}
		}
		protected void setComparator() {
			curComparator = new Comparator();
			weightedCriteria = curComparator.getWeightedCriteria();
			weightedCriteriaType = curComparator.getCriteriaType();
		}
	}

	/**
	 * Re-targets the same matcher with setItemToMatch rather than a fresh initialize, so its load
	 * counter keeps accumulating across calls.
	 */
	private static String days(LeadTimes m, String category, String priority) throws Exception {
		m.setItemToMatch(null, new XData("<item><category>" + category + "</category><priority>" + priority + "</priority></item>"));
		return m.findBestMatch().getText("/output/days");
	}

	@Test
	public void mostSpecificRowWins() throws Exception {
		LeadTimes m = new LeadTimes();
		m.initialize(null, new XData("<item><category>PC</category><priority>1</priority></item>"), "days");
		assertEquals("1", m.findBestMatch().getText("/output/days"));
		// PC with priority 3 hits no exact row, so the PC row with a blank priority gives 5.
		assertEquals("5", days(m, "PC", "3"));
		// Printer has no row of its own, so the blank-category row with priority 2 gives 3.
		assertEquals("3", days(m, "Printer", "2"));
		// Neither value matches a row, so only the all-blank row is left, giving 10.
		assertEquals("10", days(m, "Printer", "4"));
		assertEquals(2, m.loads);	// reloaded only when the first criterion changes
	}

	@Test
	public void decimalCriterionTellsFractionsApart() throws Exception {
		LeadTimes m = new LeadTimes() {
			protected void setComparator() {
				super.setComparator();
				// Retypes priority, at index 1, as decimal on top of the shared setup.
				weightedCriteriaType.set(1, "decimal");
			}
		};
		m.initialize(null, new XData("<item><category>PC</category><priority>1.5</priority></item>"), "days");
		// As a decimal, 1.5 is not equal to 1, so the PC row with a blank priority gives 5.
		assertEquals("5", m.findBestMatch().getText("/output/days"));	// not the row of priority 1
	}

	@Test
	public void itemMustGiveEveryCriterion() throws Exception {
		try {
			new LeadTimes().initialize(null, new XData("<item><category>PC</category></item>"), "days");
			fail();
		} catch (EvnoriaException e) {
			// initialize rejects an item that lacks one of the weighted criteria.
			assertEquals("Expected criteria not specified: priority", e.getMessage());
		}
		try {
			// findBestMatch on a matcher that was never initialized fails instead of searching.
			new LeadTimes().findBestMatch();
			fail();
		} catch (EvnoriaException e) {
			assertEquals("Object not initialized", e.getMessage());
		}
	}
}
