/*
 * Stand-in for the old Google Drive Android API (com.google.android.gms:play-services-drive),
 * which no registry serves; not the real library. Google Drive is a host service that this
 * machine does not have: every Drive call answers with a failed status, and nothing is stored.
 */
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the filters; each keeps its field, operator and value.
 */
public class Filters {
    public static <T> Filter eq(SearchableField.Field<T> field, T value) {
        return new Condition(field.getName(), "=", value, null);
    }

    public static Filter contains(SearchableField.Field<String> field, String value) {
        return new Condition(field.getName(), "contains", value, null);
    }

    public static Filter and(Filter... filters) {
        return and(Arrays.asList(filters));
    }

    public static Filter and(Iterable<Filter> filters) {
        List<Filter> list = new ArrayList<>();
        for (Filter f : filters) list.add(f);
        return new Condition(null, "and", null, list);
    }

    static final class Condition implements Filter {
        final String field;
        final String operator;
        final Object value;
        final List<Filter> filters;

        Condition(String field, String operator, Object value, List<Filter> filters) {
            this.field = field;
            this.operator = operator;
            this.value = value;
            this.filters = filters;
        }

        @Override
        public String toString() {
            return filters != null ? operator + filters : field + " " + operator + " " + value;
        }
    }
}
