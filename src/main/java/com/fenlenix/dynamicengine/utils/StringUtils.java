/*
 * Small string helpers: joining arrays, emptiness and exact-match checks, and wrapping a string as
 * a stream.
 */
package com.fenlenix.dynamicengine.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class StringUtils {

    public static String join(Object[] pieces, String separator) {
        if (pieces == null || pieces.length == 0) {
            return "";
        }

        // Each element's toString is used, so a null element throws NullPointerException. Example:
        // join({"a","b","c"}, "-") gives "a-b-c", and a one-element array gives that element
        // alone.
        StringBuilder result = new StringBuilder(pieces[0].toString());
        for (int i = 1; i < pieces.length; i++) {
            result.append(separator).append(pieces[i].toString());
        }

        return result.toString();
    }

    public static String join( String[] aStrings ){
        return join(aStrings, "");
    }

    public static boolean isEmpty(String target){
        return target == null || target.equals("");
    }

    /**
     * Uses exact equality and not substring search, so containsAny("ab", "a") is false.
     */
    public static boolean containsAny(String target, String... items){
        if(target == null){
            return false;
        }

        for(String item : items){
            if(target.equals(item)){
                return true;
            }
        }

        return false;
    }

    public static InputStream toStream(String string){
        // getBytes uses the platform default charset.
        return new ByteArrayInputStream(string.getBytes());
    }

}
