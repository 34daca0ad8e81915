/*
 * Builds a JavaScript snippet that creates a DOM event with the given name and sets each added
 * parameter as a string property on it, ready for EventPublisher to dispatch. Names and values are
 * escaped for single-quoted JS strings. The parameters sit in a HashMap, so their order in the
 * script is not fixed, and a repeated key keeps only its last value.
 */
package com.fenlenix.dynamicengine.handlers;

import java.util.HashMap;
import java.util.Map;

public class DomEvent {

    private String eventName;
    private Map<String, String> parameters;

    public DomEvent(String eventName) {
        this.eventName = eventName;
        this.parameters = new HashMap<>();
    }

    /**
     * The snippet declares a variable named event, which the dispatch call appended by
     * EventPublisher refers to. The two false arguments make the event non-bubbling and
     * non-cancelable.
     */
    public String toScript() {
        // create custom DOM event
        String domEventScript = "var event = document.createEvent('Events');";
        domEventScript += String.format("event.initEvent('%s', false, false);", escapeJs(eventName));

        // add any parameters
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            domEventScript += String.format("event['%s'] = '%s';", escapeJs(entry.getKey()), escapeJs(entry.getValue()));
        }

        return domEventScript;
    }

    // escapes text for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        // A null name or value comes back as null, which String.format writes as the text null.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added afterwards for quotes and line
        // breaks are not doubled again; for example, it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    public void addParameter(String key, String value) {
        parameters.put(key, value);
    }
}
