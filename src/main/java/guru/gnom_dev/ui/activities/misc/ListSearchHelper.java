/*
 * Wires a toolbar SearchView to the abstract onSearch callback and debounces typed text with a
 * Timer. init must be called with the menu first; it finds the action_search view, colours its
 * text from the theme, shows or hides the keyboard as the field opens and closes, and forwards
 * queries once they reach minSymbolsToSearch characters. startSearch, close and
 * setIsStartExternally expand, collapse, show or hide the view, and dispose removes the listeners
 * and cancels any pending timer.
 */
package guru.gnom_dev.ui.activities.misc;

import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.activities.clients.ClientSearchActivity;

import java.util.Timer;
import java.util.TimerTask;

public abstract class ListSearchHelper {
    private GnomActionBarActivity parentActivity;
    private boolean startExternally;
    private SearchView searchView;
    /**
     * Receives the query text; calls fired by the timer arrive on the Timer's background thread,
     * not the UI thread.
     */
    public abstract void onSearch(String searchString);
    private int minSymbolsToSearch;
    private Timer typeTimer;
    private ImageView btnOkInSearch;


    public ListSearchHelper(GnomActionBarActivity parentActivity) {
        // Defaults to searching only from 4 typed characters.
        this(parentActivity,4 );
    }

    public ListSearchHelper(GnomActionBarActivity parentActivity, int minSymbolsToSearch) {
        this.parentActivity = parentActivity;
        this.minSymbolsToSearch = minSymbolsToSearch;
    }

    /**
     * typingDelay is the pause in milliseconds after a keystroke before the debounced search runs.
     */
    public void init(Menu menu, int typingDelay){
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        if(searchView == null)
            return;

        TextView searchSrcText = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        if(searchSrcText != null){
            searchSrcText.setTextColor(ContextCompat.getColor(parentActivity, GUIUtils.getThemeColor(parentActivity, R.attr.fore_color_new)));
            searchSrcText.setHintTextColor(ContextCompat.getColor(parentActivity, GUIUtils.getThemeColor(parentActivity, R.attr.fore_color_descr_def)));
        }

        // Returning false lets the SearchView carry out its default collapse.
        searchView.setOnCloseListener(() -> {
            if(btnOkInSearch!= null)
                btnOkInSearch.setVisibility(View.GONE);
            onSearchFieldShow(false);
            return false;
        });

        searchView.setOnSearchClickListener(v -> {
            if(btnOkInSearch != null)
                btnOkInSearch.setVisibility(View.VISIBLE);
            onSearchFieldShow(true);

            boolean isClientSearch = parentActivity instanceof ClientSearchActivity;

            searchView.requestFocus();
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Raw text from the previous change, used to spot the moment the minimum length is
            // first reached.
            private String prevText = "";
            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Submitting searches at once with the untrimmed text, even below the minimum
                // length.
                callSearch(newText);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Only an expanded field with at least minSymbolsToSearch characters can search;
                // shorter text cancels any pending search.
                if(!searchView.isIconified() && newText != null && newText.length() >= minSymbolsToSearch) {
                    final String text = newText.trim();
                    // Cancels the previous keystroke's pending search so only the latest text is
                    // searched.
                    if (typeTimer != null) {
                        typeTimer.cancel();
                    }
                    // Searches at once when the text has just grown from min-1 to min characters,
                    // or when it goes from empty to min or more, such as a paste; e.g. with min 4,
                    // "abc" to "abcd" searches immediately, while "abcd" to "abcde" waits
                    // typingDelay.
                    if(prevText != null && prevText.length() == minSymbolsToSearch - 1 && text.length() == minSymbolsToSearch || prevText.length() == 0 && text.length() >= minSymbolsToSearch){
                        callSearch(text);
                    } else {
                        typeTimer = new Timer();
                        typeTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                callSearch(text);
                            }
                        }, typingDelay);
                    }
                } else if (typeTimer != null) {
                    typeTimer.cancel();
                }
                prevText = newText;
                return true;
            }

            public void callSearch(String text){
                onSearch(text);
            }

        });
    }

    public void close()
    {
        // Collapses an open field; in external mode the view is hidden again as well.
        if(searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
            if(startExternally)
                searchView.setVisibility(View.GONE);
        }
    }

    /**
     * In external mode the view stays hidden until startSearch shows it.
     */
    public void setIsStartExternally(boolean startExternally) {
        this.startExternally = startExternally;
        if(searchView != null) {
            searchView.setVisibility(startExternally ? View.GONE : View.VISIBLE);
        }
    }

    public boolean isOpen()
    {
        return searchView != null && !searchView.isIconified();
    }

    public void onSearchFieldShow(boolean show) {
        if(show){
            GUIUtils.showKeyboard(searchView, false);
        }else{
            GUIUtils.hideKeyboard(searchView);
        }
    }

    /**
     * Expands the field, showing the view first when it was hidden by external mode; does nothing
     * before init.
     */
    public void startSearch() {
        if(searchView != null) {
            searchView.setIconified(false);
            if(startExternally)
                searchView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the listeners so the view no longer holds this helper, and cancels a pending search
     * so onSearch does not fire after disposal.
     */
    public void dispose() {
        if(searchView != null) {
            searchView.setOnSearchClickListener(null);
            searchView.setOnCloseListener(null);
            searchView.setOnQueryTextListener(null);
            searchView = null;
        }
        if(btnOkInSearch != null) {
            btnOkInSearch.setOnClickListener(null);
            btnOkInSearch = null;
        }
        if(typeTimer != null)
            typeTimer.cancel();
        parentActivity = null;
    }

    /**
     * Null before init or after dispose.
     */
    public View getSearchView() {
        return searchView;
    }
}
