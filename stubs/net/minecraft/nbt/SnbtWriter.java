// Stand-in for net.minecraft.nbt.StringTagVisitor (as a package helper): writes tags as SNBT text (sorted keys, typed suffixes).
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

final class SnbtWriter {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    private SnbtWriter() {}

    static String write(Tag tag) {
        StringBuilder sb = new StringBuilder();
        append(sb, tag);
        return sb.toString();
    }

    static String handleEscape(String key) { return SIMPLE_KEY.matcher(key).matches() ? key : StringTag.quoteAndEscape(key); }

    private static void append(StringBuilder sb, Tag tag) {
        if (tag instanceof StringTag s) sb.append(StringTag.quoteAndEscape(s.getAsString()));
        else if (tag instanceof ByteTag b) sb.append(b.getAsByte()).append('b');
        else if (tag instanceof ShortTag s) sb.append(s.getAsShort()).append('s');
        else if (tag instanceof IntTag i) sb.append(i.getAsInt());
        else if (tag instanceof LongTag l) sb.append(l.getAsLong()).append('L');
        else if (tag instanceof FloatTag f) sb.append(f.getAsFloat()).append('f');
        else if (tag instanceof DoubleTag d) sb.append(d.getAsDouble()).append('d');
        else if (tag instanceof ByteArrayTag a) {
            sb.append("[B;");
            byte[] v = a.getAsByteArray();
            for (int i = 0; i < v.length; i++) { if (i > 0) sb.append(','); sb.append(v[i]).append('B'); }
            sb.append(']');
        } else if (tag instanceof IntArrayTag a) {
            sb.append("[I;");
            int[] v = a.getAsIntArray();
            for (int i = 0; i < v.length; i++) { if (i > 0) sb.append(','); sb.append(v[i]); }
            sb.append(']');
        } else if (tag instanceof LongArrayTag a) {
            sb.append("[L;");
            long[] v = a.getAsLongArray();
            for (int i = 0; i < v.length; i++) { if (i > 0) sb.append(','); sb.append(v[i]).append('L'); }
            sb.append(']');
        } else if (tag instanceof ListTag l) {
            sb.append('[');
            for (int i = 0; i < l.size(); i++) { if (i > 0) sb.append(','); append(sb, l.get(i)); }
            sb.append(']');
        } else if (tag instanceof CompoundTag c) {
            sb.append('{');
            List<String> keys = new ArrayList<>(c.getAllKeys());
            Collections.sort(keys);
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) sb.append(',');
                sb.append(handleEscape(keys.get(i))).append(':');
                append(sb, c.get(keys.get(i)));
            }
            sb.append('}');
        } else if (tag instanceof EndTag) sb.append("END");
    }
}
