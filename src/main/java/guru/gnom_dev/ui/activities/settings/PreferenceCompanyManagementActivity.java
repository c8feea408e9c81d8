/*
 * Builds the company management screen in two groups. The first group holds buttons that each open
 * PlainListActivity with a different kind extra: employees, resources and sorting. The second
 * group holds a salary toggle and a branches button. Optional rows are passed as null when their
 * condition fails: sorting needs more than one account in total, salary more than one employee,
 * and branches more than one account id.
 */
package guru.gnom_dev.ui.activities.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.entities_pack.ChildAccountEntity;

public class PreferenceCompanyManagementActivity extends PreferenceBaseActivity {

    /**
     * Set at the start of fillWithContent; every define method inflates its row with it.
     */
    private LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.activity_company_manage_text);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void fillWithContent() {
        super.fillWithContent();
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final SettingsBuilder builder = new SettingsBuilder(this);

        builder.addGroup("").add(defineEmployees()).add(defineResources()).add(defineSorting());

        // Salary appears only with at least two employees and branches only with at least two
        // account ids; for example, a single employee gives null for the salary row.
        builder.addGroup(getString(R.string.showcase_head_messages_features))
                .add(ChildAccountEntity.getAllEmployees().size() > 1 ? defineSalary() : null)
               .add(ChildAccountEntity.getAllIdsAsArray().length > 1 ? defineBranches() : null);
        builder.setContainer(mainLayout).build();
    }

    /**
     * Branches, sorting, resources and employees follow one pattern: a button row whose click
     * starts PlainListActivity with a kind constant that selects the list shown.
     */
    private View defineBranches() {
        ViewGroup layout = addButtonPreference(inflater, getString(R.string.company_branches), null,
                R.drawable.vector_alt, getString(R.string.company_branch_hint));
        layout.setOnClickListener((View view) -> {
            Intent intent = new Intent(PreferenceCompanyManagementActivity.this, PlainListActivity.class);
            intent.putExtra("kind", PlainListActivity.KIND_COMPANY_BRANCHES);
            startActivity(intent);
        });
        return layout;
    }

    private View defineSalary() {
        // Stored under the employee_salary key with false as the default. False is returned only
        // when enabling is attempted and the premium feature check fails; every other change
        // returns true.
        return addCheckBoxPreference(this, inflater, getString(R.string.use_salary),
                "employee_salary", false,
                R.drawable.salary, getString(R.string.salary_help_text), (CompoundButton buttonView, Boolean isChecked) -> {
                    if (isChecked && !PaymentLogic.canUsePremiumFeature(this)) {
                        return false;
                    }
                    return true;
                }
        );
    }

    private View defineSorting() {
        // Needs more than one account in total; with one or none the row is null.
        if (ChildAccountEntity.getTotalCount() > 1) {
            ViewGroup layout = addButtonPreference(inflater, getString(R.string.sorting), null,
                    R.drawable.sort);
            layout.setOnClickListener((View view) -> {
                Intent intent = new Intent(PreferenceCompanyManagementActivity.this, PlainListActivity.class);
                intent.putExtra("kind", PlainListActivity.KIND_EMP_POSITIONS);
                startActivity(intent);
            });
            return layout;
        }
        return null;
    }

    private View defineResources() {
        ViewGroup layout = addButtonPreference(inflater, getString(R.string.subjects), null,
                R.drawable.office, getString(R.string.add_resources_hint));
        layout.setOnClickListener((View view) -> {
            Intent intent = new Intent(PreferenceCompanyManagementActivity.this, PlainListActivity.class);
            intent.putExtra("kind", PlainListActivity.KIND_EMP_RESOURCES);
            startActivity(intent);
        });
        return layout;
    }

    private View defineEmployees() {
        ViewGroup layout = addButtonPreference(inflater, getString(R.string.employees), null,
                R.drawable.employee2, getString(R.string.add_employees_hint));
        layout.setOnClickListener((View view) -> {
            Intent intent = new Intent(PreferenceCompanyManagementActivity.this, PlainListActivity.class);
            intent.putExtra("kind", PlainListActivity.KIND_EMPLOYEES);
            startActivity(intent);
        });
        return layout;
    }
}
