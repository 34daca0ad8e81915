// Stand-in for Google Play services' EntityBuffer (obfuscated i): a buffer over a DataHolder.
package com.google.android.gms.common.data;

public abstract class i {
    protected final DataHolder a;

    protected i(DataHolder holder) {
        a = holder;
    }

    /** getEntry */
    protected abstract Object a(int dataIndex, int rowCount);

    /** getPrimaryDataMarkerColumn */
    protected abstract String g();
}
