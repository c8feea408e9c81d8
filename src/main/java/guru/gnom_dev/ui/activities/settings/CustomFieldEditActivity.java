/*
 * Edits or displays one custom field entity. The entity and a list of existing titles come from
 * the launching intent; on save, the entity goes back in that intent's "result" extra.
 * entityToForm copies the entity into the widgets and formToEntity copies them back, and the two
 * are run as a pair around every sub-dialog or child activity so that typed edits survive. A type
 * spinner, whose adapter hides its last entry as a hint, decides which sections are visible (list
 * values, multiselect switch, message suffix). The chosen icon lives in imagePreview's tag until
 * formToEntity stores it as imageName.
 */
package guru.gnom_dev.ui.activities.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.Optional;

import guru.gnom_dev.R;
import guru.gnom_dev.db.CustomFieldValuesDA;
import guru.gnom_dev.entities_pack.CustomFieldEntity;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.activities.base.EntityEditActivity;
import guru.gnom_dev.ui.activities.clients.ClientEditCommonPageFragment;
import guru.gnom_dev.ui.activities.dialogs.ChooseImageDialog;
import guru.gnom_dev.ui.activities.dialogs.SelectSmsTemplateDialog;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class CustomFieldEditActivity extends EntityEditActivity<CustomFieldEntity> implements TextWatcher

{

	/**
	 * Request code for the values-list child activity; onActivityResult matches on it.
	 */
	private final int LIST_VALUES_EDIT = 1;

	@Nullable
	@BindView(R.id.imagePreview)
	ImageView imagePreview;

	@BindView(R.id.commentEditText)
	AppCompatEditText commentEditText;
	@BindView(R.id.helpTextEditText)
	AppCompatEditText helpTextEditText;
	@BindView(R.id.titleEditText)
	AppCompatEditText titleEditText;
	@BindView(R.id.typeSpinner)
	Spinner typeSpinner;
	@Nullable
	@BindView(R.id.listValuesLayout)
	ViewGroup listValuesLayout;
	@Nullable
	@BindView(R.id.listValuesLinkTextView)
	TextView listValuesLinkTextView;
	@Nullable
	@BindView(R.id.multiSelectSwitcher)
	SwitchCompat multiSelectSwitcher;
	@Nullable
	@BindView(R.id.messageNowTextView)
	TextView messageNowTextView;
	@Nullable
	@BindView(R.id.messageReminderTextView)
	TextView messageReminderTextView;
	@Nullable
	@BindView(R.id.messageNowLabelTextView)
	TextView messageNowLabelTextView;
	@Nullable
	@BindView(R.id.messageReminderLabelTextView)
	TextView messageReminderLabelTextView;

	@Nullable
	@BindView(R.id.precisionLayout)
	ViewGroup precisionLayout;
	@Nullable
	@BindView(R.id.precisionEditText)
	EditText precisionEditText;
	@Nullable
	@BindView(R.id.messageSuffixLayout)
	ViewGroup messageSuffixLayout;
	@Nullable
	@BindView(R.id.imageLink)
	EditText imageLinkEdit;

	/**
	 * Titles read from the intent's "list" extra, or null when the extra is absent; validateData
	 * rejects a title equal to any of them.
	 */
	private String[] existingTitles;

	boolean canFireTextChanged;

	@Override
	protected void onCreate(Bundle savedInstanceState)

	{
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.CustomFiledEditTitle));
		// initEntity runs before build so the entity and the titles are in place before the form
		// is constructed.
		initEntity();
		build();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)

	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_edit_entity, menu);
		return true;
	}

	private void initEditors()

	{
		// Each item keeps its index in the full string array as its Id. Skipping the stages entry
		// therefore shifts the positions of later items but not their Ids, which is why
		// entityToForm searches by Id.
		List<FieldTypeItem> list = new ArrayList<FieldTypeItem>();
		String[] items = getResources().getStringArray(R.array.custom_field_type);
		// The stages type is left out only when the field's target is "client".
		for (int i = 0; i < items.length; i++)
			if (i != CustomFieldEntity.FLD_TYPE_STAGES || !"client".equals(currentEntity.target))
				list.add(new FieldTypeItem(i, items[i]));

		// The last item serves as a hint and is hidden from the dropdown
		ArrayAdapter<FieldTypeItem> adapter = new ArrayAdapter<FieldTypeItem>(this, R.layout.item_custom_field_type,
				list)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v;
				// Because getCount is one short, position getCount() is the hidden last item. It
				// is drawn with empty text and its title as a grey hint; with 6 items, getCount
				// returns 5 and position 5 shows the hint.
				if (position == getCount())
				{
					tv.setText("");
					tv.setHint(getItem(getCount()).Title);
				}
				return v;
			}

			@Override
			public int getCount()
			{
				// Dropping one from the count keeps the hint item out of the dropdown while
				// getItem can still reach it.
				return super.getCount() - 1;
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(adapter);
		// Selecting position getCount() starts a new field on the hint, so no real type is chosen.
		typeSpinner.setSelection(adapter.getCount());
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The layout binding is nullable; the item's Id, not its position, is passed on to
				// pick the visible sections.
				if (listValuesLayout != null)
				{
					int val = ((FieldTypeItem) parent.getItemAtPosition(position)).Id;
					updateValuesListState(val);
				}
				// These two checks use the spinner position rather than the Id: position 2 presets
				// specificParam to 2 and position 1 presets it to 3.
				if (position == 2)
					currentEntity.specificParam = 2;
				if (position == 1)
					currentEntity.specificParam = 3;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});
		// Once any stored value exists for this field's id, the type can no longer be changed.
		typeSpinner.setEnabled(!CustomFieldValuesDA.getInstance().isValueExists(currentEntity.getId()));
	}

	/**
	 * Called with an Id both from the spinner listener and from entityToForm (with fldType).
	 */
	private void updateValuesListState(int fieldType)
	{
		// The values row appears for list, stages and contacts types. The multiselect switch
		// appears only for lists, or for contacts when the target is "book", where it is
		// relabelled to send messages and controls the message suffix row.
		listValuesLayout.setVisibility(fieldType == CustomFieldEntity.FLD_TYPE_LIST || fieldType == CustomFieldEntity.FLD_TYPE_STAGES || fieldType == CustomFieldEntity.FLD_TYPE_CONTACTS ? View.VISIBLE : View.GONE);
		listValuesLinkTextView.setHint(getString(fieldType==CustomFieldEntity.FLD_TYPE_CONTACTS?R.string.client_all_groups1:R.string.field_list_values_link));
		multiSelectSwitcher.setVisibility(fieldType == CustomFieldEntity.FLD_TYPE_LIST || (fieldType==CustomFieldEntity.FLD_TYPE_CONTACTS && "book".equals(currentEntity.target)) ? View.VISIBLE : View.GONE);
		multiSelectSwitcher.setText(getString(fieldType==CustomFieldEntity.FLD_TYPE_CONTACTS?R.string.send_messages:R.string.multiselect));
		messageSuffixLayout.setVisibility((multiSelectSwitcher.isChecked() && fieldType==CustomFieldEntity.FLD_TYPE_CONTACTS && "book".equals(currentEntity.target)) ? View.VISIBLE : View.GONE);

		// Both labels are built by joining two resource strings and adding a trailing colon.
		messageNowLabelTextView.setText(getString(R.string.now_text)+", "+getString(R.string.additional_text)+":");
		messageReminderLabelTextView.setText(getString(R.string.reminders)+", "+getString(R.string.additional_text)+":");
	}

	@Override
	protected void initEditForm()

	{
		super.initEditForm();
		// The content layout is built before initEditors touches the spinner.
		buildEditLayout(R.layout.activity_custom_field_edit_content);
		initEditors();
		// The tag holds the chosen icon name; entityToForm fills it and formToEntity reads it
		// back.
		imagePreview.setTag(null);
		canFireTextChanged = true;
		if (imageLinkEdit != null)
			imageLinkEdit.addTextChangedListener(this);

	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)

	{

	}

	@Override
	public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)

	{

	}

	/**
	 * Text typed into the image link field is used once. If it yields a bitmap, the preview shows
	 * it, the tag takes the text and the tint is cleared. The field is then emptied either way,
	 * and the resulting empty callback stops at the isEmpty check.
	 */
	@Override
	public void afterTextChanged(Editable editable)

	{


		if (!TextUtils.isEmpty(imageLinkEdit.getText().toString()))
		{
			String url = imageLinkEdit.getText().toString();
			Bitmap bitmap = GUIUtils.createBitmapFromString(this, url);
			if (imagePreview != null && bitmap != null)

			{
				imagePreview.setImageBitmap(bitmap);
				imagePreview.setTag(url);
				updateImgTint(false);
			}
			imageLinkEdit.setText("");
		}
	}

	@Override
	public void entityToForm()

	{
		titleEditText.setText(currentEntity.getTitle());
		commentEditText.setText(currentEntity.comment);
		helpTextEditText.setText(currentEntity.helpText);
		// New fields keep the hint selected until the user picks a type; stored fields select the
		// item whose Id is fldType.
		if (currentEntity.id > 0)
			for (int i = 0; i < typeSpinner.getAdapter().getCount(); i++)
				if (((FieldTypeItem) typeSpinner.getAdapter().getItem(i)).Id == currentEntity.fldType)
					typeSpinner.setSelection(i);
		updateValuesListState(currentEntity.fldType);
		// Values and message texts are loaded only when the selected type shows the values row.
		if (listValuesLayout.getVisibility() == View.VISIBLE)
		{

			listValuesLinkTextView.setText(currentEntity.getValuesText());
			multiSelectSwitcher.setChecked(currentEntity.specificParam == CustomFieldEntity.FLD_PARAM_MULTILIST);
			messageNowTextView.setText(currentEntity.getMessageNowText());
			messageReminderTextView.setText(currentEntity.getMessageReminderText());
		}
		if (precisionLayout.getVisibility() == View.VISIBLE)
		{
			precisionEditText.setText(String.valueOf(currentEntity.specificParam));
		}
		// An empty imageName is replaced in the entity itself, so a later save stores "wrench".
		if (TextUtils.isEmpty(currentEntity.imageName))
			currentEntity.imageName = "wrench";

		// Named resource icons keep the icon tint; bitmap icons get a transparent filter so their
		// own colors show.
		boolean isResId = ChooseImageDialog.isImageResId(currentEntity.imageName);
		if (isResId)
			imagePreview.setImageResource(ChooseImageDialog.getImageResId(currentEntity.imageName));
		else
			imagePreview.setImageBitmap(GUIUtils.createBitmapFromString(this, currentEntity.imageName));
		updateImgTint(isResId);
		imagePreview.setTag(currentEntity.imageName);

	}

	@Override
	public void formToEntity()

	{
		// When getMode() is not 1, nothing is copied and the entity keeps its current values.
		if (getMode() != 1)
			return;

		currentEntity.setTitle(titleEditText.getText().toString().trim());
		currentEntity.comment = commentEditText.getText().toString().trim();
		currentEntity.helpText = helpTextEditText.getText().toString().trim();
		// With the hint still selected this yields the hidden last item's Id; validateData rejects
		// that position separately.
		currentEntity.fldType = ((FieldTypeItem) typeSpinner.getSelectedItem()).Id;
		if (precisionLayout.getVisibility() == View.VISIBLE)
		{
			String val = precisionEditText.getText().toString().trim();
			currentEntity.specificParam = GUIUtils.safeParse(val, 0);
		}
		// The order of writes to specificParam matters: the switch overrides the precision value,
		// and the money type below overrides both with 2.
		if (listValuesLayout.getVisibility() == View.VISIBLE)
		{
			listValuesLinkTextView.setText(currentEntity.getValuesText());
			currentEntity.specificParam = multiSelectSwitcher.isChecked() ? CustomFieldEntity.FLD_PARAM_MULTILIST : CustomFieldEntity.FLD_PARAM_LIST;
			currentEntity.setMessageNowText(messageNowTextView.getText().toString().trim());
			currentEntity.setMessageReminderText(messageReminderTextView.getText().toString().trim());
		}
		if (currentEntity.fldType == CustomFieldEntity.FLD_TYPE_MONEY)
			currentEntity.specificParam = 2;

		// The tag set by entityToForm, the image dialog or the link field becomes the stored image
		// name.
		currentEntity.imageName = (String) imagePreview.getTag();

	}

	/**
	 * Builds read-only rows: a header with the icon, then the type name, then values, message
	 * texts and help text, each added only when non-empty.
	 */
	@Override
	protected void fillBrowseViewList(LayoutInflater inflater, ArrayList<View> viewList)

	{
		Drawable icon;
		boolean isResId = ChooseImageDialog.isImageResId(currentEntity.imageName);
		if (isResId)
			icon = ContextCompat.getDrawable(this, currentEntity.getImageResourceId());
		else
		{
			Bitmap bitmap = GUIUtils.createBitmapFromString(inflater.getContext(), currentEntity.imageName);
			icon = new BitmapDrawable(getResources(), bitmap);
		}
		viewList.add(getBrowseItemHeader(inflater, currentEntity.getTitle(), currentEntity.getSubtitle(), 0, icon, isResId));
		// fldType indexes the full type array directly, which matches because item Ids are array
		// indices.
		String val = getResources().getStringArray(R.array.custom_field_type)[currentEntity.fldType];
		viewList.add(getBrowseItemSimple(inflater, val, null, R.drawable.vector_shapes));
		val = currentEntity.getValuesText();
		if (!TextUtils.isEmpty(val))
			viewList.add(getBrowseItemSimple(inflater, val, null, R.drawable.layout_list));
		val = currentEntity.getMessageNowText();
		if (!TextUtils.isEmpty(val))
			viewList.add(getBrowseItemSimple(inflater, null, val, R.drawable.long_txt));
		val = currentEntity.getMessageReminderText();
		if (!TextUtils.isEmpty(val))
			viewList.add(getBrowseItemSimple(inflater, null, val, R.drawable.clock));

		val = currentEntity.helpText;
		if (!TextUtils.isEmpty(val))
			viewList.add(getBrowseItemSimple(inflater, null, val, R.drawable.vector_question));
	}

	private void initEntity()

	{
		// Without a "result" extra, a blank entity is created; an id of zero or less marks it as
		// new.
		currentEntity = getIntent().getParcelableExtra("result");
		existingTitles = getIntent().getStringArrayExtra("list");
		if (currentEntity == null)
			currentEntity = new CustomFieldEntity();

		setIsNewEntity((currentEntity.id <= 0));

	}

	@Override
	public boolean validateData()

	{
		// Checks run in order, and the first failure shows its snack message and returns false.
		if (TextUtils.isEmpty(titleEditText.getText()))
		{
			GUIUtils.makeSnack(snackContainer, R.string.enter_field_title_message);
			return false;
		}
		// Title must differ exactly from every title passed in the "list" extra; the check uses
		// the trimmed text, as saved.
		if(existingTitles!=null)
		for (String t: existingTitles)
			if(TextUtils.equals(t, titleEditText.getText().toString().trim()))
			{
				GUIUtils.makeSnack(snackContainer, R.string.field_title_exists_message);
				return false;
			}
		// The hidden hint sits at position getCount(), so a field whose type was never picked
		// fails here.
		if (typeSpinner.getSelectedItemPosition() == typeSpinner.getAdapter().getCount())
		{
			GUIUtils.makeSnack(snackContainer, R.string.enter_field_type_message);
			return false;
		}
		int type = ((FieldTypeItem) typeSpinner.getSelectedItem()).Id;
		if (type == CustomFieldEntity.FLD_TYPE_LIST)
		{
			// Both an empty string and "[]" count as having no list values.
			if(TextUtils.isEmpty(currentEntity.values)||"[]".equals(currentEntity.values)) {
				GUIUtils.makeSnack(snackContainer, R.string.fill_list_of_values);
				return false;
			}
		}
		else
		if (type == CustomFieldEntity.FLD_TYPE_CONTACTS)
		{
			if(TextUtils.isEmpty(currentEntity.values)||"[]".equals(currentEntity.values)) {
				GUIUtils.makeSnack(snackContainer, R.string.select_value);
				return false;
			}
		}

		return true;
	}

	@Override
	public void saveData()

	{
		// The form is copied in first, so the comparison with initialEntity sees the latest edits.
		// If nothing changed, the result is cancelled and no "result" extra is added.
		formToEntity();
		if (initialEntity != null && initialEntity.equalsFull(currentEntity))
			setResult(RESULT_CANCELED, getIntent());
		else
		{
			setResult(RESULT_OK, getIntent());
			getIntent().putExtra("result", currentEntity);
		}
		GUIUtils.hideKeyboard(titleEditText);
		// The itemId extra is added in both branches, on the same intent object given to
		// setResult.
		getIntent().putExtra("itemId", currentEntity.getId());
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)

	{
		super.onActivityResult(requestCode, resultCode, data);
		// Null data is ignored. Otherwise, the form's edits are saved into the entity before
		// values is replaced, then the form is redrawn from the updated entity.
		if (requestCode == LIST_VALUES_EDIT && data != null)
		{
			formToEntity();
			currentEntity.values = data.getExtras().getString("values");
			entityToForm();

		}
	}

	@Optional
	@OnClick(R.id.listValuesLinkTextView)
	public void listValuesLinkClick()

{
	// Edits are copied into the entity first so that entityToForm in the callbacks does not
	// discard them.
	formToEntity();
	if(currentEntity.fldType==CustomFieldEntity.FLD_TYPE_CONTACTS)
	ClientEditCommonPageFragment.selectClientGroups(this,currentEntity.values,true,null, (selected, parenId) -> {
			if(selected!=null&&selected.size()>0)
			{
				// Only the first selected group is kept, stored as its id in text form; for
				// example, group id 7 becomes "7".
				currentEntity.values=""+selected.get(0).id;
				entityToForm();
			}
		});
	else {
		// Other types edit the values in a plain list activity, whose reply returns through
		// onActivityResult.
		Intent intent = new Intent(this, PlainListActivity.class);
		intent.putExtra("kind", PlainListActivity.KIND_CUSTOM_FIELD_VALUES);
		intent.putExtra("values", currentEntity.values);
		startActivityForResult(intent, LIST_VALUES_EDIT);


	}
}

	@Optional
	@OnClick({R.id.messageNowTextView,R.id.messageReminderTextView})
	public void messageTextClick(View view)

{
	formToEntity();
	// Message templates can be picked only for contacts fields; the dialog writes the new text
	// into the view that was clicked.
	if(currentEntity.fldType==CustomFieldEntity.FLD_TYPE_CONTACTS)
		new SelectSmsTemplateDialog().show(this,view,((TextView)view).getText().toString(),true, (target, newText) -> ((TextView)target).setText(newText));
}

	/**
	 * "Yes" deletes the values with true and "No" with false; both then run the callback and close
	 * the dialog. Closing it without a button skips the callback.
	 */
	public static void showDeleteFieldDialog(Context context, CustomFieldEntity field, final Action1<CustomFieldEntity> callback)

	{
		AlertDialog.Builder build = new AlertDialog.Builder(context);
		build.setMessage(R.string.saveCustomvaluesToComment);
		build.setNegativeButton(R.string.no, (dialog, which) ->
		{
			field.deleteValues(false);
			callback.call(field);
			dialog.cancel();
		});
		build.setPositiveButton(R.string.yes, (dialog, which) ->
		{
			field.deleteValues(true);
			callback.call(field);
			dialog.cancel();
		});
		build.show();
	}

	@Optional
	@OnClick(R.id.imageDefaultLayout)
	public void imageDefaultOnClick()

	{
		// The chosen name is handled as a resource icon by onImageChoosed.
		new ChooseImageDialog().show(this, (imageName, extra) ->
		{
			onImageChoosed(imageName);
		}, null);
	}

	@Optional
	@OnCheckedChanged(R.id.multiSelectSwitcher)
	public void onMultiSelectCheckedChanged(final CompoundButton button)

{
	// Uses the same visibility rule as updateValuesListState, but reads the type from the current
	// spinner item.
	messageSuffixLayout.setVisibility((button.isChecked() && ((FieldTypeItem) typeSpinner.getSelectedItem()).Id == CustomFieldEntity.FLD_TYPE_CONTACTS && "book".equals(currentEntity.target))?View.VISIBLE:View.GONE);
}

	/**
	 * Stores a resource icon name in the tag and restores the icon tint; the return value is
	 * always null.
	 */
	private String onImageChoosed(String imageStr)

	{
		imagePreview.setImageResource(ChooseImageDialog.getImageResId(imageStr));
		imagePreview.setTag(imageStr);
		updateImgTint(true);
		return null;
	}

	@OnClick(R.id.openEmoji)
	@Optional
	public void onEnterEmojiIcon()

	{
		// Opens the keyboard on the image link field, whose text is turned into an image by
		// afterTextChanged.
		GUIUtils.showKeyboard(imageLinkEdit, false);
	}

	private void updateImgTint(boolean reset)


	{
		// With reset true the icon color tints the image; otherwise a transparent filter leaves
		// the bitmap's colors as they are.
		imagePreview.setColorFilter((ContextCompat.getColor(this, reset ? R.color.icon : R.color.transparent)));
	}

	/**
	 * Spinner entry pairing a type title with its index in the type array; ArrayAdapter shows the
	 * result of toString, which is the title.
	 */
	private class FieldTypeItem
	{
		public String Title;
		public int Id;

		public FieldTypeItem(int id, String title)

		{
			this.Title = title;
			this.Id = id;
		}

		@Override
		public String toString()

		{
			return this.Title;
		}
	}
}
