package guru.gnom_dev.ui.activities.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import guru.gnom_dev.R;
import guru.gnom_dev.ui.adapters.GnomArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Action2;
import rx.functions.Action3;
import rx.functions.Func0;
import rx.functions.Func1;

/**
 * The custom dialog used to implement common de-factor 'list dialogs's'
 *
 * @param <T> The type of data shown in dialog
 */
public class CustomAlertDialog<T> {

    /**
     * Cleared in disposeDialog, so the instance cannot be reused once the dialog closes.
     */
    private Activity context;

    private List<T> dataSource;

    private Action1<List<T>> positiveFactory;

    private Action2<List<T>, List<T>> positive3StateFactory;

    private Action2<T, View> layoutFactory;

    private Action3<T, View, Boolean> layoutFactory3State;

    private boolean isMultiple;

    /**
     * One entry per dataSource item. TRUE means checked, FALSE means unchecked, and null is the
     * neutral state used in three-state mode.
     */
    private List<Boolean> preSelected;

    private AlertDialog dialog;

    private AlertDialog.Builder builder;

    private Func1<T, Boolean> onItemClickFactory;

    private Action0 cancelFactory;

    private ViewGroup panel;

    private Action2<CustomAlertDialog<T>, FrameLayout> fillTopContainerFactory;

    private int itemLayout = R.layout.item_custom_dialog_list;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                            //
    //                               BUILDER METHODS                                              //
    //                                                                                            //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Set initial state for dialog.
     * This version is used to initialize simple dialog showing the array of items.
     * You can still configure it to be a multi choice dialog, but you have to add additional
     * boolean values for each item.
     *
     * @param context        the context
     * @param dataSource     array of items to show
     * @param positiveAction the action provided for positive button
     * @return self reference
     */
    public CustomAlertDialog<T> setUp(Activity context, List<T> dataSource, Action1<List<T>> positiveAction) {
        // Passing no layout factory means rows show rowItem.toString() in titleTextView.
        return setUp(context, dataSource, null, positiveAction);
    }

    /**
     * Read when rows are inflated, so it only needs to be set before the dialog is shown.
     */
    public CustomAlertDialog<T> setItemLayout(int layout) {
        itemLayout = layout;
        return this;
    }

    /**
     * Set initial state for dialog.
     * This version is used to initialize dialog, which should use extended layout for displaying items.
     * You can still configure it to be a multi choice dialog, but you have to add additional
     * boolean values for each item.
     *
     * @param context         the context
     * @param dataSource      array of items to show
     * @param layoutFactory   object, used to configure layout of each item individually
     * @param positiveFactory object, which adds functionality to positive button click
     * @return self reference
     */
    public CustomAlertDialog<T> setUp(
            Activity context,
            List<T> dataSource,
            Action2<T, View> layoutFactory,
            Action1<List<T>> positiveFactory) {

        // These fields must be assigned before getPanel(), which reads context and dataSource to
        // build the list adapter.
        this.context = context;
        this.dataSource = dataSource;
        this.layoutFactory = layoutFactory;
        this.positiveFactory = positiveFactory;

        builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);

        // getPanel() also runs fillTopContainerFactory, so fillTopContainer() must be called
        // before setUp to have any effect.
        panel = getPanel();
        builder.setView(panel);

        // Cancels the dialog, then runs the optional cancel action, then drops all references;
        // after this the instance is unusable.
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            dialog.cancel();
            if (cancelFactory != null) {
                cancelFactory.call();
            }
            disposeDialog();
        });
        return this;
    }

    /**
     * Assign the action, which should be called when the negative button is clicked.
     * The dialog becomes non-cancelable.
     *
     * @param action the action to be called
     * @return self reference
     */
    public CustomAlertDialog<T> setOnCancel(Action0 action) {
        // builder is created in setUp, so this and the other builder methods must be called after
        // setUp.
        cancelFactory = action;
        builder.setCancelable(false);
        return this;
    }

    /**
     * This version is used to initialize multi-choice dialog with ability to select one of selected items
     *
     * @param context         the context
     * @param dataSource      array of items to show
     * @param layoutFactory   object, used to configure layout of each item individually
     * @param positiveFactory object, which adds functionality to positive button click
     * @return self reference
     */
    public CustomAlertDialog<T> setUp3State(
            Activity context,
            List<T> dataSource,
            Action3<T, View, Boolean> layoutFactory,
            Action2<List<T>, List<T>> positiveFactory) {

        this.context = context;
        this.dataSource = dataSource;
        this.layoutFactory3State = layoutFactory;
        this.positive3StateFactory = positiveFactory;

        builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);

        panel = getPanel();
        builder.setView(panel);

        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            dialog.cancel();
            if (cancelFactory != null) {
                cancelFactory.call();
            }
            disposeDialog();
        });
        return this;
    }

    /**
     * Set dialog header
     *
     * @param title the title
     * @return self reference
     */
    public CustomAlertDialog<T> setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    /**
     * If you need to show some customized title, use this method
     *
     * @param view the view, representing dialog title
     * @return self reference
     */
    public CustomAlertDialog<T> setCustomTitle(View view) {
        builder.setCustomTitle(view);
        return this;
    }

    /**
     * encourage dialog to allow the item multiple selection
     *
     * @param preSelected the boolean array, representing assigned checked positions
     *                    if the corresponding value of the preSelected array equals true, the item should be checked
     *                    if the corresponding value of the preSelected array is null, the item should be in VOID state (neither checked nor unchecked)
     * @return self reference
     */
    public CustomAlertDialog<T> setMultiple(List<Boolean> preSelected) {
        isMultiple = true;
        if (preSelected == null && dataSource != null) {
            List<Boolean> tmp = new ArrayList<>();
            for (T ignored : dataSource) {
                tmp.add(false);
            }
            preSelected = tmp;
        }
        this.preSelected = preSelected;
        // Must follow setUp. preSelected needs exactly one entry per item; for example, 3 items
        // with 2 flags throws.
        if (dataSource == null || dataSource.size() != preSelected.size()) {
            throw new IllegalArgumentException("Invalid size of preSelected array: " +
                    preSelected.size() +
                    " of" +
                    (dataSource == null ? "-1" : dataSource.size() + ""));
        }
        if (dataSource.size() != preSelected.size()) {
            throw new IllegalArgumentException("Invalid size " + preSelected.size() + "of preSelected array for source of " + dataSource.size());
        }
        // When a three-state positive action exists, it takes precedence. It receives TRUE items
        // and FALSE items, and null rows go to neither list.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            dialog.cancel();
            if (positive3StateFactory == null) {
                if (positiveFactory != null) {
                    positiveFactory.call(getSelectedItems());
                }
            } else {
                List<T>[] positiveAndNegativeItems = get3StateSelectedItems();
                positive3StateFactory.call(positiveAndNegativeItems[0], positiveAndNegativeItems[1]);
            }
            disposeDialog();
        });
        return this;
    }

    /**
     * Replaces any positive button set earlier, including the one from setMultiple; the last call
     * wins. getSelectedItems() yields null unless setMultiple was called.
     */
    public CustomAlertDialog<T> setPositiveButton(String text, final Func1<List<T>, String> factory) {
        builder.setPositiveButton(text, (dialog, which) -> {
            dialog.cancel();
            factory.call(getSelectedItems());
            disposeDialog();
        });
        return this;
    }

    public CustomAlertDialog<T> setNegativeButton(String text, final Func0<String> factory) {
        builder.setNegativeButton(text, (dialog, which) -> {
            dialog.cancel();
            factory.call();
            disposeDialog();
        });
        return this;
    }

    public CustomAlertDialog<T> setNeutralButton(String text, final Action0 factory) {
        builder.setNeutralButton(text, (dialog, which) -> {
            dialog.cancel();
            factory.call();
            disposeDialog();
        });
        return this;
    }

    /**
     * dialog exists only after show(), so calling this before show() does nothing.
     */
    public CustomAlertDialog<T> hidePositiveButton() {
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        }
        return this;
    }

    public CustomAlertDialog<T> hideNegativeButton() {
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * Safe to call before show(); it still disposes all references.
     */
    public void cancel() {
        if (dialog != null) {
            dialog.cancel();
        }
        disposeDialog();
    }

    /**
     * Just show the dialog on the screen
     */
    public void show() {
        try {
            // A finishing activity or an empty list means nothing is shown, and the instance is
            // disposed at once.
            if (context.isFinishing() || (dataSource == null || dataSource.size() <= 0)) {
                disposeDialog();
                return;
            }

            // Any exception while creating or showing is swallowed, leaving the dialog unshown.
            dialog = builder.create();
            dialog.show();
        } catch (Exception ignore) {
        }
    }

    /**
     * Releases the activity, the callbacks and the list adapter so a closed dialog holds no
     * references to them. Every later builder call then fails on a null builder.
     */
    private void disposeDialog() {
        context = null;
        layoutFactory = null;
        layoutFactory3State = null;
        positiveFactory = null;
        cancelFactory = null;
        positive3StateFactory = null;
        onItemClickFactory = null;
        dataSource = null;
        preSelected = null;
        builder = null;
        dialog = null;
        if (panel != null) {
            ListView listView = panel.findViewById(R.id.list);
            if (listView != null) {
                listView.setOnItemClickListener(null);
                CustomAdapter adapter = (CustomAdapter) listView.getAdapter();
                if (adapter != null) {
                    try {
                        adapter.clear();
                    } catch (Exception ignore) {
                    }
                    listView.setAdapter(null);
                }
            }
            panel.removeAllViews();
            panel = null;
        }
    }

    /**
     * Reads the outer fields at bind time, so changes to preSelected appear when rows are rebound.
     */
    private class CustomAdapter extends GnomArrayAdapter<T> {
        public CustomAdapter(Context context, List<T> array) {
            super(context, array);
        }

        @Override
        protected View onCreateView(int position, ViewGroup parent) {
            return LayoutInflater.from(getContext()).inflate(itemLayout, parent, false);
        }

        @Override
        protected void onBindView(int position, View view) {
            T rowItem = getItem(position);
            TextView titleTextView = view.findViewById(R.id.titleTextView);
            if (layoutFactory == null) {
                titleTextView.setText(rowItem.toString());
            } else {
                layoutFactory.call(rowItem, view);
            }
            // TRUE shows only the 'on' box. In three-state mode, FALSE shows only the 'off' box
            // and null hides both.
            if (isMultiple) {
                Boolean checked = preSelected.get(position);

                if (positive3StateFactory != null) {
                    view.findViewById(R.id.valueOnCheckBox).setVisibility(checked != null && checked ? View.VISIBLE : View.GONE);
                    view.findViewById(R.id.valueOffCheckBox).setVisibility(checked == null || checked ? View.GONE : View.VISIBLE);
                } else {
                    view.findViewById(R.id.valueOnCheckBox).setVisibility(checked != null && checked ? View.VISIBLE : View.GONE);
                }
                if (layoutFactory3State != null) {
                    layoutFactory3State.call(rowItem, view, checked);
                }
            }
        }
    }

    private LinearLayout getPanel() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the AlertDialog builder hosts it as the dialog view.
        LinearLayout result = (LinearLayout) inflater.inflate(R.layout.dialog_list_fragment, null);

        /*
         * If external factory assigned to 'topper' (top container), use it
         */
        if (fillTopContainerFactory != null) {
            fillTopContainerFactory.call(this, (FrameLayout) result.findViewById(R.id.containerLayout));
        }

        /*
         * fill items list
         */
        ListView listView = result.findViewById(R.id.list);
        // No adapter is attached for an empty list; show() refuses to display in that case anyway.
        if (dataSource == null || dataSource.size() == 0) {
            listView.setVisibility(View.GONE);
        } else {
            CustomAdapter adapter = new CustomAdapter(context, dataSource);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener((parent, view, position, id) -> {
                /*
                 * Mark, that state of logical 'on' switch of the item has changed
                 */
                if (isMultiple) {
                    if (onItemClickFactory != null) {
                        // Returning true closes the dialog without changing that row's state.
                        Boolean shouldClose = onItemClickFactory.call(dataSource.get(position));
                        if (shouldClose) {
                            /*
                             * Dialog should be closed
                             */
                            dialog.cancel();
                            disposeDialog();
                            return;
                        }
                    }
                    /*
                     * New value is the next state after the old value
                     */
                    Boolean newValue = getNewValueOnClick(position);
                    preSelected.set(position, newValue);
                    if (positive3StateFactory != null) {
                        view.findViewById(R.id.valueOnCheckBox).setVisibility(newValue != null && newValue ? View.VISIBLE : View.GONE);
                        view.findViewById(R.id.valueOffCheckBox).setVisibility(newValue == null || newValue ? View.GONE : View.VISIBLE);
                    } else {
                        view.findViewById(R.id.valueOnCheckBox).setVisibility(newValue ? View.VISIBLE : View.INVISIBLE);
                    }
                    if (layoutFactory3State != null) {
                        layoutFactory3State.call(dataSource.get(position), view, newValue);
                    }
                } else {
                    // Single-choice mode: a tap delivers a one-item list to positiveFactory and
                    // closes the dialog immediately, with no OK button needed.
                    List<T> chosenItems = new ArrayList<>();
                    chosenItems.add(dataSource.get(position));
                    positiveFactory.call(chosenItems);
                    dialog.cancel();
                    disposeDialog();
                }
            });
        }
        return result;
    }

    /**
     * Example in three-state mode: a row at null becomes TRUE, then FALSE, then null again.
     */
    private Boolean getNewValueOnClick(int position) {
        Boolean rowValue = preSelected.get(position);
        if (positive3StateFactory == null) {
            return !(rowValue != null ? rowValue : false);
        } else {
            if (rowValue == null) {
                return true;
            } else if (rowValue) {
                return false;
            } else return null;
        }
    }

    /**
     * Returns only rows flagged TRUE, in dataSource order; returns null when setMultiple was never
     * called.
     */
    private List<T> getSelectedItems() {
        if (preSelected == null) return null;

        List<T> result = new ArrayList<>();
        for (int i = 0; i < preSelected.size(); i++) {
            Boolean rowValue = preSelected.get(i);
            if (rowValue != null && rowValue) {
                result.add(dataSource.get(i));
            }
        }
        return result;
    }

    /**
     * Index 0 holds TRUE items and index 1 holds FALSE items; null rows are left out of both.
     */
    private List<T>[] get3StateSelectedItems() {
        if (preSelected == null) return null;

        List<T>[] result = new List[2];
        List<T> positiveItems = new ArrayList<>();
        List<T> negativeItems = new ArrayList<>();
        for (int i = 0; i < preSelected.size(); i++) {
            Boolean rowValue = preSelected.get(i);
            if (rowValue != null) {
                if (rowValue) {
                    positiveItems.add(dataSource.get(i));
                } else {
                    negativeItems.add(dataSource.get(i));
                }
            }
        }
        result[0] = positiveItems;
        result[1] = negativeItems;
        return result;
    }

    /**
     * Runs 1000 ms later on the calling thread's Looper, so it must be called from a thread that
     * has one. If the dialog has been disposed by then, panel is null and nothing happens.
     */
    public CustomAlertDialog<T> setPosition(int position) {
        int delay = 1000;
        new Handler().postDelayed(() -> {
            if (panel != null) {
                ListView listView = panel.findViewById(R.id.list);
                if (listView != null) {
                    listView.setSelection(position);
                }
            }
        }, delay);
        return this;
    }

    /**
     * Consulted only in multiple mode; single-choice taps ignore it.
     */
    public CustomAlertDialog<T> onItemClick(Func1<T, Boolean> factory) {
        onItemClickFactory = factory;
        return this;
    }

    /**
     * The new list replaces the row states and visible rows are rebound; it should match
     * dataSource in size.
     */
    @SuppressWarnings("unused")
    public void setSelected(List<Boolean> preSelected) {
        this.preSelected = preSelected;

        ListView listView = panel.findViewById(R.id.list);
        if (listView != null) {
            CustomAdapter adapter = (CustomAdapter) listView.getAdapter();
            if (adapter != null) {
                try {
                    adapter.notifyDataSetChanged();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Must be set before setUp, because the top container is filled while the panel is built
     * there.
     */
    public CustomAlertDialog<T> fillTopContainer(Action2<CustomAlertDialog<T>, FrameLayout> fillTopContainerFactory) {
        this.fillTopContainerFactory = fillTopContainerFactory;
        return this;
    }
}
