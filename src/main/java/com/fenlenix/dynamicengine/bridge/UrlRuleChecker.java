/*
 * Builds a wildcard rule set from each incoming message, replacing the previous set, and checks
 * URLs against the latest one.
 */
package com.fenlenix.dynamicengine.bridge;

import com.fenlenix.dynamicengine.utils.WildcardMatcher;

public class UrlRuleChecker implements MessageCallback {

    private WildcardMatcher ruleSet;

    @Override
    public void onMessage(String message) {
        ruleSet = new WildcardMatcher(message);
    }

    public boolean isAllowed(String url) {
        // Every URL is refused until the first message arrives.
        if(ruleSet == null)
            return false;
        return ruleSet.matches(url);
    }
}
