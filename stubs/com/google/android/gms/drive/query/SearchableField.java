/*
 * Stand-in for the old Google Drive Android API (com.google.android.gms:play-services-drive),
 * which no registry serves; not the real library. Google Drive is a host service that this
 * machine does not have: every Drive call answers with a failed status, and nothing is stored.
 */
package com.google.android.gms.drive.query;

public class SearchableField {
    public static final Field<String> TITLE = new Field<>("title");
    public static final Field<String> MIME_TYPE = new Field<>("mimeType");
    public static final Field<Boolean> TRASHED = new Field<>("trashed");

    /**
     * A metadata field a query can test (SearchableMetadataField in the real library).
     */
    public static final class Field<T> {
        private final String name;

        Field(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
