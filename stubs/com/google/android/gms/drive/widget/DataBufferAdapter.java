/*
 * Stand-in for the old Google Drive Android API (com.google.android.gms:play-services-drive),
 * which no registry serves; not the real library. Google Drive is a host service that this
 * machine does not have: every Drive call answers with a failed status, and nothing is stored.
 */
package com.google.android.gms.drive.widget;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the rows of the buffers appended to it.
 */
public class DataBufferAdapter<T> {
    private final Context context;
    private final int resource;
    private final List<T> items = new ArrayList<>();

    public DataBufferAdapter(Context context, int resource) {
        this.context = context;
        this.resource = resource;
    }

    public void append(Iterable<T> buffer) {
        for (T item : buffer) items.add(item);
    }

    public int getCount() {
        return items.size();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public void clear() {
        items.clear();
    }
}
