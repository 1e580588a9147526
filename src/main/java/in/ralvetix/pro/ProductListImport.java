/*
 * Merges product names from a UTF-8 text stream into an existing list. The stream is capped at 256
 * KB and decoded strictly. Every line is trimmed and checked before anything is added, so an
 * IOException leaves the list unchanged. New names are then appended in file order, skipping any
 * that match an existing or earlier name when letter case is ignored.
 */
package in.ralvetix.pro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

final class ProductListImport {
    private static final int MAX_BYTES = 256 * 1024;

    private ProductListImport() {
    }

    static void merge(InputStream source, List<String> products) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = source.read(chunk)) != -1) {
            // The size is checked before each write, so exactly 262144 bytes are accepted and one
            // byte more fails.
            if (buffer.size() + read > MAX_BYTES)
                throw new IOException("Product list must be 256 KB or smaller");
            buffer.write(chunk, 0, read);
        }
        String text;
        try {
            // A fresh decoder reports malformed bytes instead of replacing them, so bytes that are
            // not valid UTF-8 raise CharacterCodingException.
            text = StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(buffer.toByteArray())).toString();
        } catch (CharacterCodingException e) {
            throw new IOException("Save the product list as UTF-8 text", e);
        }
        // A leading byte-order mark is dropped so it does not become part of the first name.
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        // Handles CRLF, LF and CR line endings. split drops trailing empty strings.
        String[] lines = text.split("\\r\\n|\\n|\\r");
        for (int i = 0; i < lines.length; i++) {
            String product = lines[i].trim();
            // Length is measured after trimming, and line numbers in messages start at 1.
            if (product.length() > 40)
                throw new IOException("Product name on line " + (i + 1) + " exceeds 40 characters");
            if (product.chars().anyMatch(Character::isISOControl))
                throw new IOException("Product name on line " + (i + 1) + " contains unsupported characters");
            lines[i] = product;
        }
        // Seeding the set with the current list makes "TEA" a duplicate of an existing "Tea".
        // Repeats inside the file collapse too, and the first spelling is kept.
        Set<String> keys = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        keys.addAll(products);
        for (String product : lines) {
            // Blank lines pass validation and are simply skipped here.
            if (product.isEmpty()) continue;
            if (keys.add(product)) products.add(product);
        }
    }
}
