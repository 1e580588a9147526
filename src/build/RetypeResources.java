/*
 * Build step run after aapt: gives the resource apk the type ids that R.java names. Debian's aapt
 * insists that attr is the package's first type, while R.java numbers drawable as 1, mipmap as 2
 * and style as 3. So res/values/public.xml pins every id one type higher, and this moves attr to
 * the last type and every other type one down: in the type names, the type chunks and every
 * reference to this package in resources.arsc and AndroidManifest.xml.
 * Usage: java RetypeResources.java resources.ap_
 */
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class RetypeResources {
    private static int types;

    public static void main(String[] args) throws Exception {
        Path apk = Path.of(args[0]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipFile in = new ZipFile(apk.toFile()); ZipOutputStream zip = new ZipOutputStream(out)) {
            List<? extends ZipEntry> entries = new ArrayList<>(in.stream().toList());
            entries.sort((a, b) -> a.getName().equals("resources.arsc") ? -1 : b.getName().equals("resources.arsc") ? 1 : 0);
            for (ZipEntry entry : entries) {
                ByteBuffer data = ByteBuffer.wrap(in.getInputStream(entry).readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
                if (entry.getName().equals("resources.arsc")) table(data);
                if (entry.getName().equals("AndroidManifest.xml")) xml(data);
                ZipEntry copy = new ZipEntry(entry.getName());
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data.array());
                    copy.setMethod(ZipEntry.STORED);
                    copy.setSize(data.capacity());
                    copy.setCrc(crc.getValue());
                }
                zip.putNextEntry(copy);
                zip.write(data.array());
            }
        }
        try (FileOutputStream file = new FileOutputStream(apk.toFile())) { out.writeTo(file); }
    }

    private static int type(int id) { return id == 1 ? types : id - 1; }

    /** Remaps a Res_value at offset when it refers to a resource of this package (0x7f). */
    private static void value(ByteBuffer b, int at) {
        int kind = b.get(at + 3), data = b.getInt(at + 4);
        if ((kind == 1 || kind == 2 || kind == 7) && data >>> 24 == 0x7f)
            b.putInt(at + 4, data & 0xff00ffff | type(data >> 16 & 0xff) << 16);
    }

    private static void table(ByteBuffer b) {
        int pkg = b.getShort(2);
        while (b.getShort(pkg) != 0x200) pkg += b.getInt(pkg + 4);
        int end = pkg + b.getInt(pkg + 4), names = pkg + b.getInt(pkg + 268);
        types = b.getInt(names + 8);
        // The type names are read by index, so the offset of attr's name moves to the end.
        int index = names + b.getShort(names + 2), first = b.getInt(index);
        for (int i = 0; i < types - 1; i++) b.putInt(index + 4 * i, b.getInt(index + 4 * i + 4));
        b.putInt(index + 4 * (types - 1), first);
        for (int chunk = pkg + b.getShort(pkg + 2); chunk < end; chunk += b.getInt(chunk + 4)) {
            int kind = b.getShort(chunk);
            if (kind == 0x202 || kind == 0x201) b.put(chunk + 8, (byte) type(b.get(chunk + 8)));
            if (kind != 0x201) continue;
            int count = b.getInt(chunk + 12), entries = chunk + b.getInt(chunk + 16);
            for (int i = 0; i < count; i++) {
                int offset = b.getInt(chunk + b.getShort(chunk + 2) + 4 * i);
                if (offset == -1) continue;
                int entry = entries + offset;
                if ((b.getShort(entry + 2) & 1) == 0) { value(b, entry + 8); continue; }
                int parent = b.getInt(entry + 8);
                if (parent >>> 24 == 0x7f) b.putInt(entry + 8, parent & 0xff00ffff | type(parent >> 16 & 0xff) << 16);
                for (int m = 0; m < b.getInt(entry + 12); m++) value(b, entry + 16 + 12 * m + 4);
            }
        }
    }

    private static void xml(ByteBuffer b) {
        for (int chunk = b.getShort(2); chunk < b.capacity(); chunk += b.getInt(chunk + 4)) {
            if (b.getShort(chunk) != 0x102) continue;
            int ext = chunk + b.getShort(chunk + 2), start = ext + b.getShort(ext + 8), size = b.getShort(ext + 10);
            for (int i = 0; i < b.getShort(ext + 12); i++) value(b, start + size * i + 12);
        }
    }
}
