package in.ralvetix.pro;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ProductListImportTest {
    private static List<String> merged(byte[] file) throws IOException {
        List<String> products = new ArrayList<>(List.of("Tea"));
        ProductListImport.merge(new ByteArrayInputStream(file), products);
        return products;
    }

    private static String refused(byte[] file) {
        List<String> products = new ArrayList<>(List.of("Tea"));
        try {
            ProductListImport.merge(new ByteArrayInputStream(file), products);
            return null;
        } catch (IOException e) {
            assertEquals(List.of("Tea"), products);
            return e.getMessage();
        }
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void newNamesAreTrimmedAndAddedOnceIgnoringCase() throws IOException {
        assertEquals(List.of("Tea", "Milk", "Sugar"), merged(utf8("\uFEFFTEA\r\n  Milk \n\nmilk\rSugar\n")));
    }

    @Test
    public void oversizedOrUnreadableListsAreRefusedWhole() throws IOException {
        assertEquals(List.of("Tea"), merged(utf8(" ".repeat(256 * 1024))));
        assertEquals("Product list must be 256 KB or smaller", refused(utf8(" ".repeat(256 * 1024 + 1))));
        assertEquals("Save the product list as UTF-8 text", refused(new byte[]{'M', (byte) 0xC3, '\n'}));
        assertEquals("Product name on line 2 exceeds 40 characters", refused(utf8("Milk\n" + "x".repeat(41) + "\n")));
        assertNull(refused(utf8("  " + "x".repeat(40) + "  ")));
        assertEquals("Product name on line 1 contains unsupported characters", refused(utf8("Mi\u0007lk")));
    }
}
