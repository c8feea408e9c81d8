/*
 * Describes exportable table data as header cells plus a list of value rows, each cell holding a
 * type, a value and string attributes.
 */
package guru.gnom_dev.misc;

import android.content.Context;

import java.util.List;

public interface IExportable {

    interface ICell {
        List<String> getAttributes();
        void setAttribute(String attr);
        String getType();
        void setType(String type);
        String getValue();
        void setValue(String value);
    }

    ICell[] getHeaders(Context context);
    List<ICell[]> getValues(Context context);

}
