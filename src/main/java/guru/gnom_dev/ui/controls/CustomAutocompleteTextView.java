/*
 * An autocomplete field that refilters its suggestions on gaining focus, using the current text.
 * This lets matches appear without the user typing first.
 */
package guru.gnom_dev.ui.controls;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class CustomAutocompleteTextView extends AppCompatAutoCompleteTextView {
    public CustomAutocompleteTextView(Context context) {
        super(context);
    }

    public CustomAutocompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAutocompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect){
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // The text is only refiltered when focus is gained; losing focus leaves the suggestion
        // list as the base class handles it.
        if(focused){
            try{
                Editable obj = getText();
                if(obj != null) {
                    // The key code 0 stands for no key press. Filtering runs even for empty text.
                    performFiltering(obj.toString(), 0);
                }
            } catch (Exception ignored) {}
        }
    }
}
