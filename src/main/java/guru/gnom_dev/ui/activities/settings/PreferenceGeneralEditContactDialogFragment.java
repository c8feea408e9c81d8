/*
 * A dialog lets the user edit a name, address and phone number, filled in from the fragment's
 * arguments. newInstance stores the three values under the keys "title", "address" and "phone".
 * onCreateDialog inflates a panel and fills its text fields from those arguments. On OK, the
 * edited values are read back from the panel and passed to the hosting PreferenceGeneralActivity.
 * onDismiss hides the keyboard and drops the panel.
 */
package guru.gnom_dev.ui.activities.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import guru.gnom_dev.R;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.PhoneUtils;

public class PreferenceGeneralEditContactDialogFragment extends DialogFragment {
    private ViewGroup customPanel;

    /**
     * Values go into the argument bundle rather than fields because the framework restores
     * arguments when it re-creates the fragment.
     */
    public static PreferenceGeneralEditContactDialogFragment newInstance(String title, String address, String phoneNumber) {
        PreferenceGeneralEditContactDialogFragment f = new PreferenceGeneralEditContactDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("address", address);
        args.putString("phone", phoneNumber);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ViewGroup customPanel = getCustomPanel();

        return new AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.data_change_title))
                .setView(customPanel)
                .setNegativeButton(getString(R.string.cancel), (dialog, whichButton) -> dialog.dismiss())
                .setPositiveButton(getString(R.string.ok), (dialog, whichButton) -> {
                    // The host activity must be a PreferenceGeneralActivity, or this cast throws
                    // ClassCastException.
                    PreferenceGeneralActivity activity = (PreferenceGeneralActivity)getActivity();
                    // The getters read customPanel, which is still set here because onDismiss
                    // clears it only after dialog.dismiss runs.
                    activity.onContactDataChanged(getName(), getAddress(), getPhone());
                    dialog.dismiss();
                }).create();

    }



    private ViewGroup getCustomPanel(){
        // Inflated with no parent because AlertDialog.setView supplies the container; the panel is
        // also stored for the getters and onDismiss.
        customPanel = (ViewGroup) getLayoutInflater().inflate(R.layout.pref_general_edit_contact_fragment, null);
        TextView titleEditText = customPanel.findViewById(R.id.titleEditText);
        titleEditText.setText(getArguments().getString("title"));
        TextView addressEditText = customPanel.findViewById(R.id.addressEditText);
        addressEditText.setText(getArguments().getString("address"));

        TextView phoneEditText = customPanel.findViewById(R.id.phoneEditText);
        phoneEditText.setText(getArguments().getString("phone"));

        return customPanel;
    }


    private String getPhone(){
        TextView phoneEditText = customPanel.findViewById(R.id.phoneEditText);
       // Only the phone is normalized with PhoneUtils.correctPhoneNumber; the name and address are
       // returned exactly as typed.
       return PhoneUtils.correctPhoneNumber(phoneEditText.getText().toString());}
    private String getAddress(){
        TextView addressEditText = customPanel.findViewById(R.id.addressEditText);
        return addressEditText.getText().toString();}
    private String getName(){
        TextView titleEditText = customPanel.findViewById(R.id.titleEditText);
        return titleEditText.getText().toString();}

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The keyboard is hidden while the panel still exists, because it needs a view from the
        // window; the panel is released afterwards.
        GUIUtils.hideKeyboard(customPanel);
        customPanel = null;
    }
}
