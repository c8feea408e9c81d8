/*
 * Stand-in for the old Google Drive Android API (com.google.android.gms:play-services-drive),
 * which no registry serves; not the real library. Google Drive is a host service that this
 * machine does not have: every Drive call answers with a failed status, and nothing is stored.
 */
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.List;

public class Query {
    private final Filter filter;

    private Query(Filter filter) {
        this.filter = filter;
    }

    public Filter getFilter() {
        return filter;
    }

    public static class Builder {
        private final List<Filter> filters = new ArrayList<>();

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Query build() {
            return new Query(Filters.and(filters));
        }
    }
}
