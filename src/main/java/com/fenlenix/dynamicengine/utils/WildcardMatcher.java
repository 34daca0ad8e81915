/*
 * Compiles a colon-separated list of glob patterns into one regular expression and tests whole
 * strings against it.
 */
package com.fenlenix.dynamicengine.utils;

import java.util.regex.Pattern;

public class WildcardMatcher {

    private final Pattern pattern;

    public WildcardMatcher(String patterns) {
        // Each piece becomes a group, and the groups are joined by '|'. Example: "*.txt:log?"
        // matches "a.txt", "log" and "log1" but not "log12". An empty piece in the middle becomes
        // "()" and lets the empty string match.
        String[] split = patterns.split("\\:");
        StringBuilder stringBuilder = new StringBuilder(patterns.length() * 2);
        boolean afterFirst = false;
        for (String aSplit : split) {
            if (afterFirst) {
                stringBuilder.append('|');
            }
            stringBuilder.append('(');
            stringBuilder.append(toRegex(aSplit));
            stringBuilder.append(')');
            afterFirst = true;
        }
        pattern = Pattern.compile(stringBuilder.toString());
    }

    private static CharSequence toRegex(String input) {
        StringBuilder stringBuilder = new StringBuilder(input.length() * 2);
        for (final char ch : input.toCharArray()) {
            switch (ch) {
                case '*':
                    stringBuilder.append(".*");
                    break;
                case '?':
                    // '?' maps to ".?", so it matches zero or one character, not exactly one.
                    stringBuilder.append(".?");
                    break;
                default:
                    // Every other character is quoted on its own, so regex symbols such as '.'
                    // match literally.
                    stringBuilder.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return stringBuilder;
    }

    public boolean matches(String input) {
        // matches() needs the whole input to fit one alternative; a match on a substring alone is
        // not enough.
        return pattern.matcher(input).matches();
    }
}
