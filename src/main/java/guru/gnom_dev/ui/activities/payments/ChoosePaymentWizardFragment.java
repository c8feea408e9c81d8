/*
 * Builds a checklist of tariff options, splits it over three containers, and turns the checked
 * options into the lowest tariff level that covers them. fillChooseTarifWizard inflates one row
 * per entry of the choose_tarif_options string array, seeds each row's checked state from current
 * settings, and stores the option number, required tariff and state as view tags. onClick flips a
 * row's state in its tag and icon. updateCurrentTarifSelection then rereads every row's tags,
 * takes the highest required tariff among checked rows, and passes it to the host
 * ChoosePaymentPlanActivity and into the background colour. The row tags are the only state kept,
 * and nothing is written back to settings.
 */
package guru.gnom_dev.ui.activities.payments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import butterknife.BindView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.fragments.GnomFragment;

import java.util.List;

public class ChoosePaymentWizardFragment extends GnomFragment implements View.OnClickListener {

    /**
     * Option numbers are also indexes into the choose_tarif_options array and row positions.
     * Number 7 has no constant, so its row falls to the default branch of both switches: it starts
     * unchecked and needs tariff -1.
     */
    public static final int TARIF_OPTION_APPOINTMENTS = 0;
    public static final int TARIF_OPTION_SMS_STANDARD = 1;
    public static final int TARIF_OPTION_SMS_TURNABLE = 2;
    public static final int TARIF_OPTION_ACCOUNTING = 3;
    public static final int TARIF_OPTION_WORK_SCHEDULE = 4;
    public static final int TARIF_OPTION_WORK_ONLINE_BOOKING = 5;
    public static final int TARIF_OPTION_WORK_FEW_CLIENTS = 6;
    public static final int TARIF_OPTION_WORK_SIMULTANEOUS_MEETINGS = 8;
    public static final int TARIF_OPTION_WORK_ACCOUNT_FOR_PERSONS = 9;

    /**
     * Root of all rows. updateCurrentTarifSelection searches it for tagged rows and recolours it.
     */
    @BindView(R.id.wizardParent)
    LinearLayout wizardParent;
    /**
     * The three containers receive rows by number: 0–1, 2–7, and 8 up to the end of the array.
     */
    @BindView(R.id.calendarOptionsContainer)
    LinearLayout calendarOptionsContainer;
    @BindView(R.id.assistOptionsContainer)
    LinearLayout assistOptionsContainer;
    @BindView(R.id.expertOptionsContainer)
    LinearLayout expertOptionsContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_choose_tarif_wizard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fillChooseTarifWizard();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void fillChooseTarifWizard() {
        // Clearing first keeps a rebuild from stacking a second set of rows onto the containers.
        calendarOptionsContainer.removeAllViews();
        assistOptionsContainer.removeAllViews();
        expertOptionsContainer.removeAllViews();
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The array must hold at least eight entries, because the first two loops index it up to 7
        // without checking its length.
        String[] strings = getResources().getStringArray(R.array.choose_tarif_options);

        // One counter runs across all three loops, so each loop starts where the previous one
        // stopped. For example, ten entries give rows 0–1, 2–7 and 8–9.
        int optionNumber = 0;
        while (optionNumber < 2) {
            calendarOptionsContainer.addView(getWizardOption(layoutInflater, optionNumber, strings[optionNumber], getTarifOptionChecked(optionNumber)));
            optionNumber++;
        }
        while (optionNumber < 8) {
            assistOptionsContainer.addView(getWizardOption(layoutInflater, optionNumber, strings[optionNumber], getTarifOptionChecked(optionNumber)));
            optionNumber++;
        }
        while (optionNumber < strings.length) {
            expertOptionsContainer.addView(getWizardOption(layoutInflater, optionNumber, strings[optionNumber], getTarifOptionChecked(optionNumber)));
            optionNumber++;
        }

        // Sets the initial tariff from the seeded states before the user touches anything.
        updateCurrentTarifSelection();
    }

    /**
     * Inflates one row and keeps its identity and state in tags, so onClick and
     * updateCurrentTarifSelection can work from the view alone. The plain tag marks the view as an
     * option row, and the keyed tags hold the required tariff, the option number and the checked
     * state. The icon is tinted with btn_green_txt only here.
     */
    private View getWizardOption(LayoutInflater layoutInflater, int optionNumber, String text, boolean selected) {
        // Inflated with no parent, so the item layout's own layout params are dropped and the
        // container's defaults apply when the row is added.
        LinearLayout root = (LinearLayout) layoutInflater.inflate(R.layout.item_choose_tarif_option, null);
        root.setTag("TARIF_OPTION");
        root.setTag(R.string.action, getRequiredTarifForOption(optionNumber));// we use keys R.string.action (to check required tarif)
        root.setTag(R.string.action_done, optionNumber);// R.string.action_done (to keep optionID)
        root.setTag(R.string.itemValueTag, selected);// R.string.itemValueTag (to keep state)


        ((TextView) root.findViewById(R.id.titleTextView)).setText(text);
        ImageView imageView = root.findViewById(R.id.valueImageView);
        imageView.setImageResource(selected ? R.drawable.vector_checkbox_active : R.drawable.vector_checkbox);
        DrawableCompat.setTint(imageView.getDrawable(), ContextCompat.getColor(getContext(), R.color.btn_green_txt));

        root.setOnClickListener(this);
        return root;
    }

    @Override
    public void onClick(View v) {
        // Only option rows carry the action tag. Other views skip straight to the recalculation.
        if (v.getTag(R.string.action) != null) {
            Integer optionNumber = (Integer) v.getTag(R.string.action_done);
            if (optionNumber == 0) { // Appointments option cannot be changed
                return;
            }
            boolean prevState = (boolean) v.getTag(R.string.itemValueTag);
            boolean newState = !prevState;
            if (newState && optionNumber == TARIF_OPTION_SMS_STANDARD) {
                showUserMessageAboutStandardSMS();
            }

            // updateCurrentTarifSelection reads the tag, not the icon, so the tag must change for
            // the toggle to count.
            v.setTag(R.string.itemValueTag, newState);

            ((ImageView) v.findViewById(R.id.valueImageView)).setImageResource(newState ? R.drawable.vector_checkbox_active : R.drawable.vector_checkbox);

        }
        updateCurrentTarifSelection();
    }

    /**
     * Takes the maximum required tariff over checked rows, starting from 0. For example, options 0
     * (tariff 0), 3 (1) and 8 (2) checked give 2, and unchecking option 8 drops the result back to
     * 1. The host must be a ChoosePaymentPlanActivity, or the cast throws.
     */
    private void updateCurrentTarifSelection() {
        int currentTarif = 0;
        List<View> views = GUIUtils.getViewsByTag(wizardParent, "TARIF_OPTION");
        for (View v : views) {
            Boolean newState = (Boolean) v.getTag(R.string.itemValueTag);
            // Null-checked because a view found by the plain tag might not carry the state tag.
            if (newState != null && newState) {
                currentTarif = Math.max(currentTarif, (Integer) v.getTag(R.string.action));
            }
        }
        ((ChoosePaymentPlanActivity) getActivity()).setSelectedTarif(currentTarif);
        wizardParent.setBackgroundColor(ContextCompat.getColor(getContext(), ChoosePaymentPlanActivity.getPaymentPlanColorId(currentTarif)));

    }

    private void showUserMessageAboutStandardSMS() {
    }

    /**
     * Initial checked state per option, read from settings. Options not listed, such as 1, 7, 8
     * and 9, start unchecked.
     */
    private boolean getTarifOptionChecked(int optionNumber) {

        switch (optionNumber) {
            case TARIF_OPTION_APPOINTMENTS:
                return true;
            case TARIF_OPTION_SMS_TURNABLE:
                // Checked when any default notification has type 2.
                for (NotificationEntity n : NotificationEntity.getDefaultsList(0)) {
                    if (n.type == 2) {
                        return true;
                    }
                }
                return false;
            case TARIF_OPTION_ACCOUNTING:
                // The option is on if any of the three preferences is true. Each lookup passes
                // true as its default.
                return SettingsServices.getBool("prefs_serv_type", true) ||
                        SettingsServices.getBool("prefs_use_materials", true) ||
                        SettingsServices.getBool("prefs_use_sells", true);

            case TARIF_OPTION_WORK_SCHEDULE:
                return true;
            case TARIF_OPTION_WORK_ONLINE_BOOKING:
                // Checked only when the myPageURL setting is present and non-empty.
                return !TextUtils.isEmpty(SettingsServices.get("myPageURL", null));
            case TARIF_OPTION_WORK_FEW_CLIENTS:
                return true;
        }
        return false;
    }

    /**
     * Maps an option to the tariff level it needs: 0, 1 or 2. Any other number gives -1, which can
     * never raise the maximum that updateCurrentTarifSelection computes from 0.
     */
    private int getRequiredTarifForOption(int optionNumber) {
        switch (optionNumber) {

            case TARIF_OPTION_APPOINTMENTS:
            case TARIF_OPTION_SMS_STANDARD:
                return 0;
            case TARIF_OPTION_SMS_TURNABLE:
            case TARIF_OPTION_ACCOUNTING:
            case TARIF_OPTION_WORK_SCHEDULE:
            case TARIF_OPTION_WORK_ONLINE_BOOKING:
            case TARIF_OPTION_WORK_FEW_CLIENTS:
                return 1;
            case TARIF_OPTION_WORK_SIMULTANEOUS_MEETINGS:
            case TARIF_OPTION_WORK_ACCOUNT_FOR_PERSONS:
                return 2;
        }
        return -1;
    }

}
