/*
 * Static string helpers: XML escaping and CDATA wrapping, hex and ASCII conversion, date and
 * number formatting, a letter-pair similarity score, and random strings. The private helpers pairs
 * and bigramsOfWords feed getSimilarityPercentage, and randomChars feeds randomString and
 * randomPassword. The only state is the shared SecureRandom.
 */
package app.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TextUtil {

    private static final SecureRandom secureRandom = new SecureRandom();

    public static String XmlEscape(String toEscape) {
        // '&' is replaced first so the ampersands introduced by later entities are not escaped
        // again. For example, '<' becomes '&lt;', not '&amp;lt;'.
        return toEscape.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&apos;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String[] pairs(String s) {
        // Returns every overlapping two-character substring, so 'ABC' gives 'AB' and 'BC'. A
        // string of length 0 or 1 gives an empty array; the clamp stops length 0 from producing a
        // negative array size.
        int index = s.length() - 1;
        if (index <= 0) {
            index = 0;
        }
        String[] array = new String[index];
        for (int i = 0; i < array.length; i++) {
            array[i] = s.substring(i, i + 2);
        }
        return array;
    }

    public static String asciiToHex(String str) {
        char[] chars = str.toCharArray();

        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < chars.length; i++) {
            // Each char becomes its hex value with no zero padding. 'A' gives '41', but char 0x0A
            // gives just 'a'.
            hex.append(Integer.toHexString((int) chars[i]));
        }

        return hex.toString();
    }

    /**
     * Return String with length number of random chars from {@code source}
     * 
     * @param source { String }
     * @param length { int }
     */
    private static String randomChars(final String source, final int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(source.length()) picks an index uniformly from the source; an empty source
            // makes nextInt throw.
            builder.append(source.charAt(secureRandom.nextInt(source.length())));
        }
        return builder.toString();
    }

    private static ArrayList bigramsOfWords(String s) {
        ArrayList list = new ArrayList();
        // Splits on single whitespace characters, so consecutive spaces yield empty words, and
        // those contribute no pairs.
        String[] words = s.split("\\s");
        for (String word : words) {
            Collections.addAll(list, pairs(word));
        }
        return list;
    }

    public static boolean containsIgnoreCase(String str, String searchStr) {
        if (str == null || searchStr == null)
            return false;

        final int length = searchStr.length();
        if (length == 0)
            return true;

        // Tries each start position from the last possible one down to 0, returning true on the
        // first case-insensitive match. If the search string is longer than str, the start is
        // negative, the loop never runs, and the result is false.
        for (int i = str.length() - length; i >= 0; i--) {
            if (str.regionMatches(true, i, searchStr, 0, length))
                return true;
        }
        return false;
    }

    public static String encloseWithinCData(String body) {
        // The spaces inside the markers become part of the character data.
        return "<![CDATA[ " + body + " ]]>";
    }

    /**
     * converts a Date to a String
     * 
     * @param date   { Date }
     * @param context  { Context }
     * @return date formated { String }
     */
    public static String getDateTimeString(Date date, Context context) {
        SimpleDateFormat dateTimeFormatter;
        // The 24-hour choice follows the device setting; day and month names use the default
        // locale.
        if (DateFormat.is24HourFormat(context)) {
            dateTimeFormatter = new SimpleDateFormat("EEE MMM dd HH:mm");
        } else {
            dateTimeFormatter = new SimpleDateFormat("EEE MMM dd h:mm a");
        }
        return dateTimeFormatter.format(date);
    }

    // Convenience for single decimal precision
    public static String getDecimalString(double number) {
        // At most one decimal place and no forced trailing zero: 2.0 gives '2' and 2.46 gives
        // '2.5'.
        DecimalFormat format = new DecimalFormat("#.#");
        return format.format(number);
    }

    /**
     * Find the similarity percentage between two strings, based on their shared
     * letter pairs.
     * 
     * @param str1 { String }
     * @param str2 { String }
     * @return similarity rate { double }
     */
    public static double getSimilarityPercentage(String str1, String str2) {
        // The score is twice the number of matching letter pairs divided by the total number of
        // pairs, a fraction from 0 to 1. Example: 'FRANCE' gives FR RA AN NC CE and 'FRENCH' gives
        // FR RE EN NC CH. FR and NC match, so the result is 2*2/10 = 0.4. Two inputs with no pairs
        // give 0/0, which is NaN.
        ArrayList pairs1 = bigramsOfWords(str1.toUpperCase());
        ArrayList pairs2 = bigramsOfWords(str2.toUpperCase());
        int intersection = 0;
        int union = pairs1.size() + pairs2.size();
        for (int i = 0; i < pairs1.size(); i++) {
            Object pair1 = pairs1.get(i);
            for (int j = 0; j < pairs2.size(); j++) {
                Object pair2 = pairs2.get(j);
                if (pair1.equals(pair2)) {
                    intersection++;
                    // Each matched pair is removed from the second list, so it can match only
                    // once. The removal shifts later elements left, which is why the loop breaks
                    // at once.
                    pairs2.remove(j);
                    break;
                }
            }
        }
        return (2.0 * intersection) / union;
    }

    /**
     * returns a date in UTC timezone
     * 
     * @param time  date in milliseconds { long }
     * @return timeUTC { String }
     */
    public static String getTimeSqlInUTC(long time) {
        // The fixed US locale and UTC zone make the output independent of device settings.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /**
     * converts a Date to a String
     * 
     * @param date   { Date }
     * @param context  { Context }
     * @return date formated { String }
     */
    public static String getTimeString(Date date, Context context) {
        SimpleDateFormat timeFormatter;
        if (DateFormat.is24HourFormat(context)) {
            timeFormatter = new SimpleDateFormat("HH:mm");
        } else {
            timeFormatter = new SimpleDateFormat("h:mm a");
        }
        return timeFormatter.format(date);
    }

    /**
     * This method convert a String which represent a number in hex format to a
     * String by using ascii code.
     * 
     * @param hex the String need to be converted
     * @return a converted String
     */
    public static String hexToAscii(String hex) {
        StringBuilder newAscii = new StringBuilder("");
        // check if hex is not empty and has even length too
        if (!TextUtil.isNullOrEmpty(hex) && hex.length() % 2 == 0) {
            for (int i = 0; i < hex.length(); i = i + 2) {
                String s = hex.substring(i, i + 2);
                newAscii.append((char) Integer.parseInt(s, 16));
            }
        }
        return newAscii.toString();
    }

    /**
     * Returns the String representation of a packed IP address
     * 
     * @param addr { int }
     * @return addressString the String representation (dotted decimal) of a packed ip address
     *         {String}
     */
    public static String ipAddressToString(int addr) {
        StringBuffer buf = new StringBuffer();
        buf.append(addr & 0xff).append('.');
        buf.append((addr >>>= 8) & 0xff).append('.');
        buf.append((addr >>>= 8) & 0xff).append('.');
        buf.append((addr >>>= 8) & 0xff);
        String addressString = buf.toString();
        return addressString;
    }

    /**
     * Check if provided {String} is Empty or Null
     * 
     * @param str { String }
     * @return { boolean }
     */
    public static boolean isNullOrEmpty(String str) {
        return (((str == null) || (str.length() == 0)) ? true : false);
    }

    public static String networkType2String(int type) {

        String[] networkTypes = new String[]{"UNKNOWN", "GPRS", "EDGE", "UMTS",
                "CDMA", "EVDO_0", "EVDO_A", "1xRTT", "HSDPA", "HSUPA", "HSPA", "IDEN", "EVDO_B",
                "LTE"};

        // The index is the numeric type code; anything out of range, including negative values,
        // maps to 'UNKNOWN'.
        if (type >= 0 && type < networkTypes.length) {
            return networkTypes[type];
        } else {
            return networkTypes[0];
        }

    }

    /**
     * Returns the provided string, or an empty string if it is null
     * 
     * @param value { String }
     * @return { String }
     */
    public static String null2Empty(String value) {

        if (value != null) {
            return value;
        }
        return "";
    }

    /**
     * Returns a random mixed string with length number of chars atleast 1-upper 1-number and
     * 1-symbol
     * 
     * @param length { int }
     */
    public static String randomPassword(int length) {

        // The first character is always an upper-case letter, followed by a shuffled mix of
        // lower-case letters, one digit and one symbol. The lower-case count is length-3 when
        // length exceeds 4 and length itself otherwise. So length 8 gives 1+5+1+1 = 8 characters,
        // while length 4 gives 1+4+1+1 = 7.
        String pwd = randomChars("ABCDEFGHIJKLMNOPQRSTUVWXYZ", 1);

        List<String> lst = new LinkedList<String>();

        // small letters
        for (int x = 0; x < (length > 4 ? (length - 3) : length); x++) {
            lst.add(randomChars("abcdefghijklmnopqrstuvwxyz", 1));
        }

        // numbers
        lst.add(randomChars("01234567890", 1));

        // symbols
        lst.add(randomChars("!@#$%&*()_+-=[]|,./?><", 1));

        // Collections.shuffle here uses its own default Random for the ordering, not secureRandom.
        Collections.shuffle(lst);

        StringBuilder sb = new StringBuilder();
        sb.append(pwd);
        for (String temp : lst) {
            sb.append(temp);
        }
        return sb.toString();
    }

    /**
     * random alphabetic characters of length {length}
     * 
     * @param length { int }
     * @return random string { String }
     */
    public static String randomString(int length) {
        return randomChars(
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz", length);
    }

    public static String removeInvalidCharsOfFile(String fileName) {
        // Each of : \ / * " ? | < > becomes '_'. The four backslashes in the Java literal become
        // one escaped backslash in the regex.
        return fileName.replaceAll("[:\\\\/*\"?|<>]", "_");
    }

    public static String stringToUTF8Hex(String str) {
        try {
            // The string is first URL-encoded as UTF-8, so spaces become '+' and non-ASCII
            // characters become '%XX' sequences. Each resulting character is then written as
            // unpadded hex.
            char[] chars = URLEncoder.encode(str, "utf-8").toCharArray();
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < chars.length; i++) {
                hex.append(Integer.toHexString((int) chars[i]));
            }

            return hex.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @param bssid the bssid to remove the ':' characters from
     * @return the converted bssid
     */
    public static String stripBssid(String bssid) {
        // Returns an empty string for null; otherwise copies every character except ':', so
        // 'aa:bb:cc' becomes 'aabbcc'.
        String str = "";
        if (bssid == null) {
            return str;
        }
        // this remove all ':' characters
        for (int i = 0; i < bssid.length(); i++) {
            if (bssid.charAt(i) != ':') {
                str = str + bssid.charAt(i);
            }
        }
        return str;
    }

}
