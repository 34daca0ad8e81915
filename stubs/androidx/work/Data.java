// Stand-in for WorkManager's Data: the string inputs of a piece of work.
package androidx.work;

import java.util.HashMap;
import java.util.Map;

public final class Data {
    private final Map<String, String> values;

    private Data(Map<String, String> values) {
        this.values = values;
    }

    public String getString(String key) {
        return values.get(key);
    }

    /** Stand-in for Data.Builder. */
    public static final class Builder {
        private final Map<String, String> values = new HashMap<String, String>();

        public Builder putString(String key, String value) {
            values.put(key, value);
            return this;
        }

        public Data build() {
            return new Data(new HashMap<String, String>(values));
        }
    }
}
