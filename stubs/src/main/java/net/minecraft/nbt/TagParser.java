// Stand-in for Minecraft 1.21.1 (net.minecraft.nbt): holds only what this mod calls.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads SNBT text (as CompoundTag.toString writes it, plus single quotes, spaces and suffix variants). */
public final class TagParser {
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern SUFFIXED_INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)[bBsSlL]");
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?[fFdD]", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);

    private final String text;
    private int pos;

    private TagParser(String text) {
        this.text = text;
    }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        CompoundTag tag = parser.readCompound();
        parser.skipSpace();
        if (parser.pos < text.length()) throw parser.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message + " at position " + pos);
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private char peek() {
        skipSpace();
        return pos < text.length() ? text.charAt(pos) : '\0';
    }

    private void expect(char c) throws CommandSyntaxException {
        if (peek() != c) throw error("Expected '" + c + "'");
        pos++;
    }

    private Tag readValue() throws CommandSyntaxException {
        char c = peek();
        if (c == '{') return readCompound();
        if (c == '[') return readList();
        if (c == '"' || c == '\'') return StringTag.valueOf(readQuoted());
        String token = readUnquoted();
        if (token.isEmpty()) throw error("Expected value");
        return typed(token);
    }

    private CompoundTag readCompound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (peek() == '}') {
            pos++;
            return tag;
        }
        while (true) {
            char c = peek();
            String key = c == '"' || c == '\'' ? readQuoted() : readUnquoted();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.put(key, readValue());
            // A comma must be followed by another entry here, so {a:1,} fails with Expected key;
            // Minecraft accepts that trailing comma.
            if (peek() == ',') {
                pos++;
                continue;
            }
            expect('}');
            return tag;
        }
    }

    private Tag readList() throws CommandSyntaxException {
        expect('[');
        skipSpace();
        if (pos + 1 < text.length() && text.charAt(pos + 1) == ';' && "BIL".indexOf(text.charAt(pos)) >= 0) {
            char kind = text.charAt(pos);
            pos += 2;
            List<Long> values = new ArrayList<>();
            while (peek() != ']') {
                Tag t = typed(readUnquoted());
                // Any numeric tag is accepted, so [B;1,2] parses here; Minecraft requires each
                // element to match the array's type, such as 1b.
                if (!(t instanceof NumericTag n)) throw error("Expected number in array");
                values.add(n.getAsLong());
                // Commas between array elements are optional here; Minecraft requires them.
                if (peek() == ',') pos++;
            }
            pos++;
            byte id = kind == 'B' ? Tag.TAG_BYTE_ARRAY : kind == 'L' ? Tag.TAG_LONG_ARRAY : Tag.TAG_INT_ARRAY;
            return new ArrayTag(id, values.stream().mapToLong(Long::longValue).toArray());
        }
        ListTag list = new ListTag();
        if (peek() == ']') {
            pos++;
            return list;
        }
        while (true) {
            list.add(readValue());
            if (peek() == ',') {
                pos++;
                continue;
            }
            expect(']');
            return list;
        }
    }

    private String readQuoted() throws CommandSyntaxException {
        char quote = text.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            // Any character after a backslash is taken as is; Brigadier's string reader rejects
            // escapes other than the quote and backslash.
            if (c == '\\' && pos < text.length()) {
                sb.append(text.charAt(pos++));
            } else if (c == quote) {
                return sb.toString();
            } else {
                sb.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private String readUnquoted() {
        skipSpace();
        int start = pos;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            // isLetterOrDigit also accepts non-ASCII letters and digits; Minecraft allows only
            // ASCII letters, digits and _ - . + unquoted.
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '+')) break;
            pos++;
        }
        return text.substring(start, pos);
    }

    private static Tag typed(String token) {
        try {
            if (INT.matcher(token).matches()) return NumericTag.ofInt(Integer.parseInt(token));
            if (SUFFIXED_INT.matcher(token).matches()) {
                String digits = token.substring(0, token.length() - 1);
                return switch (Character.toLowerCase(token.charAt(token.length() - 1))) {
                    case 'b' -> NumericTag.ofByte(Byte.parseByte(digits));
                    case 's' -> NumericTag.ofShort(Short.parseShort(digits));
                    default -> NumericTag.ofLong(Long.parseLong(digits));
                };
            }
            if (FLOAT.matcher(token).matches()) {
                String digits = token.substring(0, token.length() - 1);
                return Character.toLowerCase(token.charAt(token.length() - 1)) == 'f'
                        ? NumericTag.ofFloat(Float.parseFloat(digits)) : NumericTag.ofDouble(Double.parseDouble(digits));
            }
            if (DOUBLE.matcher(token).matches()) return NumericTag.ofDouble(Double.parseDouble(token));
        } catch (NumberFormatException ignored) {
            // out of range: kept as text, as the game does
        }
        if (token.equalsIgnoreCase("true")) return NumericTag.ofByte((byte) 1);
        if (token.equalsIgnoreCase("false")) return NumericTag.ofByte((byte) 0);
        return StringTag.valueOf(token);
    }
}
