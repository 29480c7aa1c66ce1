/*
 * Converts between byte arrays and upper-case hexadecimal text, two characters per byte, high
 * nibble first.
 */
package app.util;

public class HexCodec {
    private final static String HEX_TABLE = "0123456789ABCDEF";

    public static byte[] decode(String input) {
        // Returns null for odd-length input, or for any character outside 0-9/A-F after
        // upper-casing. Both 'ab' and 'AB' decode to one byte of value 171.
        int length = input.length();
        if (length % 2 != 0)
            return null;

        byte[] decoded = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            int hi = HEX_TABLE.indexOf(Character.toUpperCase(input.charAt(i)));
            int lo = HEX_TABLE.indexOf(Character.toUpperCase(input.charAt(i + 1)));
            if (hi < 0 || lo < 0)
                return null;
            int n = (hi << 4) | lo;
            decoded[i / 2] = (byte) n;
        }

        return decoded;
    }

    public static String encode(byte[] input) {
        StringBuffer output = new StringBuffer(input.length * 2);
        for (byte b : input) {
            // Masking with 0xF0 before shifting keeps the sign extension of a negative byte out of
            // the index. For example, byte -1 gives nibbles 15 and 15 and is written 'FF'.
            int n = (b & 0xF0) >> 4;
            output.append(HEX_TABLE.charAt(n));
            n = b & 0x0F;
            output.append(HEX_TABLE.charAt(n));
        }

        return output.toString();
    }
}
