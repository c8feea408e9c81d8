/*
 * Holds a string array of tag data given at construction and returns it as it is; its onOk and
 * onCancel callbacks do nothing.
 */
package guru.gnom_dev.misc;

public class SaveBookingListener {

    private final String[] tagData;

    public SaveBookingListener(String[] tagData) {
        this.tagData = tagData;
    }

    public void onCancel() {
        // nothing to do.
    }

    public void onOk() {
        // nothing to do
    }

    public String[] getTagData() {
        return tagData;
    }
}
