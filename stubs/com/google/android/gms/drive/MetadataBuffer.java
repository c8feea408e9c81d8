/*
 * Stand-in for the old Google Drive Android API (com.google.android.gms:play-services-drive),
 * which no registry serves; not the real library. Google Drive is a host service that this
 * machine does not have: every Drive call answers with a failed status, and nothing is stored.
 */
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The metadata rows a query found (none here, as no query reaches Drive).
 */
public class MetadataBuffer implements Iterable<Metadata> {
    private final List<Metadata> items = new ArrayList<>();

    public int getCount() {
        return items.size();
    }

    public Metadata get(int position) {
        return items.get(position);
    }

    @Override
    public Iterator<Metadata> iterator() {
        return items.iterator();
    }

    public void release() {
        items.clear();
    }

    public void close() {
        release();
    }
}
