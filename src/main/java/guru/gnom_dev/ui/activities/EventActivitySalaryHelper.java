/*
 * Converts a booking's per-employee salary amounts between several forms: the booking's salary
 * JSON (an array of {"e": employee id, "v": amount}), a list of (id, amount) pairs, display text
 * and an editable panel. getSalaryList parses the JSON, or computes amounts for the assigned
 * employees when the JSON is empty. getSalaryText and getSalaryPanel render the pairs, and
 * getSalaryResult reads the edited panel back into JSON using the employee id each row carries as
 * its tag.
 */
package guru.gnom_dev.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventActivitySalaryHelper {
    /**
     * An empty field and an empty array both lead to computed amounts; "[{"e":5,"v":1200}]" yields
     * the single pair (5, 1200.0).
     */
    public static List<Pair<Integer, Double>> getSalaryList(BookingSynchEntity bookingSynchEntity) {
        String salaryJSON = bookingSynchEntity.getSalaryJSON();
        List<Pair<Integer, Double>> salary = new ArrayList<>();
        if (TextUtils.isEmpty(salaryJSON)) {
            initializeSalary(bookingSynchEntity, salary);
            return salary;
        }
        try {
            JSONArray jsonArray = new JSONArray(salaryJSON);
            if (jsonArray.length() == 0) {
                initializeSalary(bookingSynchEntity, salary);
            } else {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject innerObject = jsonArray.getJSONObject(i);
                    salary.add(new Pair<>(innerObject.getInt("e"),
                            innerObject.getDouble("v")));
                }
            }
        } catch (JSONException e) { // если в поле есть не JSON-строка
            // After a parse error, the pairs read before the failing element are returned.
            ErrorServices.save(e);
        }
        return salary;
    }

    /**
     * Computes an amount for each assigned employee whose account exists and is not a resource,
     * then writes only the non-zero amounts back to the booking, or null when there are none.
     */
    private static void initializeSalary(BookingSynchEntity bookingSynchEntity, List<Pair<Integer, Double>> salary) {
        for (int childId : bookingSynchEntity.getEmployeeArray()) {
            ChildAccountEntity ce = ChildAccountEntity.getById(childId);
            if (ce != null && !ce.isResource) {
                salary.add(new Pair<>(childId, ce.calculateSalaryOfEvent(bookingSynchEntity)));
            }
        }
        JSONArray jsonArray = new JSONArray();
        try {
            for (Pair<Integer, Double> i : salary) {
                if (i.second != 0d) {
                    JSONObject innerObject = new JSONObject();
                    innerObject.put("e", i.first);
                    innerObject.put("v", i.second);
                    jsonArray.put(innerObject);
                }
            }
        } catch (Exception ex) {
            ErrorServices.save(ex);
        }
        bookingSynchEntity.setSalaryJSON(jsonArray.length() == 0 ? null : jsonArray.toString());
    }

    public static String getSalaryText(List<Pair<Integer, Double>> salaryList, boolean forceNoZeroSalary, boolean lineBreaks) {
        StringBuilder sb = new StringBuilder();
        if (salaryList.size() != 0) {
            for (Pair<Integer, Double> i : salaryList) {
                ChildAccountEntity ce = ChildAccountEntity.get(i.first);
                // A zero amount is shown only when forceNoZeroSalary is true and lineBreaks is
                // false; entries with no matching account are skipped.
                if (ce != null && (i.second != 0 || forceNoZeroSalary) && (i.second != 0 || !lineBreaks)) {
                    sb.append(ce.header).append(lineBreaks ? ": " : ":")
                            .append(MathUtils.toMoney(i.second))
                            .append(lineBreaks ? "\n" : ", ");
                }
            }
            if (sb.length() > 0) {
                // Removes the trailing separator, one character for a line break or two for ", ",
                // so two entries read "A:x, B:y".
                sb.setLength(sb.length() - (lineBreaks ? 1 : 2));
            }
        }
        return sb.toString();
    }

    public static LinearLayout getSalaryPanel(Activity activity, List<Pair<Integer, Double>> salaryList) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout mainPanel = (LinearLayout) layoutInflater.inflate(R.layout.panel_salary_panel, null);
        for (Pair<Integer, Double> i : salaryList) {
            ChildAccountEntity ce = ChildAccountEntity.get(i.first);
            if (ce != null && i != null) {
                LinearLayout pnl = (LinearLayout) layoutInflater.inflate(R.layout.panel_salary_item, null);
                // getSalaryResult reads this employee id back from the value field's parent.
                pnl.setTag(i.first);
                ((TextView) pnl.findViewById(R.id.nameTextView)).setText(ce.header + ":");
                ((EditText) pnl.findViewById(R.id.valueEditText)).setText(MathUtils.toMoney(i.second));
                mainPanel.addView(pnl);
            }
        }
        return mainPanel;
    }

    public static String getSalaryResult(LinearLayout mainPanel) {
        JSONArray jsonArray = new JSONArray();
        try {
            // Each tagged view must be an EditText whose direct parent has an Integer tag, as each
            // row built by getSalaryPanel has; otherwise the error is saved and the rows read so
            // far are kept.
            List<View> widgets = GUIUtils.getViewsByTag(mainPanel, "EMP_SALARY");
            for (View i : widgets) {
                JSONObject innerObject = new JSONObject();
                innerObject.put("e", (int) ((View) i.getParent()).getTag());
                // Unparseable text is stored as 0.0, and zero amounts are kept here.
                innerObject.put("v", GUIUtils.safeParseD(((EditText) i).getText().toString(), 0.0));
                jsonArray.put(innerObject);
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
        // An empty panel gives null, the same value initializeSalary stores when there are no
        // amounts.
        return jsonArray.length() == 0 ? null : jsonArray.toString();
    }
}
