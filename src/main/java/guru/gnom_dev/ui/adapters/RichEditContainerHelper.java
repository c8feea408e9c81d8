/*
 * Wires a RichEditor WebView and its toolbar inside a container view. Each button either calls the
 * editor directly or toggles a local list of active decorations, and that list drives which
 * buttons are highlighted. The editor's decoration callback replaces the list with what the editor
 * reports, and local toggles change it between callbacks. Checkbox state lives in the page. Every
 * text change asks the page for the checked flags, and getContent writes them back into the HTML,
 * first as data-checked and then as checked attributes, before returning the markup. setContent
 * loads stored HTML and restores checked state from data-checked.
 */
package guru.gnom_dev.ui.adapters;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.activities.dialogs.ChooseColorDialog;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.richeditor.RichEditor;

import org.json.JSONArray;
import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RichEditContainerHelper {

    private final ViewGroup container;
    private final Context context;
    private RichEditor mEditor;
    /**
     * Styles the toolbar shows as active. Each editor decoration callback replaces the whole list
     * and button clicks toggle entries locally, so the list can briefly differ from the editor.
     */
    private ArrayList<RichEditor.Type> currentDecorationTypes = new ArrayList<>();
    /**
     * Heading types in level order, H1 to H6. This order decides which label the heading button
     * shows when more than one heading is active.
     */
    private RichEditor.Type[] typeHeading = {RichEditor.Type.H1, RichEditor.Type.H2, RichEditor.Type.H3, RichEditor.Type.H4, RichEditor.Type.H5, RichEditor.Type.H6};
    /**
     * Last HTML passed to setContent, after checked state has been applied when that conversion
     * succeeds.
     */
    private String initialContent;
    /**
     * JSON array text of the page's checkbox checked flags in document order, for example
     * [true,false]. It stays empty until the first text change, and while it is empty getContent
     * skips the checkbox write-back.
     */
    private String stateCheckBox = "";

    public RichEditContainerHelper(ViewGroup container) {
        this.container = container;
        this.context = container.getContext();

        // The container layout must hold a view with this id and every toolbar id used below;
        // otherwise findViewById returns null and setting a listener fails.
        mEditor = container.findViewById(R.id.editor);
        mEditor.setEditorFontSize(18);
        mEditor.setEditorFontColor(ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.fore_color_new)));
        mEditor.setEditorBackgroundColor(ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.background_main)));
        mEditor.setBackgroundColor(ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.background_main)));
        mEditor.setPadding(10, 10, 10, 10);
        mEditor.setPlaceholder(container.getContext().getString(R.string.enter_text));

        // Keeps currentDecorationTypes in step with the style the editor reports and repaints the
        // button colors.
        mEditor.setOnDecorationChangeListener((text, types) -> updateCurrentDecorationTypes(types));
        // Re-reads the checkbox flags on every text change so stateCheckBox reflects the page as
        // of the latest edit.
        mEditor.setOnTextChangeListener(text -> {
            updateCheckboxStates();
        });
        container.findViewById(R.id.action_undo).setOnClickListener(v -> mEditor.undo());
        container.findViewById(R.id.action_redo).setOnClickListener(v -> mEditor.redo());
        container.findViewById(R.id.action_undo_bottom).setOnClickListener(v -> mEditor.undo());
        container.findViewById(R.id.action_redo_bottom).setOnClickListener(v -> mEditor.redo());
        // Tints the icon at once and then toggles BOLD locally. updateButtons then recolors the
        // icon from the list, so the final color follows the toggle.
        container.findViewById(R.id.action_bold).setOnClickListener(v -> {
            GUIUtils.setImageColor((ImageView) v, ContextCompat.getColor(context, R.color.apptheme_color));
            mEditor.setBold();
            switchDecorationType(RichEditor.Type.BOLD);
        });

        defineAddObjectSection();
        defineTextStyleSection();
        defineHeadingSection();


        container.findViewById(R.id.action_bullets).setOnClickListener(v -> mEditor.setBullets());

        // Clicks alternate between red and black, starting with red. The flag belongs to this
        // listener and does not read the current text color.
        container.findViewById(R.id.action_txt_color).setOnClickListener(new View.OnClickListener() {
            private boolean isChanged;

            @Override
            public void onClick(View v) {
                mEditor.setTextColor(isChanged ? Color.BLACK : Color.RED);
                isChanged = !isChanged;
            }
        });

        // Same alternation for the highlight: yellow on odd clicks, transparent on even ones.
        container.findViewById(R.id.action_bg_color).setOnClickListener(new View.OnClickListener() {
            private boolean isChanged;

            @Override
            public void onClick(View v) {
                mEditor.setTextBackgroundColor(isChanged ? Color.TRANSPARENT : Color.YELLOW);
                isChanged = !isChanged;
            }
        });

        container.findViewById(R.id.action_indent).setOnClickListener(v -> mEditor.setIndent());

        container.findViewById(R.id.action_outdent).setOnClickListener(v -> mEditor.setOutdent());

        container.findViewById(R.id.action_align).setOnClickListener(v -> copyNote());

        container.findViewById(R.id.action_chooseColor).setOnClickListener(v -> colorFrontUpdate());

        container.findViewById(R.id.action_align_left).setOnClickListener(v -> mEditor.setAlignLeft());

        container.findViewById(R.id.action_align_center).setOnClickListener(v -> mEditor.setAlignCenter());

        container.findViewById(R.id.action_align_right).setOnClickListener(v -> mEditor.setAlignRight());

        container.findViewById(R.id.action_insert_bullets).setOnClickListener(v -> mEditor.setBullets());

        container.findViewById(R.id.action_insert_numbers).setOnClickListener(v -> mEditor.setNumbers());

        container.findViewById(R.id.action_insert_image).setOnClickListener(v -> mEditor.insertImage("https://raw.githubusercontent.com/wasabeef/art/master/chip.jpg",
                "dachshund", 320));

        container.findViewById(R.id.action_insert_audio).setOnClickListener(v -> mEditor.insertAudio("https://file-examples-com.github.io/uploads/2017/11/file_example_MP3_5MG.mp3"));

        container.findViewById(R.id.action_insert_video).setOnClickListener(v -> mEditor.insertVideo("https://test-videos.co.uk/vids/bigbuckbunny/mp4/h264/1080/Big_Buck_Bunny_1080_10s_10MB.mp4", 360));

        container.findViewById(R.id.action_insert_checkbox).setOnClickListener(v -> mEditor.insertTodo());

        // Starts in edit mode. The edit button only appears when editing is off, and pressing it
        // switches editing back on.
        setEditable(true);
        container.findViewById(R.id.editButton).setOnClickListener(v -> setEditable(true));

    }

    private void updateCheckboxStates() {
        // The script runs in the page and returns a JS array, which the callback receives
        // serialized as JSON text. The call is asynchronous, so stateCheckBox changes after this
        // method returns.
        mEditor.evaluateJavascript(
                "(function() { " +
                        "var checkboxes = document.querySelectorAll('input[type=\"checkbox\"]'); " +
                        "var checkboxStates = Array.from(checkboxes).map(function(checkbox) { return checkbox.checked; }); " +
                        "return checkboxStates; " +
                        "})();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // An empty result keeps the previous flags rather than clearing them.
                        if (!TextUtils.isEmpty(value))
                            stateCheckBox = value;
                    }
                });
    }

    /**
     * Collects each checkbox's name attribute in document order, so index i matches index i of the
     * flags array from updateCheckboxStates. A box without a name yields an empty string, which
     * keeps the indexes aligned and is skipped later.
     */
    private void extractCheckboxNames() {
        Document doc = Jsoup.parse(mEditor.getHtml());
        Elements checkboxes = doc.select("input[type=checkbox]");
        List<String> listNameCheckBox = new ArrayList<>();

        for (Element checkbox : checkboxes) {
            String name = checkbox.attr("name");
            listNameCheckBox.add(name);
        }
        updateCheckboxNames(new JSONArray(listNameCheckBox), stateCheckBox);
    }

    /**
     * Text that is not a JSON array throws here. The error is saved and the editor content is left
     * as it was.
     */
    private void updateCheckboxNames(JSONArray checkBoxName, String htmlState) {
        try {
            JSONArray checkBoxState = new JSONArray(htmlState);

            String content = updateCheckboxAttributes(mEditor.getHtml(), checkBoxName, checkBoxState);
            // Reloading through setContent turns the data-checked values into real checked
            // attributes in the editor.
            setContent(content);
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
    }

    /**
     * Pairs names and flags by index and writes data-checked onto every input with that name. For
     * example, names [a,b] and flags [true,false] give data-checked="true" on inputs named a and
     * "false" on inputs named b. If there are fewer flags than names, getBoolean throws and the
     * unmodified HTML is returned, dropping changes already made to the parsed copy.
     */
    private String updateCheckboxAttributes(String html, JSONArray checkBoxName, JSONArray checkBoxState) {
        String updatedHtml = html;

        try {
            Document document = Jsoup.parse(html, "UTF-8");

            for (int i = 0; i < checkBoxName.length(); i++) {
                String name = checkBoxName.getString(i);
                boolean isChecked = checkBoxState.getBoolean(i);
                if (TextUtils.isEmpty(name))
                    continue;

                // All inputs that share a name receive the same flag, and the flag at the last
                // matching index wins.
                Elements checkboxes = document.select("input[name=" + name + "]");

                for (Element checkbox : checkboxes) {
                    checkbox.attr("data-checked", String.valueOf(isChecked));
                }
            }
            // Only the body's inner HTML is taken because Jsoup.parse wraps the fragment in html,
            // head and body elements.
            updatedHtml = document.body().html();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return updatedHtml; // Return the content of the body without html and body tags
    }

    /**
     * Expects HTML that may carry data-checked attributes; checked state is rebuilt from them
     * before the editor loads it.
     */
    public void setContent(String content) {
        initialContent = content;
        String withCheckedState = setCheckboxStatesFromHtml(initialContent);

        // An empty result, from a parse failure or from empty input, leaves the original content
        // in place.
        if (!TextUtils.isEmpty(withCheckedState)) {
            initialContent = withCheckedState; // Use the new HTML with proper checked state
        }
        mEditor.setHtml(initialContent);

    }

    /**
     * A data-checked value of true, in any letter case, sets checked. Any other value or a missing
     * attribute removes it, so the stored flag overrides an existing checked attribute.
     */
    private String setCheckboxStatesFromHtml(String html) {
        try {
            Document document = Jsoup.parse(html);
            Elements checkboxes = document.select("input[type=checkbox]");

            for (Element checkbox : checkboxes) {
                if ("true".equalsIgnoreCase(checkbox.attr("data-checked"))) {
                    checkbox.attr("checked", "checked");
                } else {
                    checkbox.removeAttr("checked");
                }
            }
            return document.body().html();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Once flags have been read, the write-back runs first and reloads the editor. With no text
     * change yet, the editor HTML is returned as it is.
     */
    public String getContent() {
        if (!TextUtils.isEmpty(stateCheckBox))
            extractCheckboxNames();
        return mEditor.getHtml();
    }

    private void saveData() {
    }

    /**
     * Shows the editing controls when true and hides them when false. The edit button is made
     * invisible rather than gone, so the layout keeps its space, and it is disabled while editing.
     */
    private void setEditable(boolean isEditable) {
        mEditor.setInputEnabled(isEditable);
        container.findViewById(R.id.editButton).setVisibility(isEditable ? View.INVISIBLE : View.VISIBLE);
        container.findViewById(R.id.editButton).setEnabled(!isEditable);
        container.findViewById(R.id.bottomPanel).setVisibility(!isEditable ? View.GONE : View.VISIBLE);
        container.findViewById(R.id.action_redo).setVisibility(!isEditable ? View.GONE : View.VISIBLE);
        container.findViewById(R.id.action_undo).setVisibility(isEditable ? View.VISIBLE : View.GONE);
        container.findViewById(R.id.save).setVisibility(isEditable ? View.VISIBLE : View.INVISIBLE);
        if (isEditable) {
            // Focus is given only when entering edit mode.
            mEditor.focusEditor();
        }
    }


    private void defineAddObjectSection() {
        // Each press clears both fields and toggles the link panel between visible and gone.
        container.findViewById(R.id.action_insert_link).setOnClickListener(v -> {
            ((EditText) container.findViewById(R.id.titleLinkEditText)).setText("");
            ((EditText) container.findViewById(R.id.valueLinkEditText)).setText("");
            if (container.findViewById(R.id.linkPanel).getVisibility() == View.GONE) {
                container.findViewById(R.id.linkPanel).setVisibility(View.VISIBLE);
            } else {
                container.findViewById(R.id.linkPanel).setVisibility(View.GONE);
            }

        });

        container.findViewById(R.id.applyLinkButton).setOnClickListener(v -> {
            String title = ((EditText) container.findViewById(R.id.titleLinkEditText)).getText().toString();
            String value = ((EditText) container.findViewById(R.id.valueLinkEditText)).getText().toString().trim();
            // A blank title falls back to the URL so the link still has visible text.
            if (TextUtils.isEmpty(title))
                title = value;

            if (!TextUtils.isEmpty(value)) {
                if (!value.contains("://"))
                    value = "http://" + value;
                mEditor.insertLink(value, title);
            }
            container.findViewById(R.id.linkPanel).setVisibility(View.GONE);
            ((EditText) container.findViewById(R.id.titleLinkEditText)).setText("");
            ((EditText) container.findViewById(R.id.valueLinkEditText)).setText("");
        });
    }

    private void defineTextStyleSection() {
        // Toggles the style panel and also hides the heading panel, so at most one of the two is
        // open after a click.
        container.findViewById(R.id.action_text_style).setOnClickListener(v -> {
            View textStylePanel = container.findViewById(R.id.text_style_panel);
            textStylePanel.setVisibility(textStylePanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

            container.findViewById(R.id.heading_panel).setVisibility(View.GONE);
        });

        container.findViewById(R.id.action_italic).setOnClickListener(v -> {
            // Local toggle made before the editor call. When the editor reports decorations, that
            // callback replaces the list with its own view.
            switchDecorationType(RichEditor.Type.ITALIC);
            mEditor.setItalic();
        });

        container.findViewById(R.id.action_underline).setOnClickListener(v -> {
            switchDecorationType(RichEditor.Type.UNDERLINE);
            mEditor.setUnderline();
        });

        container.findViewById(R.id.action_strikethrough).setOnClickListener(v -> {
            switchDecorationType(RichEditor.Type.STRIKETHROUGH);
            mEditor.setStrikeThrough();
        });

        container.findViewById(R.id.action_subscript).setOnClickListener(v -> {
            switchDecorationType(RichEditor.Type.SUBSCRIPT);
            mEditor.setSubscript();
        });

        container.findViewById(R.id.action_superscript).setOnClickListener(v -> {
            switchDecorationType(RichEditor.Type.SUPERSCRIPT);
            mEditor.setSuperscript();
        });
    }

    private void defineHeadingSection() {
        // Mirror of the style panel toggle: opening the heading panel hides the style panel.
        container.findViewById(R.id.action_heading).setOnClickListener(v -> {
            View headingPanel = container.findViewById(R.id.heading_panel);
            headingPanel.setVisibility(headingPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

            container.findViewById(R.id.text_style_panel).setVisibility(View.GONE);
        });

        // Each heading click applies the level, marks BOLD if it is missing, then makes this
        // heading the only active heading in the list.
        container.findViewById(R.id.action_heading1).setOnClickListener(v -> {
            setHeading(1);
            updateDecorationTypePanel(RichEditor.Type.H1);
        });

        container.findViewById(R.id.action_heading2).setOnClickListener(v -> {
            setHeading(2);
            updateDecorationTypePanel(RichEditor.Type.H2);
        });

        container.findViewById(R.id.action_heading3).setOnClickListener(v -> {
            setHeading(3);
            updateDecorationTypePanel(RichEditor.Type.H3);
        });

        container.findViewById(R.id.action_heading4).setOnClickListener(v -> {
            setHeading(4);
            updateDecorationTypePanel(RichEditor.Type.H4);
        });

        container.findViewById(R.id.action_heading5).setOnClickListener(v -> {
            setHeading(5);
            updateDecorationTypePanel(RichEditor.Type.H5);
        });

        container.findViewById(R.id.action_heading6).setOnClickListener(v -> {
            setHeading(6);
            updateDecorationTypePanel(RichEditor.Type.H6);
        });
    }

    /**
     * Turns off every other heading in the list, then toggles the chosen one. With H2 active,
     * clicking H1 leaves only H1; with H1 already active, clicking H1 removes it. Each toggle
     * repaints the buttons.
     */
    private void updateDecorationTypePanel(RichEditor.Type type) {
        if (typeHeading != null && typeHeading.length > 0) {

            for (RichEditor.Type t : typeHeading) {
                if (t != type && hasDecorationType(t)) {
                    switchDecorationType(t);
                }
            }
        }
        switchDecorationType(type);
    }

    private void setHeading(int headingLevel) {
        mEditor.setHeading(headingLevel);
        // Headings count as bold, so BOLD is added to the list when absent; this method does not
        // remove it.
        if (!hasDecorationType(RichEditor.Type.BOLD)) {
            switchDecorationType(RichEditor.Type.BOLD);
        }
    }

    private void updateCurrentDecorationTypes(List<RichEditor.Type> types) {
        // A fresh list is built so later local toggles do not modify the list the editor passed
        // in.
        currentDecorationTypes = new ArrayList<RichEditor.Type>();
        currentDecorationTypes.addAll(types);
        updateButtons();
    }


    private boolean hasDecorationType(RichEditor.Type type) {
        return currentDecorationTypes.contains(type);
    }

    /**
     * Adds and repaints only when the type is absent, so repeated calls cause no extra redraw.
     */
    private void addDecorationType(RichEditor.Type type) {
        if (!hasDecorationType(type)) {
            currentDecorationTypes.add(type);
            updateButtons();
        }
    }

    /**
     * Removes and repaints only when the type is present.
     */
    private void removeDecorationType(RichEditor.Type type) {
        if (hasDecorationType(type)) {
            currentDecorationTypes.remove(type);
            updateButtons();
        }
    }

    /**
     * Toggles membership and repaints whichever branch runs.
     */
    private void switchDecorationType(RichEditor.Type type) {
        if (hasDecorationType(type)) {
            currentDecorationTypes.remove(type);
        } else {
            currentDecorationTypes.add(type);
        }
        updateButtons();
    }

    /**
     * Builds plain text for the clipboard, replacing each link's text with its title attribute
     * when that is non-empty and otherwise with its href, so link targets survive tag stripping.
     * For example, <a href=u title=T>x</a> copies as T, and a link with neither attribute copies
     * as empty text.
     */
    private void copyNote() {
        String htmlContent = mEditor.getHtml().toString();

        // Parse the HTML and replace each link's text with its title or href value
        Document doc = Jsoup.parse(htmlContent);
        Elements links = doc.select("a"); // Select all <a> elements

        for (Element link : links) {
            String title = link.attr("href"); // Get the href attribute
            String textTitle = link.attr("title"); // Get the title attribute
            if (textTitle != null && !textTitle.isEmpty()) {
                title = textTitle; // Use title if available
            }
            link.text(title); // Set the link text to the href or title
        }

        // Get the modified text without HTML tags
        String modifiedContent = doc.text(); // Extract text without HTML tags

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", modifiedContent);
        clipboard.setPrimaryClip(clip);

        GUIUtils.makeSnack(context, context.getResources().getString(R.string.text_copied));
    }


    /**
     * Parses the input and returns its combined text with all tags removed.
     */
    public String removeHtmlTags(String html) {
        Document doc = Jsoup.parse(html);
        return doc.text(); // Extract text without HTML tags
    }

    private void colorFrontUpdate() {

        ChooseColorDialog chooseColorDialog = new ChooseColorDialog();
        // The cast requires the container's context to be an Activity. Only the first color in the
        // returned list is applied to the text.
        chooseColorDialog.show((Activity) context, colors -> {
            mEditor.setTextColor(colors.get(0));
        });
    }

    /**
     * Repaints every toolbar button from currentDecorationTypes alone, without querying the
     * editor.
     */
    private void updateButtons() {

        setImageButtonColor(R.id.action_bold, hasDecorationType(RichEditor.Type.BOLD));

        boolean italic = hasDecorationType(RichEditor.Type.ITALIC);
        setImageButtonColor(R.id.action_italic, italic);

        boolean underlined = hasDecorationType(RichEditor.Type.UNDERLINE);
        setImageButtonColor(R.id.action_underline, underlined);

        boolean strikeThrough = hasDecorationType(RichEditor.Type.STRIKETHROUGH);
        setImageButtonColor(R.id.action_strikethrough, strikeThrough);

        boolean subScript = hasDecorationType(RichEditor.Type.SUBSCRIPT);
        setImageButtonColor(R.id.action_subscript, subScript);

        boolean superScript = hasDecorationType(RichEditor.Type.SUPERSCRIPT);
        setImageButtonColor(R.id.action_superscript, superScript);

        // The style toggle lights up when any of the five styles inside its panel is active; bold
        // has its own button and is not counted.
        setButtonColor(R.id.action_text_style, (italic || underlined || strikeThrough || subScript || superScript));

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

        // The heading toggle lights up for any active level.
        setButtonColor(R.id.action_heading, (h1 || h2 || h3 || h4 || h5 || h6));
        updateActionHeadingBtn();
    }

    /**
     * Sets the heading button's text to the enum name of the last active heading in H1 to H6
     * order; with H2 and H4 both active it shows H4. With no heading active, the previous label
     * stays.
     */
    private void updateActionHeadingBtn() {
        if (typeHeading != null && typeHeading.length > 0) {
            for (RichEditor.Type t : typeHeading) {
                if (hasDecorationType(t)) {
                    ((Button) container.findViewById(R.id.action_heading)).setText(t.name());
                }
            }
        }
    }

    /**
     * The id must be an ImageView. Active icons get the app theme color and inactive ones the
     * theme's description color.
     */
    private void setImageButtonColor(int id, boolean enabled) {
        ImageView btn = (ImageView) container.findViewById(id);
        int color = enabled
                ? ContextCompat.getColor(context, R.color.apptheme_color)
                : ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.fore_color_descr_def));
        GUIUtils.setImageColor(btn, color);
    }

    /**
     * Button variant of the same logic: colors the label text instead of tinting an image.
     */
    private void setButtonColor(int id, boolean enabled) {
        Button btn = (Button) container.findViewById(id);
        int color = enabled
                ? ContextCompat.getColor(context, R.color.apptheme_color)
                : ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.fore_color_descr_def));
        btn.setTextColor(color);
    }
}
