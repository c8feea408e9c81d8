package guru.gnom_dev.ui.activities;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;

import guru.gnom_dev.R;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.ui.activities.base.GnomActionBarOkActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks employees for the free time slots: the "selected" ids (int[]) and whether all of them
 * ("and") or any of them ("or") must be free ("condition"). Returns both (RESULT_OK).
 */
public class ChooseEmployeesActivity extends GnomActionBarOkActivity {

    private ListView listView;
    private CompoundButton conditionSwitch;
    private List<ChildAccountEntity> employees;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_employees);
        setTitle(R.string.employees);

        employees = ChildAccountEntity.getAll();
        List<String> titles = new ArrayList<>();
        for (ChildAccountEntity employee : employees)
            titles.add(employee.getTitle());

        listView = findViewById(R.id.employeesListView);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, titles));

        int[] selected = getIntent().getIntArrayExtra("selected");
        if (selected != null) {
            for (int i = 0; i < employees.size(); i++) {
                for (int id : selected) {
                    if (employees.get(i).id == id)
                        listView.setItemChecked(i, true);
                }
            }
        }
        conditionSwitch = findViewById(R.id.conditionSwitch);
        if (conditionSwitch != null)
            conditionSwitch.setChecked("and".equals(getIntent().getStringExtra("condition")));
    }

    @Override
    protected void defineScreenInsets() {
        setupInsets(R.id.toolBarCover, R.id.mainActionButton);
    }

    @Override
    public void saveData() {
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < employees.size(); i++) {
            if (checked.get(i))
                ids.add(employees.get(i).id);
        }
        int[] selected = new int[ids.size()];
        for (int i = 0; i < selected.length; i++)
            selected[i] = ids.get(i);
        getIntent().putExtra("selected", selected);
        getIntent().putExtra("condition", conditionSwitch != null && conditionSwitch.isChecked() ? "and" : "or");
        setResult(RESULT_OK, getIntent());
        finish();
    }
}
