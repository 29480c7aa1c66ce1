package app.util;

public class HexCodec {
    private final static String HEX_TABLE = "0123456789ABCDEF";

    public static byte[] decode(String input) {
        int length = input.length();
        if (length % 2 != 0)
            return null;

        byte[] decoded = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            int n = (HEX_TABLE.indexOf(input.charAt(i)) << 4)
                    | HEX_TABLE.indexOf(input.charAt(i + 1));
            decoded[i / 2] = (byte) n;
        }

        return decoded;
    }

    public static String encode(byte[] input) {
        StringBuffer output = new StringBuffer(input.length * 2);
        for (byte b : input) {
            int n = (b & 0xF0) >> 4;
            output.append(HEX_TABLE.charAt(n));
            n = b & 0x0F;
            output.append(HEX_TABLE.charAt(n));
        }

        return output.toString();
    }
}
