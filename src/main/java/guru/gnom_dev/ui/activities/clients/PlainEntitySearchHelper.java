/*
 * Turns an autocomplete text field into a live search box. After each edit whose text reaches a
 * minimum length, a background task runs the caller's list function on the typed text and installs
 * the returned entities as the field's suggestion adapter. Picking a suggestion writes its title
 * into the field, stores the entity as the field's tag and passes it to the caller's callback. An
 * optional label view shows the field's hint while text is present. The constructors wire the
 * listeners, and dispose unhooks them and clears the field reference, after which late search
 * results are dropped.
 */
package guru.gnom_dev.ui.activities.clients;

import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import guru.gnom_dev.entities_pack.PlainListEntityBase;
import guru.gnom_dev.ui.adapters.PlainListEntityAdapter;

import java.util.List;

import rx.functions.Action1;
import rx.functions.Func1;

public class PlainEntitySearchHelper {
    private AppCompatAutoCompleteTextView targetAutoCompleteText;
    private final Func1<String, List<PlainListEntityBase>> getListFactory;
    private final Action1<PlainListEntityBase> onItemSelected;
    /**
     * Minimum text length that starts a search; with 2, typing "a" does nothing and "ab" starts a
     * search. Both constructors overwrite this default.
     */
    private int searchStartCharCount = 2;
    /**
     * Optional label; it stays null with the shorter constructor, which turns the label logic off.
     */
    private TextView titleHint;

    public PlainEntitySearchHelper(AppCompatAutoCompleteTextView target, int searchStartCharCount,
                                   Func1<String, List<PlainListEntityBase>> getListFactory, Action1<PlainListEntityBase> onItemSelected) {
        this.targetAutoCompleteText = target;
        this.searchStartCharCount = searchStartCharCount;
        this.getListFactory = getListFactory;
        this.onItemSelected = onItemSelected;
        setup();
    }

    public PlainEntitySearchHelper(AppCompatAutoCompleteTextView target, int searchStartCharCount,
                                   Func1<String, List<PlainListEntityBase>> getListFactory, Action1<PlainListEntityBase> onItemSelected,
                                   TextView titleTextHint) {
        this.targetAutoCompleteText = target;
        this.searchStartCharCount = searchStartCharCount;
        this.getListFactory = getListFactory;
        this.onItemSelected = onItemSelected;
        this.titleHint = titleTextHint;
        setup();
    }

    /**
     * Both constructors call this; calling it again registers a second text watcher, so each edit
     * would start two searches.
     */
    public void setup() {
        targetAutoCompleteText.addTextChangedListener(textChangeWatcher);
        targetAutoCompleteText.setOnItemClickListener((parent, view, position, l)-> {
            final PlainListEntityBase item = (PlainListEntityBase) parent.getAdapter().getItem(position);
            // An entity with an empty title clears both the text and the tag, and the callback is
            // not called. setText also fires the text watcher, so a title at least
            // searchStartCharCount long starts a new search for itself.
            if (TextUtils.isEmpty(item.getTitle())) {
                targetAutoCompleteText.setText("");
                targetAutoCompleteText.setTag(null);
            } else {
                targetAutoCompleteText.setText(item.getTitle());
                targetAutoCompleteText.setTag(item);
                if (onItemSelected != null) {
                    onItemSelected.call(item);
                }
            }
        });
    }

    /**
     * The null checks make a second call do nothing. After this the field reference is null, which
     * onPostExecute treats as the signal to discard results.
     */
    public void dispose() {
        if (textChangeWatcher!=null && targetAutoCompleteText!=null) {
            targetAutoCompleteText.removeTextChangedListener(textChangeWatcher);
        }
        if (targetAutoCompleteText!=null) {
            targetAutoCompleteText.setOnItemClickListener(null);
            targetAutoCompleteText = null;
        }
    }

    private TextWatcher textChangeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {
            final String ss = s.toString();
            // A new task starts on every qualifying edit, and earlier tasks are not cancelled.
            if (ss.length()>=searchStartCharCount) {
                new MySearchTask().execute(s.toString());
            }
            if (titleHint!=null) {
                if (ss.length() > 0) {
                    // The label copies the field's hint, which the field itself hides once it
                    // holds text; getHint() must not be null here.
                    titleHint.setText(targetAutoCompleteText.getHint().toString());
                    titleHint.setVisibility(View.VISIBLE);
                } else {
                    titleHint.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    class MySearchTask extends AsyncTask<String, Integer, List<PlainListEntityBase>> {
        @Override
        protected List<PlainListEntityBase> doInBackground(String... contextType) {
            if (getListFactory==null) {
                throw new IllegalStateException("List factory is not defined");
            }
            return getListFactory.call(contextType[0]);
        }
        @Override
        protected void onPostExecute(List<PlainListEntityBase> result) {
            super.onPostExecute(result);
            // After dispose the field is null, and the result is dropped without touching any
            // view.
            if (targetAutoCompleteText==null) {
                return;
            }
            // A new adapter is built for every result instead of updating the previous one.
            PlainListEntityAdapter adapter = new PlainListEntityAdapter(targetAutoCompleteText.getContext().getApplicationContext(), result);
            targetAutoCompleteText.setAdapter(adapter);
        }
    }

}
