/*
 * Checks a URL against the regular expressions listed in AppConfig, compiling each one again on
 * every call.
 */
package com.fenlenix.dynamicengine.bridge;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternFilter {
    public static boolean matchesAnyPattern(String urlValue) {

        for (String pattern: AppConfig.getInstance().getUrlPatterns()) {
            Pattern p = Pattern.compile(pattern);
            Matcher matcher = p.matcher(urlValue);
            if (matcher.find()) {
                return true;
            }
        }
        return false;
    }
}
