/*
 * Unit tests of BillingItem. They check how fromInput splits a typed calculation into rate,
 * quantity and total. They check how write and read carry items through a bill's JSON, with the
 * totals under "items" and the optional per-item detail under "itemDetails". A bill with only
 * "items" still reads back. Read refuses details whose count, rate, quantity or total do not agree
 * with the totals, each with its own message.
 */
package in.ralvetix.pro;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class BillingItemTest {
    @Test
    public void onlyAnExactRateTimesQuantityKeepsItsQuantity() {
        BillingItem item = BillingItem.fromInput("12.5 × 4");
        assertEquals(12.5, item.rate, 0);
        assertEquals(4, item.quantity);
        assertEquals(50, item.total, 0);
        // A calculation that is more than one rate times one quantity keeps quantity 1 with the
        // whole result as its total: 45*3+1 = 136.
        item = BillingItem.fromInput("45*3+1");
        assertEquals(1, item.quantity);
        assertEquals(136, item.total, 0);
        assertEquals(1, BillingItem.fromInput("0.125*8").quantity);
        // 45*0 evaluates to 0, which fromInput refuses.
        assertThrows(IllegalArgumentException.class, () -> BillingItem.fromInput("45*0"));
    }

    @Test
    public void writtenItemsAreReadBack() throws JSONException {
        JSONObject bill = new JSONObject();
        BillingItem.write(bill, new ArrayList<>(List.of(BillingItem.fromInput("20"), BillingItem.fromInput("45*3").named("Tea"))));
        // An unnamed "20" item still writes a total, but its detail slot is JSON null, as the next
        // check shows.
        assertEquals("[20,135]", bill.getJSONArray("items").toString().replace(".0", ""));
        assertTrue(bill.getJSONArray("itemDetails").isNull(0));
        List<BillingItem> items = BillingItem.read(bill);
        assertEquals("Tea", items.get(1).name);
        assertEquals(3, items.get(1).quantity);
        assertEquals(20, items.get(0).total, 0);
        // Without "itemDetails" each total under "items" still becomes one item.
        assertEquals(2, BillingItem.read(new JSONObject("{\"items\":[5,6]}")).size());
    }

    private static String refused(String bill) {
        try {
            BillingItem.read(new JSONObject(bill));
            return null;
        } catch (JSONException e) {
            return e.getMessage();
        }
    }

    @Test
    public void readRefusesDetailsThatDoNotAddUp() {
        assertEquals("Item details do not match the bill", refused("{\"items\":[5],\"itemDetails\":[]}"));
        // The same 0.125 × 8 that fromInput keeps as quantity 1 is refused when stored as an
        // explicit rate and quantity.
        assertEquals("Invalid item rate or quantity", refused("{\"items\":[1],\"itemDetails\":[{\"rate\":0.125,\"qty\":8}]}"));
        assertEquals("Invalid item rate or quantity", refused("{\"items\":[0],\"itemDetails\":[{\"rate\":5,\"qty\":\"0\"}]}"));
        // 5 × 3 = 15 does not match the stored total of 10.
        assertEquals("Item total does not match rate and quantity", refused("{\"items\":[10],\"itemDetails\":[{\"rate\":5,\"qty\":3}]}"));
    }
}
