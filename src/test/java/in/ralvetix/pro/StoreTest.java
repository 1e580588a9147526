/*
 * Tests Store's bill numbering and restore. Saving gives a new bill the next id and writes it into
 * the JSON, listing returns the highest id first, and a deleted id is not reused. Restore either
 * replaces all bills or, on a bad list, leaves the old ones untouched.
 */
package in.ralvetix.pro;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final Store store = new Store(RuntimeEnvironment.getApplication());

    @Test
    public void billsAreSavedUnderTheirIdAndListedNewestFirst() throws Exception {
        JSONObject first = new JSONObject().put("name", "Asha");
        assertEquals(1, store.save(first));
        assertEquals(1, first.getLong("id"));
        assertEquals(1, store.get(1).getLong("id"));
        store.save(new JSONObject().put("name", "Ravi"));
        // A second save of a bill that already has id 1 updates it in place.
        store.save(first.put("name", "Asha K"));
        assertEquals("Ravi", store.all().get(0).getString("name"));
        assertEquals("Asha K", store.all().get(1).getString("name"));
        store.delete(2);
        assertNull(store.get(2));
        // After bills 1 to 3 exist and 2 is deleted, the next new bill gets 3, not 2.
        assertEquals(3, store.save(new JSONObject()));
        // Saving with an id that does not exist is refused.
        Exception missing = assertThrows(Exception.class, () -> store.save(new JSONObject().put("id", 2)));
        assertEquals("Bill not found", missing.getMessage());
    }

    @Test
    public void restoreReplacesAllBillsOrNone() throws Exception {
        store.save(new JSONObject().put("name", "Asha"));
        store.restore(new JSONArray("[{\"id\":7,\"name\":\"Ravi\"},{\"id\":9,\"name\":\"Mina\"}]"));
        assertEquals(2, store.all().size());
        assertEquals("Mina", store.get(9).getString("name"));
        // A duplicate id or a bill without an id throws, and the two restored bills stay as they
        // were.
        assertThrows(Exception.class, () -> store.restore(new JSONArray("[{\"id\":1},{\"id\":1}]")));
        assertThrows(Exception.class, () -> store.restore(new JSONArray("[{\"name\":\"no id\"}]")));
        assertEquals(2, store.all().size());
        assertEquals("Ravi", store.get(7).getString("name"));
    }
}
