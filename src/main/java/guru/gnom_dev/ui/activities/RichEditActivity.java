/*
 * Hosts a rich-text (HTML) editor screen that takes a value and a field id from the launching
 * intent, lets the user view or edit the text, and returns the edited value as the activity
 * result. onCreate sets up the editor, connects each toolbar button to an editor command, and
 * loads the incoming HTML. Text-change callbacks keep content current, and decoration callbacks
 * refresh the toolbar highlighting. On exit, content is compared with initialContent: unchanged
 * text cancels, changed text goes through saveData, and the back key asks first. An empty incoming
 * value opens straight into edit mode; otherwise the screen stays read-only until the edit button
 * is pressed.
 */
package guru.gnom_dev.ui.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.richeditor.RichEditor;

public class RichEditActivity extends GnomActionBarActivity {

    private RichEditor mEditor;
    /**
     * Mirrors the styles active at the cursor. It is replaced wholesale whenever the editor
     * reports a decoration change and is toggled locally by the bold button; updateButtons reads
     * it to color the toolbar.
     */
    private ArrayList<RichEditor.Type> currentDecorationTypes = new ArrayList<>();
    /**
     * Holds the latest HTML reported by the editor. It is compared with initialContent to choose
     * between cancel and save, and it is the value saveData returns.
     */
    private String content = "";
    private int currentHeading;
    /**
     * Holds the HTML passed in under the "value" extra and serves as the baseline for change
     * detection. It is null when the extra is absent; TextUtils.equals treats two nulls as equal,
     * so an untouched screen still counts as unchanged.
     */
    private String initialContent;
    /**
     * Field identifier read from the "fldId" extra and sent back unchanged in the result intent.
     */
    private String fldId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rich_edit);

        mEditor = findViewById(R.id.editor);
        mEditor.setEditorHeight(200);
        mEditor.setEditorFontSize(18);
        mEditor.setEditorFontColor(ContextCompat.getColor(this, GUIUtils.getThemeColor(this, R.attr.fore_color_new)));
        mEditor.setEditorBackgroundColor(ContextCompat.getColor(this, GUIUtils.getThemeColor(this, R.attr.background_main)));
        mEditor.setBackgroundColor(ContextCompat.getColor(this, GUIUtils.getThemeColor(this, R.attr.background_main)));
        mEditor.setPadding(10, 10, 10, 10);
        mEditor.setPlaceholder(getString(R.string.enter_text));
        // Every text change overwrites content, so the save and back handlers always compare the
        // editor's current HTML.
        mEditor.setOnTextChangeListener(text -> saveText(text));
        // The editor reports the full set of active styles, and that set replaces the local list
        // rather than being merged into it.
        mEditor.setOnDecorationChangeListener((text, types) -> {
            Log.d("RichText", text);
            updateCurrentDecorationTypes(types);
        });
        findViewById(R.id.action_undo).setOnClickListener(v -> mEditor.undo());
        findViewById(R.id.action_redo).setOnClickListener(v -> mEditor.redo());
        // The icon is tinted right away. switchDecorationType then flips BOLD in the local list
        // and updateButtons recolors from that list, so a later decoration callback from the
        // editor can override the result.
        findViewById(R.id.action_bold).setOnClickListener(v -> {
            GUIUtils.setImageColor((ImageView) v, ContextCompat.getColor(this, R.color.apptheme_color));
            mEditor.setBold();
            switchDecorationType(RichEditor.Type.BOLD);
        });
        defineAddObjectSection();
        defineTextStyleSection();
        defineHeadingSection();
        findViewById(R.id.action_bullets).setOnClickListener(v -> mEditor.setBullets());
        // Each color button keeps its own toggle flag inside its anonymous listener. The first
        // click applies red, the next black, and they keep alternating; the flag is never read
        // from the editor's selection.
        findViewById(R.id.action_txt_color).setOnClickListener(new View.OnClickListener() {
            private boolean isChanged;

            @Override
            public void onClick(View v) {
                mEditor.setTextColor(isChanged ? Color.BLACK : Color.RED);
                isChanged = !isChanged;
            }
        });
        // Uses the same toggle pattern for the highlight: yellow on odd clicks, transparent on
        // even ones.
        findViewById(R.id.action_bg_color).setOnClickListener(new View.OnClickListener() {
            private boolean isChanged;

            @Override
            public void onClick(View v) {
                mEditor.setTextBackgroundColor(isChanged ? Color.TRANSPARENT : Color.YELLOW);
                isChanged = !isChanged;
            }
        });
        findViewById(R.id.action_indent).setOnClickListener(v -> mEditor.setIndent());
        findViewById(R.id.action_outdent).setOnClickListener(v -> mEditor.setOutdent());
        findViewById(R.id.action_align_left).setOnClickListener(v -> mEditor.setAlignLeft());
        findViewById(R.id.action_align_center).setOnClickListener(v -> mEditor.setAlignCenter());
        findViewById(R.id.action_align_right).setOnClickListener(v -> mEditor.setAlignRight());
        findViewById(R.id.action_insert_bullets).setOnClickListener(v -> mEditor.setBullets());
        findViewById(R.id.action_insert_numbers).setOnClickListener(v -> mEditor.setNumbers());
        findViewById(R.id.action_insert_image).setOnClickListener(v ->
                mEditor.insertImage("https://raw.githubusercontent.com/wasabeef/art/master/chip.jpg",
                        "dachshund", 320));
        findViewById(R.id.action_insert_audio).setOnClickListener(v ->
                mEditor.insertAudio("https://file-examples-com.github.io/uploads/2017/11/file_example_MP3_5MG.mp3"));
        findViewById(R.id.action_insert_video).setOnClickListener(v ->
                mEditor.insertVideo("https://test-videos.co.uk/vids/bigbuckbunny/mp4/h264/1080/Big_Buck_Bunny_1080_10s_10MB.mp4", 360));
        findViewById(R.id.action_insert_link).setOnClickListener(v -> mEditor.insertLink("https://github.com/wasabeef", "wasabeef"));
        findViewById(R.id.action_insert_checkbox).setOnClickListener(v -> mEditor.insertTodo());

        initialContent = getIntent().getStringExtra("value");
        fldId  = getIntent().getStringExtra("fldId");
        mEditor.setHtml(initialContent);
        // content is seeded with the incoming value, so no change is detected until the editor
        // reports new text. Only an empty or null value opens the screen in edit mode.
        setEditable(TextUtils.isEmpty(content = initialContent));

        findViewById(R.id.save).setOnClickListener(v -> {
            // Pressing save without any change cancels instead of returning a result.
            if(TextUtils.equals(content, initialContent)) {
                finishCancel();
                return;
            }
            saveData();
        });
        findViewById(R.id.editButton).setOnClickListener(v -> setEditable(true));
        // Delete clears content and saves at once, so the caller receives an empty string as the
        // new value.
        findViewById(R.id.action_delete).setOnClickListener(v -> {
            content = "";
            saveData();
        });
    }

    @Override
    protected void defineScreenInsets() {
        setupInsets(R.id.toolBarCover, R.id.bottomPanel);
    }

    /**
     * Writes the value and the field id back into the intent that started the activity and returns
     * it with RESULT_OK. The keyboard is hidden before the activity finishes.
     */
    private void saveData() {
        getIntent().putExtra("value", content);
        getIntent().putExtra("fldId", fldId);
        setResult(Activity.RESULT_OK, getIntent());
        GUIUtils.hideKeyboard(this);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The confirmation dialog appears only when content differs from initialContent; otherwise
        // back behaves as usual.
        if (!TextUtils.equals(content, initialContent)) {
            // The dialog's positive button saves and returns the edited value, while the negative
            // one leaves through finishCancel without a result.
            new UserDialog().setCancelable(true).setShowImage(false)
                    .setHeader(getString(R.string.attention)).show(this, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.no, 0, R.string.yes},
                            getString(R.string.data_is_changed_need_save), new DialogListener() {
                                @Override
                                public void onPositiveClick(Object object) {
                                    saveData();
                                }

                                @Override
                                public void onNegativeClick(Object object) {
                                    finishCancel();
                                }
                            }, true);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Switches between the read-only and edit layouts. true enables input, shows the bottom
     * toolbar, undo, redo and save, and hides the edit and delete buttons; false does the reverse.
     * Focus moves into the editor only when editing is turned on.
     */
    private void setEditable(boolean value) {
        mEditor.setInputEnabled(value);
        findViewById(R.id.editButton).setVisibility(value ? View.GONE : View.VISIBLE);
        findViewById(R.id.action_delete).setVisibility(value ? View.GONE : View.VISIBLE);
        findViewById(R.id.bottomPanel).setVisibility(value ? View.VISIBLE : View.GONE );
        findViewById(R.id.action_redo).setVisibility(value ? View.VISIBLE : View.GONE);
        findViewById(R.id.action_undo).setVisibility(value ? View.VISIBLE : View.GONE);
        findViewById(R.id.save).setVisibility(value ? View.VISIBLE : View.GONE );
        if (value) mEditor.focusEditor();
    }

    private void defineAddObjectSection() {
        // Opening the link panel clears both fields so no text from an earlier insert remains.
        findViewById(R.id.action_insert).setOnClickListener(v -> {
            ((EditText) findViewById(R.id.titleLinkEditText)).setText("");
            ((EditText) findViewById(R.id.valueLinkEditText)).setText("");
            findViewById(R.id.linkPanel).setVisibility(View.VISIBLE);
        });
        findViewById(R.id.applyLinkButton).setOnClickListener(v -> {
            String title = ((EditText) findViewById(R.id.titleLinkEditText)).getText().toString();
            String link = ((EditText) findViewById(R.id.valueLinkEditText)).getText().toString().trim();
            // A blank title falls back to the link text itself.
            if (TextUtils.isEmpty(title)) title = link;
            // Nothing is inserted when the link is empty, but the panel still closes and both
            // fields are cleared below.
            if (!TextUtils.isEmpty(link)) {
                if (!link.contains("://")) link = "http://" + link;
                mEditor.insertLink(link, title);
            }
            findViewById(R.id.linkPanel).setVisibility(View.GONE);
            ((EditText) findViewById(R.id.titleLinkEditText)).setText("");
            ((EditText) findViewById(R.id.valueLinkEditText)).setText("");
        });
    }

    private void defineTextStyleSection() {
        // This button only shows or hides the sub-panel with the italic, underline, strikethrough,
        // subscript and superscript buttons.
        findViewById(R.id.action_text_style).setOnClickListener(v -> {
            View stylePanel = findViewById(R.id.text_style_panel);
            stylePanel.setVisibility(stylePanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });
        findViewById(R.id.action_italic).setOnClickListener(v -> mEditor.setItalic());
        findViewById(R.id.action_underline).setOnClickListener(v -> mEditor.setUnderline());
        findViewById(R.id.action_strikethrough).setOnClickListener(v -> mEditor.setStrikeThrough());
        findViewById(R.id.action_subscript).setOnClickListener(v -> mEditor.setSubscript());
        findViewById(R.id.action_superscript).setOnClickListener(v -> mEditor.setSuperscript());
    }

    private void defineHeadingSection() {
        findViewById(R.id.action_heading).setOnClickListener(v -> {
            View panel = findViewById(R.id.heading_panel);
            panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });
        // Heading buttons send levels 1 to 6 to the editor. Their highlighting comes later from
        // the editor's decoration callback, not from this click.
        findViewById(R.id.action_heading1).setOnClickListener(v -> setHeading(1));
        findViewById(R.id.action_heading2).setOnClickListener(v -> setHeading(2));
        findViewById(R.id.action_heading3).setOnClickListener(v -> setHeading(3));
        findViewById(R.id.action_heading4).setOnClickListener(v -> setHeading(4));
        findViewById(R.id.action_heading5).setOnClickListener(v -> setHeading(5));
        findViewById(R.id.action_heading6).setOnClickListener(v -> setHeading(6));
    }

    private void setHeading(int heading) {
        mEditor.setHeading(heading);
        // Remembers the last heading level applied.
        this.currentHeading = heading;
    }

    private void updateCurrentDecorationTypes(List<RichEditor.Type> types) {
        // A fresh list is built from the reported types, so the stored list is a separate
        // ArrayList that later local toggles can modify.
        currentDecorationTypes = new ArrayList<>();
        currentDecorationTypes.addAll(types);
        updateButtons();
    }

    private boolean hasDecorationType(RichEditor.Type type) {
        return currentDecorationTypes.contains(type);
    }

    private void addDecorationType(RichEditor.Type type) {
        if (!hasDecorationType(type)) {
            currentDecorationTypes.add(type);
            updateButtons();
        }
    }

    private void removeDecorationType(RichEditor.Type type) {
        if (hasDecorationType(type)) {
            currentDecorationTypes.remove(type);
            updateButtons();
        }
    }

    /**
     * Toggles one type locally and recolors the toolbar. The bold button uses it before the editor
     * reports the change.
     */
    private void switchDecorationType(RichEditor.Type type) {
        if (hasDecorationType(type)) currentDecorationTypes.remove(type);
        else currentDecorationTypes.add(type);
        updateButtons();
    }

    /**
     * Recomputes every toolbar color from currentDecorationTypes. Bold tints only its own icon.
     * The style-panel button is highlighted when any of the other five text styles is active, and
     * the heading button when any heading is.
     */
    private void updateButtons() {
        setImageButtonColor(R.id.action_bold, hasDecorationType(RichEditor.Type.BOLD));
        boolean itl = hasDecorationType(RichEditor.Type.ITALIC);
        setImageButtonColor(R.id.action_italic, itl);
        boolean uln = hasDecorationType(RichEditor.Type.UNDERLINE);
        setImageButtonColor(R.id.action_underline, uln);
        boolean srk = hasDecorationType(RichEditor.Type.STRIKETHROUGH);
        setImageButtonColor(R.id.action_strikethrough, srk);
        boolean ssb = hasDecorationType(RichEditor.Type.SUBSCRIPT);
        setImageButtonColor(R.id.action_subscript, ssb);
        boolean spr = hasDecorationType(RichEditor.Type.SUPERSCRIPT);
        setImageButtonColor(R.id.action_superscript, spr);
        setButtonColor(R.id.action_text_style, itl || uln || srk || ssb || spr);
        boolean h1 = hasDecorationType(RichEditor.Type.H1);
        boolean h2 = hasDecorationType(RichEditor.Type.H2);
        boolean h3 = hasDecorationType(RichEditor.Type.H3);
        boolean h4 = hasDecorationType(RichEditor.Type.H4);
        boolean h5 = hasDecorationType(RichEditor.Type.H5);
        boolean h6 = hasDecorationType(RichEditor.Type.H6);
        setButtonColor(R.id.action_heading1, h1);
        setButtonColor(R.id.action_heading2, h2);
        setButtonColor(R.id.action_heading3, h3);
        setButtonColor(R.id.action_heading4, h4);
        setButtonColor(R.id.action_heading5, h5);
        setButtonColor(R.id.action_heading6, h6);
        boolean body = h1 || h2 || h3 || h4 || h5 || h6;
        // The heading button's label names the active level, checking H1 to H6 but skipping H4.
        // With no heading active the chain falls through to 4, so a plain paragraph reads "H4",
        // just as an H4 line does.
        setButtonColor(R.id.action_heading, body);
        ((Button) findViewById(R.id.action_heading)).setText("H" + (h1 ? 1 : h2 ? 2 : h3 ? 3 : h5 ? 5 : h6 ? 6 : 4));
    }

    /**
     * Tints an icon with the app accent color when active, otherwise with the color resolved from
     * the theme's fore_color_descr_def attribute.
     */
    private void setImageButtonColor(int btnvId, boolean att) {
        GUIUtils.setImageColor((ImageView) findViewById(btnvId), ContextCompat.getColor(this, att ? R.color.apptheme_color : GUIUtils.getThemeColor(this, R.attr.fore_color_descr_def)));
    }

    /**
     * Applies the same coloring rule to a text button's label.
     */
    private void setButtonColor(int btnvId, boolean att) {
        ((Button) findViewById(btnvId)).setTextColor(ContextCompat.getColor(this, att ? R.color.apptheme_color : GUIUtils.getThemeColor(this, R.attr.fore_color_descr_def)));
    }

    /**
     * Called on each editor text change; the received HTML becomes content.
     */
    private void saveText(String text) {
        content = text;
    }

}
