/*
 * Manages the phone-number editors on a client edit page owned by ClientEditCommonPageFragment.
 * With at most one number it shows the fragment's single onePhoneEditText; with more, it shows one
 * inflated row per number inside phoneDetailsContainer. Numbers move as one semicolon-separated
 * string: setupPanel and buildPhonesPanel split it into views, and getPhones joins the edited
 * fields back. Clicks from the fragment's buttons and from every row go through onClick, which
 * adds, removes or reorders numbers, starts a search or places a call. The helper reads the
 * fragment's view fields directly, so dispose, which nulls parent and inflater, has to be the last
 * call on it.
 */
package guru.gnom_dev.ui.activities.clients;

import android.content.Intent;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.ui.activities.settings.PlainListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the one click listener for every button it wires, both the fragment's and each row's;
 * onClick tells them apart by view id.
 */
public class ClientPhonesHelper implements View.OnClickListener {

    private ClientEditCommonPageFragment parent;
    private ClientSynchEntity currentClient;
    private LayoutInflater inflater;
    /**
     * Request code used by both searchForClient and onSearchCommand when starting
     * ClientSearchActivity for a result.
     */
    public static final int FIND_PHONE = 13;
    /**
     * Last value applied by the non-forced path of setupPanel, so a repeated call with the same
     * string skips the rebuild.
     */
    private String currentValue;
    /**
     * Kept so the previous watcher can be removed before fillPhoneManagePanel adds a new one, and
     * again in dispose; without this, every rebuild would stack one more watcher on the same
     * field.
     */
    private TextWatcher onePhoneWatcher;

    public ClientPhonesHelper(ClientEditCommonPageFragment parent, ClientSynchEntity currentClient, LayoutInflater inflater) {
        this.parent = parent;
        this.currentClient = currentClient;
        this.inflater = inflater;
    }

    /**
     * With force set, rows are appended for each number without clearing existing rows or updating
     * currentValue. Otherwise the whole panel is rebuilt, but only when value differs from the
     * last one applied.
     */
    public void setupPanel(String value, Boolean force) {
        if (value == null) {
            value = "";
        }
        if (force) {
            String[] aPhones = value.split(";");
            // An empty string splits into a single empty element, so a client with no numbers gets
            // one row holding the configured phone prefix.
            if (aPhones.length == 0 || (aPhones.length == 1 && "".equals(aPhones[0]))) {
                aPhones = new String[1];
                aPhones[0] = SettingsServices.getPhonePrefix(parent.getActivity());
            }
            boolean first = true;
            for (int i = 0; i < aPhones.length; i++) {
                // No more than 20 rows are created; numbers after the twentieth are not shown.
                if (i >= 20) {
                    break;
                }
                // An empty entry is kept only if no row has been added yet. For example, ";123"
                // gives an empty row followed by 123, while "123;;456" gives just two rows.
                if (TextUtils.isEmpty(aPhones[i]) && !first){
                    continue;
                }
                addPhonePanel(aPhones[i], true, false);
                first = false;
            }
        } else {
            if (TextUtils.equals(currentValue, value)) {
                return;
            }
            currentValue = value;
            buildPhonesPanel(value);
        }
    }

    /**
     * The buildPhonesPanel(null) call reinstalls a watcher and click listeners on the
     * single-number views through fillPhoneManagePanel, so the removals below must run after it.
     */
    void dispose() {
        GUIUtils.hideKeyboard(parent.getContext());
        buildPhonesPanel(null);
        if (onePhoneWatcher != null) {
            parent.onePhoneEditText.removeTextChangedListener(onePhoneWatcher);
            onePhoneWatcher = null;
        }
        if (parent.onePhoneCallButton != null)
            parent.onePhoneCallButton.setOnClickListener(null);
        if (parent.searchFirstPhoneButton != null) {
            parent.searchFirstPhoneButton.setOnClickListener(null);
        }
        parent = null;
        inflater = null;
    }

    /**
     * First strips click listeners across the container tree and removes all rows. A null value
     * adds nothing and passes a count of zero on, which hides the list and unhooks the add and
     * reorder buttons.
     */
    private void buildPhonesPanel(String value) {
        if (parent.phonesListContainer != null) {
            traverseTree(parent.phonesListContainer);
            LinearLayout phoneDetailsContainer = (LinearLayout) parent.phonesListContainer.findViewById(R.id.phoneDetailsContainer);
            if (phoneDetailsContainer == null) return;
            phoneDetailsContainer.removeAllViews();
            String[] aPhones = null;
            boolean isNullPhone = false;
            if (value != null) {
                phoneDetailsContainer.setVisibility(View.VISIBLE);
                aPhones = value.split(";");
                if (aPhones.length == 0 || (aPhones.length == 1 && "".equals(aPhones[0]))) {
                    isNullPhone = true;
                    aPhones = new String[1];
                    aPhones[0] = SettingsServices.getPhonePrefix(parent.getActivity());
                }
                // A single number gets no row. The fragment's onePhoneEditText shows it instead,
                // filled in fillPhoneManagePanel.
                if (aPhones.length > 1) {
                    boolean first = true;
                    for (int i = 0; i < aPhones.length; i++) {
                        if (i >= 20) {
                            break;
                        }
                        if (TextUtils.isEmpty(aPhones[i]) && !first){
                            continue;
                        }
                        addPhonePanel(aPhones[i], true, false);
                        first = false;
                    }
                }
            }
            fillPhoneManagePanel(aPhones, phoneDetailsContainer, isNullPhone);
        }
    }

    /**
     * Picks the mode from the count. Zero hides the list. One shows onePhoneEditText, filled with
     * the masked number unless it is only the prefix placeholder. More than one clears that field
     * and shows the rows, the reorder button and the info text. For example, "111;222" gives a
     * count of 2, so changePosButton is visible and onePhoneEditText is hidden and emptied.
     */
    private void fillPhoneManagePanel(String[] aPhones, LinearLayout phoneDetailsContainer, boolean nullPhone) {
        int phonesCount = aPhones != null ? aPhones.length : 0;
        if (phonesCount > 1) {
            parent.onePhoneEditText.setText("");
        }
        parent.changePosButton.setVisibility(phonesCount > 1 ? View.VISIBLE : View.GONE);
        parent.changePosButton.setOnClickListener(phonesCount == 0 ? null : this);
        parent.addPhoneButton.setOnClickListener(phonesCount == 0 ? null : this);

        phoneDetailsContainer.setVisibility(phonesCount > 1 ? View.VISIBLE : View.GONE);
        parent.searchFirstPhoneButton.setVisibility(nullPhone ? View.VISIBLE : View.GONE);
        parent.searchFirstPhoneButton.setOnClickListener(this);

        parent.phoneInfoTextView.setVisibility(phonesCount > 1 ? View.VISIBLE : View.GONE);
        parent.onePhoneCallButton.setVisibility(phonesCount == 1 && !nullPhone ? View.VISIBLE : View.GONE);
        parent.onePhoneCallButton.setOnClickListener(this);

        parent.onePhoneEditText.setVisibility(phonesCount == 1 || nullPhone ? View.VISIBLE : View.GONE);
        if (phonesCount == 1 && !nullPhone) {
            parent.onePhoneEditText.setText(GUIUtils.maskPhone(aPhones[0]));
        }
        if (onePhoneWatcher != null) {
            parent.onePhoneEditText.removeTextChangedListener(onePhoneWatcher);
        }
        onePhoneWatcher = new TextWatcher() {
            // Read once when the watcher is created, so a prefix setting changed later is not seen
            // until the panel is rebuilt.
            final String prefix = SettingsServices.getPhonePrefix(parent.getActivity());
            String initialText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The text from before the edit, used below to measure how much was inserted.
                initialText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String phoneNumber = s.toString();
                // a full number pasted after the prefix: drop the duplicated prefix
                if (!TextUtils.isEmpty(prefix) && phoneNumber.startsWith(prefix)
                        && phoneNumber.startsWith(prefix, prefix.length())
                        && !initialText.isEmpty()
                        && initialText.length() < phoneNumber.length()
                        && phoneNumber.substring(initialText.length()).length() > 5) {
                    // For example, with prefix "+7", going from "+7" to "+7+79001234567": the text
                    // starts with the prefix twice and 12 characters were inserted (more than 5),
                    // so the leading "+7" is deleted from both the string and the field.
                    phoneNumber = phoneNumber.substring(prefix.length());
                    s.delete(0, prefix.length());
                }
                // A "+" typed after at least two digits, as in "9001+", opens a new focused row
                // and removes the "+". This happens only while no row editor is still empty or
                // holds just the prefix.
                if (phoneNumber.matches("[\\d\\s+]*\\d{2,}\\+") && !isNullPhonePanel()) { // номер лежит в ячейке и был вставлен добавочный номер
                    onAddPhoneCommand();
                    if (phoneNumber.endsWith("+"))
                        s.delete(s.length() - 1, s.length());
                }
                // The search button replaces the call button while the field is empty, just the
                // prefix, or shorter than two characters.
                if (TextUtils.isEmpty(phoneNumber) || TextUtils.equals(phoneNumber, prefix)
                        || s.length() < 2) {
                    parent.searchFirstPhoneButton.setVisibility(View.VISIBLE);
                    parent.onePhoneCallButton.setVisibility(View.GONE);
                } else {
                    parent.searchFirstPhoneButton.setVisibility(View.GONE);
                    parent.onePhoneCallButton.setVisibility(View.VISIBLE);
                }
            }
        };
        parent.onePhoneEditText.addTextChangedListener(onePhoneWatcher);
        // When the empty field gains focus it is seeded with the prefix, and the cursor is placed
        // after it; any exception here is swallowed.
        parent.onePhoneEditText.setOnFocusChangeListener((view, b) -> {
            try {
                if (b && TextUtils.isEmpty(((EditText) view).getText().toString())) {
                    String prefix = SettingsServices.getPhonePrefix(parent.getActivity());
                    ((EditText) view).setText(prefix);
                    ((EditText) view).setSelection(prefix.length());
                }
            } catch (Exception ignored) {
            }
        });
    }

    public void onAddParticipantLastCallClick() {
        TrackUtils.onAction(this, "AddUserFromCalls");
        searchForClient();
    }

    /**
     * The result returns to the fragment under FIND_PHONE. Unlike onSearchCommand, this also
     * passes the default searchStart category.
     */
    void searchForClient() {
        Intent intent = new Intent(parent.getActivity(), ClientSearchActivity.class);
        intent.putExtra("request", ClientSearchActivity.REQUEST_SEARCH);
        intent.putExtra("searchStart", ClientSearchActivity.CATEGORY_DEFAULT);
        parent.startActivityForResult(intent, FIND_PHONE);
    }

    /**
     * Appends one inflated item_phone_client row and makes the container visible, even when it
     * holds a single row. The row's itemValueTag holds the number, or "" when next is false or
     * phone is empty; putPhoneToEmptyField treats rows tagged "" as free slots. onAddPhoneCommand
     * passes the prefix with next set to false, so that row is tagged free but still displays the
     * prefix.
     */
    private void addPhonePanel(String phone, boolean next, boolean requestFocus) {
        String prefix = SettingsServices.getPhonePrefix(parent.getActivity());
        ConstraintLayout phonePanel = (ConstraintLayout) inflater.inflate(R.layout.item_phone_client, null);
        boolean isPhoneEmpty = !next || TextUtils.isEmpty(phone);
        LinearLayout phoneDetailsContainer = parent.phonesListContainer.findViewById(R.id.phoneDetailsContainer);
        phonePanel.setTag(R.string.itemValueTag, isPhoneEmpty ? "" : phone);
        phoneDetailsContainer.addView(phonePanel);
        phoneDetailsContainer.setVisibility(View.VISIBLE);

        ViewHolder holder = new ViewHolder(phonePanel);
        // A row showing only the prefix counts as empty when choosing between the call button and
        // the search buttons.
        holder.fill(phone, TextUtils.isEmpty(phone) || TextUtils.equals(phone, prefix), requestFocus);
    }

    /**
     * Clears click and long-click listeners only on ViewGroup nodes, recursing through their
     * children; non-group views are visited but left unchanged.
     */
    private void traverseTree(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            viewGroup.setOnLongClickListener(null);
            viewGroup.setOnClickListener(null);
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                traverseTree(viewGroup.getChildAt(i));
            }
        }
    }

    /**
     * Normalises each editor the same way: trims it, turns commas into separators, and drops
     * whitespace, parentheses and hyphens. Fields left empty or equal to the prefix are skipped.
     * For example, "+7 (900) 123-45-67, 8001" becomes "+79001234567;8001".
     */
    public String getPhones() {
        String prefix = SettingsServices.getPhonePrefix(parent.getActivity());
        StringBuilder phones = new StringBuilder();
        List<View> editors = getPhoneEditors();
        for (View view : editors) {
            String phone = ((EditText) view).getText().toString().trim().replaceAll(",", ";").replaceAll("[\\s()-]", "");
            if (TextUtils.isEmpty(phone) || TextUtils.equals(phone, prefix))
                continue;
            phones.append(phone);
            phones.append(";");
        }
        if (phones.length() > 0) {
            // Cuts the separator left after the last number; with nothing collected, the result is
            // "".
            phones.setLength(phones.length() - 1);
        }
        return phones.toString();
    }

    /**
     * The single field comes first when the container holds it, followed by every row editor that
     * GUIUtils finds.
     */
    public List<View> getPhoneEditors() {
        List<View> l = new ArrayList<>();
        View onePhoneEditText = parent.phonesListContainer.findViewById(R.id.onePhoneEditText);
        if (onePhoneEditText != null)
            l.add(onePhoneEditText);
        l.addAll(GUIUtils.getViewsById(parent.phonesListContainer, R.id.phoneEditText));
        return l;
    }

    /**
     * True when any row editor is empty or only the prefix, after the same normalisation as
     * getPhones; the single field is not checked. The "+" shortcut uses it to avoid adding another
     * blank row.
     */
    public boolean isNullPhonePanel() {
        String prefix = SettingsServices.getPhonePrefix(parent.getActivity());
        List<View> editors = new ArrayList<>();
        editors.addAll(GUIUtils.getViewsById(parent.phonesListContainer, R.id.phoneEditText));
        for (View view : editors) {
            String phone = ((EditText) view).getText().toString().trim().replaceAll(",", ";").replaceAll("[\\s()-]", "");
            if (TextUtils.isEmpty(phone) || TextUtils.equals(phone, prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each element must be a ClientSynchEntity. Every phone goes into the first free spot: the
     * single field if it is empty or only the prefix; otherwise, only when onePhoneEditText is
     * null, the first row tagged with an empty value. If neither applies, a new row is appended,
     * so once the single field is filled the remaining phones get new rows.
     */
    public void putPhoneToEmptyField(Parcelable[] phonesEntities) {
        nextPhone:
        for (int i = 0; i < phonesEntities.length; i++) {
            String phone = ((ClientSynchEntity) phonesEntities[i]).phone;
            if (parent.onePhoneEditText != null) {
                // Whitespace is removed before the comparison, so spacing in the field does not
                // stop a bare prefix from counting as empty.
                String  value = parent.onePhoneEditText.getText().toString().replaceAll("\\s+", "");
                if (TextUtils.equals(value, SettingsServices.getPhonePrefix(parent.getActivity())) || TextUtils.isEmpty(value)) {
                    parent.onePhoneEditText.setText(GUIUtils.maskPhone(phone));
                    GUIUtils.adjustTextSizePhone(parent.onePhoneEditText);
                    continue;
                }
            } else if (parent.phonesListContainer != null) {
                LinearLayout phoneDetailsContainer = parent.phonesListContainer
                        .findViewById(R.id.phoneDetailsContainer);
                if (phoneDetailsContainer != null) {
                    int childCount = phoneDetailsContainer.getChildCount();
                    for (int j = 0; j < childCount; j++) {
                        ViewGroup viewGroup = (ViewGroup) phoneDetailsContainer.getChildAt(j);
                        if (TextUtils.isEmpty((String) viewGroup.getTag(R.string.itemValueTag))) {
                            // The row is tagged with the phone, so the next phone in the array
                            // does not reuse the same row.
                            viewGroup.setTag(R.string.itemValueTag, phone);
                            ViewHolder holder = new ViewHolder(viewGroup);
                            holder.fill(phone, TextUtils.isEmpty(phone), false);
                            continue nextPhone;
                        }
                    }
                }
            }
            addPhonePanel(phone, true, false);
        }
    }

    @Override
    public void onClick(View view) {
        // Ids not listed below do nothing. An exception thrown by any handler is saved through
        // ErrorServices instead of propagating to the view.
        try {
            switch (view.getId()) {
                // The row's last-call button and the fragment's first-phone search button both
                // start the same client search.
                case R.id.addLastCall:
                case R.id.searchFirstPhoneButton:
                    onAddParticipantLastCallClick();
                    return;
                case R.id.addPhoneButton:
                    onAddPhoneCommand();
                    return;
                case R.id.changePosButton:
                    onChangePhonePos();
                    return;
                case R.id.removeButton:
                    onRemovePhone(view);
                    return;
                case R.id.phoneButton:
                    onMakeCall(view);
                    return;
                case R.id.searchButton:
                    onSearchCommand();
                    return;
                case R.id.onePhoneCallButton:
                    // The single field has no surrounding row, so its text is passed straight to
                    // the dialler path.
                    onMakeCall(parent.onePhoneEditText.getText().toString());
                    return;
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    private void onAddPhoneCommand() {
        String prefix = SettingsServices.getPhonePrefix(parent.getActivity());
        // With next set to false, the row is tagged as free, and requestFocus opens the keyboard
        // on it.
        addPhonePanel(prefix, false, true);
    }

    private void onSearchCommand() {
        Intent intent = new Intent(parent.getContext(), ClientSearchActivity.class);
        intent.putExtra("request", ClientSearchActivity.REQUEST_SEARCH);
        parent.startActivityForResult(intent, FIND_PHONE);
    }

    private void onMakeCall(View view) {
        View mainView = GUIUtils.getParentById(view, R.id.phonePanel);
        String text = ((EditText) mainView.findViewById(R.id.phoneEditText)).getText().toString();
        onMakeCall(text);
    }

    /**
     * Empty text does nothing. Otherwise the form is saved into the entity first, and the call is
     * placed only if the fragment's validation passes.
     */
    private void onMakeCall(String text) {
        if (!TextUtils.isEmpty(text)) {
            parent.formToEntity();
            if (!parent.validateData()) return;
            PhoneUtils.makeCall(parent.getActivity(), PhoneUtils.correctPhoneNumber(text));
        }

    }

    /**
     * The editor is cleared before formToEntity, so the saved data no longer holds the number and
     * getPhones skips the field. The row is then hidden rather than removed from the container.
     */
    private void onRemovePhone(View view) {
        View mainView = GUIUtils.getParentById(view, R.id.phonePanel);
        EditText mainViewById = (EditText) mainView.findViewById(R.id.phoneEditText);
        mainViewById.setText("");
        parent.formToEntity();
        parent.entityToForm();
        mainView.setVisibility(View.GONE);
    }

    private void onChangePhonePos() {
        // Saves current edits first so the reorder list gets them.
        parent.formToEntity();
        Intent intent = new Intent(parent.getActivity(), PlainListActivity.class);
        intent.putExtra("kind", PlainListActivity.KIND_PHONES_LIST);
        intent.putExtra("source", currentClient.getAllPhones());
        // The reordered list returns to the fragment under CHANGE_PHONE_POSITIONS.
        parent.startActivityForResult(intent, ClientEditCommonPageFragment.CHANGE_PHONE_POSITIONS);
    }

    /**
     * Each editor is normalised as in getPhones and split on ";". Any non-empty part shorter than
     * 6 characters fails, so "12345;+79001234567" is rejected because of "12345". A field that
     * equals the prefix is skipped as a whole.
     */
    public boolean validate() {
        String prefix = SettingsServices.getPhonePrefix(parent.getActivity());
        List<View> editors = getPhoneEditors();
        for (View view : editors) {
            String value = ((EditText) view).getText().toString().trim().replaceAll(",", ";").replaceAll("[\\s()-]", "");
            String aPhones[] = value.split(";");
            for (String aPhone : aPhones) {
                if (TextUtils.isEmpty(aPhone) || TextUtils.equals(value, prefix))
                    continue;
                if (aPhone.length() < 6) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Binds one row's views and gives its editor a watcher with the same prefix de-duplication and
     * "+" shortcut as the single field. This watcher toggles the row's own last-call and call
     * buttons instead of the fragment's.
     */
    private class ViewHolder {
        public final EditText phoneEditText;
        final View removeButton;
        final View phoneButton;
        final View addFromLastCall;
        final View searchButton;

        /**
         * Read when the holder is built; initialText is shared with the watcher below.
         */
        String prefix = SettingsServices.getPhonePrefix(parent.getActivity());
        String initialText = "";

        public ViewHolder(View mainView) {
            phoneEditText = (EditText) mainView.findViewById(R.id.phoneEditText);
            removeButton = mainView.findViewById(R.id.removeButton);
            phoneButton = mainView.findViewById(R.id.phoneButton);
            addFromLastCall = mainView.findViewById(R.id.addLastCall);
            searchButton = mainView.findViewById(R.id.searchButton);
            phoneEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    initialText = s.toString();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String phoneNumber = s.toString();
                    // a full number pasted after the prefix: drop the duplicated prefix
                    if (!TextUtils.isEmpty(prefix) && phoneNumber.startsWith(prefix)
                            && phoneNumber.startsWith(prefix, prefix.length())
                            && !initialText.isEmpty()
                            && initialText.length() < phoneNumber.length()
                            && phoneNumber.substring(initialText.length()).length() > 5) {
                        phoneNumber = phoneNumber.substring(prefix.length());
                        s.delete(0, prefix.length());
                    }
                    if (phoneNumber.matches("[\\d\\s+]*\\d{2,}\\+") && !isNullPhonePanel()) { // номер лежит в ячейке и был вставлен добавочный номер
                        onAddPhoneCommand();
                        if (phoneNumber.endsWith("+"))
                            s.delete(s.length() - 1, s.length());
                    }
                    if (TextUtils.isEmpty(phoneNumber) || TextUtils.equals(phoneNumber, prefix)
                            || s.length() < 2) {
                        addFromLastCall.setVisibility(View.VISIBLE);
                        phoneButton.setVisibility(View.GONE);
                    } else {
                        addFromLastCall.setVisibility(View.GONE);
                        phoneButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        /**
         * setText runs the editor's watcher, which also toggles phoneButton and addFromLastCall,
         * so the visibility lines after it decide the final state from phoneEmpty.
         */
        public void fill(String phone, boolean phoneEmpty, boolean requestFocus) {
            removeButton.setOnClickListener(ClientPhonesHelper.this);
            phoneButton.setOnClickListener(ClientPhonesHelper.this);
            addFromLastCall.setOnClickListener(ClientPhonesHelper.this);
            searchButton.setOnClickListener(ClientPhonesHelper.this);
            phoneEditText.setText(GUIUtils.maskPhone(phone));
            GUIUtils.adjustTextSizePhone(phoneEditText);
            phoneButton.setVisibility(phoneEmpty ? View.GONE : View.VISIBLE);
            addFromLastCall.setVisibility(phoneEmpty ? View.VISIBLE : View.GONE);
            searchButton.setVisibility(phoneEmpty ? View.VISIBLE : View.GONE);
            if (requestFocus)
                GUIUtils.showKeyboard(phoneEditText, false);
        }
    }
}
