/*
 * Swaps two characters of a string through a copied char array; an index outside the string throws
 * ArrayIndexOutOfBoundsException.
 */
package com.lanratra.ibraceletplus.smartwristband3.util;

/** String conversions. */
public class ConvertUtil {

    /** The string with its characters at a and b swapped. */
    public static String exchange(String s, int a, int b) {
        char[] chars = s.toCharArray();
        char c = chars[a];
        chars[a] = chars[b];
        chars[b] = c;
        return new String(chars);
    }
}
