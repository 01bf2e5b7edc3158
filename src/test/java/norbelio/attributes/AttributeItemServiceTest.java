/*
 * Exercises the attribute item service against a freshly reset database. Items are built by one
 * helper, saved, queried by item key, updated and deleted by the link that the save returned. A
 * separate test checks that a failed save comes back as a value rather than as an exception.
 */
package norbelio.attributes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnoria.xpc.XpcTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Attribute items stored through the XPC service in phinza.D.coAttributes (table co_attributes).
 */
public class AttributeItemServiceTest {

	@BeforeClass
	public static void database() throws Exception {
		// Runs once before both tests; they use different item keys, 7 and 8, so neither one's
		// rows change the other's counts.
		XpcTestSupport.resetDatabase();
	}

	private static AttributeItem item(String key, String name, String value) {
		AttributeItem item = new AttributeItem(true);
		item.item_type = "co_company";
		item.item_key = key;
		item.attr_name = name;
		item.attr_value = value;
		return item;
	}

	@Test
	public void saveFindUpdateAndDelete() throws Exception {
		// Save returns the new row's link, and a value above zero marks success; the later update
		// and delete select the row by this link alone.
		int link = AttributeItemService.Save(item("7", "colour", "red"));
		assertTrue("Save gave " + link, link > 0);
		AttributeItemService.Save(item("7", "size", "XL"));

		AttributeItem query = new AttributeItem(true);
		query.item_key = "7";
		AttributeItemList list = AttributeItemService.GetItems(query);
		assertEquals(2, list.getLength());
		assertEquals("red", list.getItemsByAttrName("colour").getItem(0).attr_value);

		AttributeItem change = new AttributeItem(true);
		change.attr_link = link;
		change.attr_value = "blue";
		assertTrue(AttributeItemService.Update(change));
		assertEquals("blue", AttributeItemService.GetItems(query).getItemsByAttrName("colour").getItem(0).attr_value);

		AttributeItem gone = new AttributeItem(true);
		gone.attr_link = link;
		assertTrue(AttributeItemService.Delete(gone));
		// Deleting the colour row leaves only the size row for key 7, so the count drops from 2 to
		// 1 and Exists still finds a match.
		assertEquals(1, AttributeItemService.GetItems(query).getLength());
		assertTrue(AttributeItemService.Exists(query));
	}

	@Test
	public void failuresAreReportedAsValues() throws Exception {
		AttributeItem bad = item("8", "x", "y");
		bad.data_type = "a value much longer than the twenty characters the column holds";
		// The over-long data_type makes the save fail, and the service reports that as -1.
		assertEquals(-1, AttributeItemService.Save(bad));
	}
}
