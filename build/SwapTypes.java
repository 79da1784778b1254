import java.io.IOException;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.Enumeration;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Swaps the resource type ids 0x01 and 0x02 of package 0x7f after Debian's aapt v1 (which always puts attr at
 * type 0x01), so that a type pinned at 0x02 in public.xml ends up at 0x01. Usage:
 *   java build/SwapTypes.java target/app.ap_ target/generated-sources/r
 * Rewrites resources.arsc (type chunk ids, type-name pool order, references, bag parents and keys), every binary
 * XML in the .ap_ (resource map, attribute values) and every R.java (0x7f01xxxx <-> 0x7f02xxxx literals).
 * Idempotent: an .ap_ whose type 0x01 is no longer named "attr", and an R.java already swapped, are left alone.
 */
public class SwapTypes {
    static final int PKG = 0x7f;

    public static void main(String[] args) throws IOException {
        if (args.length != 2) { System.err.println("usage: java build/SwapTypes.java <app.ap_> <dir of generated R.java files>"); System.exit(2); }
        String type2 = swapApk(Path.of(args[0]));
        try (Stream<Path> files = Files.walk(Path.of(args[1]))) {
            for (Path f : files.filter(p -> p.getFileName().toString().equals("R.java")).collect(Collectors.toList())) swapRJava(f, type2);
        }
    }

    static int swapId(int v) {
        int hi = v >>> 16;
        return hi == (PKG << 8 | 1) ? v + 0x10000 : hi == (PKG << 8 | 2) ? v - 0x10000 : v;
    }

    static void swapAt(ByteBuffer b, int p) { b.putInt(p, swapId(b.getInt(p))); }

    /** Res_value at p: swaps data if it is a reference, attribute or dynamic reference/attribute. */
    static void value(ByteBuffer b, int p) {
        int t = b.get(p + 3) & 0xff;
        if (t == 0x01 || t == 0x02 || t == 0x07 || t == 0x08) swapAt(b, p + 4);
    }

    static int u16(ByteBuffer b, int p) { return b.getShort(p) & 0xffff; }

    /** Rewrites the .ap_ in place (via a temp file and an atomic move); returns the name of the type swapped with attr. */
    static String swapApk(Path apk) throws IOException {
        Path tmp = Files.createTempFile(apk.toAbsolutePath().getParent(), ".swaptypes", ".tmp");
        try {
            String type2;
            try (ZipFile zf = new ZipFile(apk.toFile());
                 ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
                ZipEntry ae = zf.getEntry("resources.arsc");
                if (ae == null) throw new IOException(apk + ": no resources.arsc");
                ByteBuffer arsc = le(zf.getInputStream(ae).readAllBytes());
                int typePool = typeStringPool(arsc);
                String first = string(arsc, typePool, 0), second = string(arsc, typePool, 1);
                if (!first.equals("attr")) {
                    System.out.println("SwapTypes: " + apk + " already swapped (type 0x01 is " + first + ")");
                    return first;
                }
                type2 = second;
                swapArsc(arsc);
                out.setLevel(9);
                for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements(); ) {
                    ZipEntry e = en.nextElement();
                    byte[] d = e.getName().equals("resources.arsc") ? arsc.array() : zf.getInputStream(e).readAllBytes();
                    if (e.getName().endsWith(".xml") && d.length >= 8 && d[0] == 3 && d[1] == 0 && d[2] == 8 && d[3] == 0) swapXml(le(d));
                    ZipEntry ne = new ZipEntry(e.getName());
                    ne.setMethod(e.getMethod());
                    ne.setTime(e.getTime());
                    if (e.getMethod() == ZipEntry.STORED) { // resources.arsc stays STORED (mmap-able), as aapt wrote it
                        CRC32 crc = new CRC32();
                        crc.update(d);
                        ne.setSize(d.length);
                        ne.setCompressedSize(d.length);
                        ne.setCrc(crc.getValue());
                    }
                    out.putNextEntry(ne);
                    out.write(d);
                }
            }
            Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            System.out.println("SwapTypes: " + apk + ": swapped types 0x01 attr <-> 0x02 " + type2);
            return type2;
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    static ByteBuffer le(byte[] d) { return ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN); }

    /** Offset of the 0x7f package chunk in a ResTable. */
    static int packageChunk(ByteBuffer b) throws IOException {
        for (int p = u16(b, 2); p < b.getInt(4); p += b.getInt(p + 4))
            if (u16(b, p) == 0x0200 && b.getInt(p + 8) == PKG) return p;
        throw new IOException("resources.arsc: no package 0x7f");
    }

    /** ResTable_package: header(8) id(4) name(256) typeStrings(4) ... */
    static int typeStringPool(ByteBuffer b) throws IOException { int p = packageChunk(b); return p + b.getInt(p + 268); }

    /** String i of a ResStringPool (UTF-8 or UTF-16). */
    static String string(ByteBuffer b, int sp, int i) throws IOException {
        if (i >= b.getInt(sp + 8)) throw new IOException("resources.arsc: fewer than 2 types in package 0x7f");
        int p = sp + b.getInt(sp + 20) + b.getInt(sp + u16(b, sp + 2) + 4 * i);
        if ((b.getInt(sp + 16) & 0x100) != 0) {          // UTF8_FLAG: utf16 length, utf8 length, bytes
            p += (b.get(p) & 0x80) != 0 ? 2 : 1;
            int n = b.get(p++) & 0xff;
            if ((n & 0x80) != 0) n = (n & 0x7f) << 8 | (b.get(p++) & 0xff);
            return new String(b.array(), p, n, StandardCharsets.UTF_8);
        }
        int n = u16(b, p); p += 2;
        if ((n & 0x8000) != 0) { n = (n & 0x7fff) << 16 | u16(b, p); p += 2; }
        return new String(b.array(), p, 2 * n, StandardCharsets.UTF_16LE);
    }

    static void swapInts(ByteBuffer b, int p, int q) { int t = b.getInt(p); b.putInt(p, b.getInt(q)); b.putInt(q, t); }

    static void swapArsc(ByteBuffer b) throws IOException {
        int pkg = packageChunk(b), sp = typeStringPool(b);
        int count = b.getInt(sp + 8), styles = b.getInt(sp + 12), offsets = sp + u16(b, sp + 2);
        swapInts(b, offsets, offsets + 4);                 // string 0 <-> string 1 (the strings themselves stay put)
        if (styles == 1) throw new IOException("resources.arsc: type string pool with one style");
        if (styles >= 2) swapInts(b, offsets + 4 * count, offsets + 4 * count + 4);
        b.putInt(sp + 16, b.getInt(sp + 16) & ~1);         // no longer SORTED
        for (int c = pkg + u16(b, pkg + 2), end = pkg + b.getInt(pkg + 4); c < end; c += b.getInt(c + 4)) {
            int type = u16(b, c);
            if (type != 0x0201 && type != 0x0202) continue; // ResTable_type / ResTable_typeSpec
            int id = b.get(c + 8);
            if (id == 1 || id == 2) b.put(c + 8, (byte) (3 - id));
            if (type == 0x0201) swapTypeEntries(b, c);
        }
    }

    /** ResTable_type: header(8) id(1) flags(1) reserved(2) entryCount(4) entriesStart(4) config; offsets at headerSize. */
    static void swapTypeEntries(ByteBuffer b, int c) throws IOException {
        if (b.get(c + 9) != 0) throw new IOException("resources.arsc: sparse/offset16 type chunks are not supported (aapt2?)");
        int count = b.getInt(c + 12), entries = c + b.getInt(c + 16), offsets = c + u16(b, c + 2);
        for (int i = 0; i < count; i++) {
            int o = b.getInt(offsets + 4 * i);
            if (o == -1) continue;                                   // NO_ENTRY
            int e = entries + o, size = u16(b, e);
            if ((u16(b, e + 2) & 0x0001) == 0) { value(b, e + size); continue; }
            swapAt(b, e + 8);                                        // ResTable_map_entry.parent
            for (int k = 0, n = b.getInt(e + 12), m = e + size; k < n; k++, m += 12) {
                swapAt(b, m);                                        // ResTable_map.name (attr id)
                value(b, m + 4);
            }
        }
    }

    /** ResXMLTree: resource map ids and every attribute / CDATA typed value. */
    static void swapXml(ByteBuffer b) {
        for (int c = u16(b, 2), end = b.getInt(4); c < end; c += b.getInt(c + 4)) {
            int type = u16(b, c), x = c + u16(b, c + 2);
            if (type == 0x0180) for (int p = x; p < c + b.getInt(c + 4); p += 4) swapAt(b, p);
            else if (type == 0x0104) value(b, x + 4);
            else if (type == 0x0102)                      // attrExt: ns name attributeStart attributeSize attributeCount
                for (int i = 0, n = u16(b, x + 12); i < n; i++) value(b, x + u16(b, x + 8) + i * u16(b, x + 10) + 12);
        }
    }

    static final Pattern MARK = Pattern.compile("static final class (\\w+)|=\\s*0[xX]7[fF]0([12])[0-9a-fA-F]{4}\\b");
    static final Pattern LITERAL = Pattern.compile("\\b0([xX])7([fF])0([12])(?=[0-9a-fA-F]{4}\\b)");

    /** Swaps 0x7f01xxxx <-> 0x7f02xxxx unless the file's attr (or type2) ids show it is already swapped. */
    static void swapRJava(Path f, String type2) throws IOException {
        String src = Files.readString(f), cls = null;
        Boolean todo = null;
        for (Matcher m = MARK.matcher(src); todo == null && m.find(); ) {
            if (m.group(1) != null) cls = m.group(1);
            else if ("attr".equals(cls)) todo = m.group(2).equals("1");
            else if (type2.equals(cls)) todo = m.group(2).equals("2");
        }
        if (todo == null || !todo) return;
        String out = LITERAL.matcher(src).replaceAll(m -> "0" + m.group(1) + "7" + m.group(2) + "0" + (m.group(3).equals("1") ? "2" : "1"));
        Path tmp = Files.createTempFile(f.toAbsolutePath().getParent(), ".R", ".tmp");
        Files.writeString(tmp, out);
        Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        System.out.println("SwapTypes: " + f + ": swapped 0x7f01/0x7f02 ids");
    }
}
