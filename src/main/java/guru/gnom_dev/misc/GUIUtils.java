/*
 * Static helpers for screens and services; nothing is instantiated. Work that touches views goes
 * through runOnUiThread, which runs inline on the main thread and otherwise posts to one
 * main-looper Handler created on first use. That lets the snack, toast and progress helpers be
 * called from any thread. Context-based helpers climb ContextWrappers to find an Activity and fall
 * back to a toast or do nothing when there is none. Several helpers take the app context from
 * DBTools.getContext instead of a parameter, and failures in system calls are mostly sent to
 * ErrorServices and turned into a default return value.
 */
package guru.gnom_dev.misc;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.util.Pair;
import androidx.core.widget.ImageViewCompat;

import com.google.android.material.snackbar.Snackbar;

import guru.gnom_dev.GnomApplication;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.entities_pack.IColoredEntity;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.ui.controls.time_picker.TimePickerDialogFactory;
import guru.gnom_dev.ui.widgets.ClientFromCallWidget;
import guru.gnom_dev.ui.widgets.FullMonthWidget;
import guru.gnom_dev.ui.widgets.MonthWidget;
import guru.gnom_dev.ui.widgets.TodayEventsWidget;

import java.io.File;
import java.net.URLEncoder;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Action2;

/**
 * Shared helpers for screens: snacks and toasts, small input dialogs, keyboard, colours taken
 * from the theme, view look-ups by tag or id, number parsing of user input and links to other
 * apps.
 */
public class GUIUtils {
    /**
     * Authority of GnomFileProvider, as FileUtils.getFileUri uses it.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "guru.gnom_dev.misc.GnomFileProvider";
    /**
     * Tag that marks the spinner added by startProgressForView. A second start finds it by this
     * tag, and stopProgressForView removes it by this tag.
     */
    private static final String PROGRESS_VIEW_TAG = "GUI_PROGRESS_VIEW";
    private static final String INSTAGRAM_ACCOUNT = "sampleapp";
    private static final String VCARD_DEFAULT_URL = "https://vcard.example/";

    /**
     * Theme styles that isDarkTheme treats as dark. A dark style missing from this array gets
     * undimmed user colours.
     */
    private static final int[] DARK_THEMES = {R.style.DarkTheme, R.style.DarkContrastTheme};

    /**
     * Created on first use by getUiHandler and then shared by every post.
     */
    private static Handler uiHandler;

    //region Threads

    private static synchronized Handler getUiHandler() {
        // The method is synchronized, so two threads making the first call at once still create
        // only one handler.
        if (uiHandler == null)
            uiHandler = new Handler(Looper.getMainLooper());
        return uiHandler;
    }

    private static boolean isUiThread() {
        // True on the main thread. A background thread without a Looper gets null here, so false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs the action on the main thread: at once when called there, otherwise posted.
     */
    public static void runOnUiThread(Runnable action) {
        if (isUiThread())
            action.run();
        else
            getUiHandler().post(action);
    }

    /**
     * Always posts, even from the main thread, so the action runs no sooner than delayMillis.
     */
    public static void runOnUiThread(Runnable action, long delayMillis) {
        getUiHandler().postDelayed(action, delayMillis);
    }

    /**
     * Runs the action at most once per minInterval ms. lastRunTime[0] holds the time of the last
     * run and timerContainer[0] the pending delayed run. A call inside the interval schedules one
     * delayed run (after delay ms, or after the rest of the interval when delay is 0); further
     * calls while that run is pending are covered by it.
     */
    public static void runWithLimitedFrequency(long minInterval, long[] lastRunTime, Timer[] timerContainer, long delay, Runnable action) {
        // Locks on the caller's lastRunTime array, so each pair of arrays forms its own throttle
        // and callers that share a pair are serialized.
        synchronized (lastRunTime) {
            long now = System.currentTimeMillis();
            // Example with minInterval 1000 and a last run at t=0: a call at t=1000 runs at once,
            // while a call at t=400 schedules a run 600 ms later.
            long passed = now - lastRunTime[0];
            if (passed >= minInterval) {
                // An immediate run takes the place of a pending delayed one, which is cancelled so
                // the action does not fire twice.
                if (timerContainer[0] != null) {
                    timerContainer[0].cancel();
                    timerContainer[0] = null;
                }
                lastRunTime[0] = now;
                action.run();
                return;
            }
            if (timerContainer[0] != null)
                return;
            // An explicit delay replaces the rest of the interval and may be shorter or longer
            // than it.
            long wait = delay > 0 ? delay : minInterval - passed;
            // Each delayed run gets its own Timer thread. The finally block cancels the timer
            // after the run so that thread ends.
            final Timer timer = new Timer();
            timerContainer[0] = timer;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (lastRunTime) {
                        // If an immediate run has cleared or replaced this timer in the meantime,
                        // this stale task does nothing.
                        if (timerContainer[0] != timer)
                            return;
                        timerContainer[0] = null;
                        // The run time is stamped under the lock, but the action itself runs
                        // outside it, so a slow action does not block other callers.
                        lastRunTime[0] = System.currentTimeMillis();
                    }
                    try {
                        action.run();
                    } finally {
                        timer.cancel();
                    }
                }
            }, wait);
        }
    }

    /**
     * With no delay, the deferred run comes once the rest of the interval has passed.
     */
    public static void runWithLimitedFrequency(long minInterval, long[] lastRunTime, Timer[] timerContainer, Runnable action) {
        runWithLimitedFrequency(minInterval, lastRunTime, timerContainer, 0, action);
    }

    //endregion

    //region Snacks and toasts

    private static View getSnackRoot(Context context) {
        // A snackbar needs a live activity's content view. A finishing activity gives null so
        // callers can fall back.
        Activity activity = getActivity(context);
        if (activity == null || activity.isFinishing())
            return null;
        return activity.findViewById(android.R.id.content);
    }

    private static Activity getActivity(Context context) {
        // Unwraps theme wrappers and similar layers until an Activity appears. An application or
        // service context yields null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity)
                return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Builds a snackbar on the view without showing it, so the caller can add an action.
     */
    public static Snackbar makeSnackA(View view, CharSequence text, int duration) {
        return Snackbar.make(view, text, duration);
    }

    public static Snackbar makeSnackA(View view, int textResId, int duration) {
        return makeSnackA(view, view.getContext().getString(textResId), duration);
    }

    /**
     * Returns null when the context has no live activity, so callers must check before adding an
     * action.
     */
    public static Snackbar makeSnackA(Context context, CharSequence text, int duration) {
        View root = getSnackRoot(context);
        if (root == null)
            return null;
        return makeSnackA(root, text, duration);
    }

    /**
     * Shows the text as a snackbar on the view. Called off the main thread, it is shown from
     * there and null is returned.
     */
    public static Snackbar makeSnack(View view, CharSequence text, int duration) {
        if (view == null || text == null)
            return null;
        // Building a Snackbar touches views, so the call runs itself again on the main thread.
        if (!isUiThread()) {
            runOnUiThread(() -> makeSnack(view, text, duration));
            return null;
        }
        Snackbar snackbar = makeSnackA(view, text, duration);
        snackbar.show();
        return snackbar;
    }

    public static Snackbar makeSnack(View view, CharSequence text) {
        return makeSnack(view, text, Snackbar.LENGTH_LONG);
    }

    public static Snackbar makeSnack(View view, int textResId, int duration) {
        return makeSnack(view, view.getContext().getString(textResId), duration);
    }

    public static Snackbar makeSnack(View view, int textResId) {
        return makeSnack(view, textResId, Snackbar.LENGTH_LONG);
    }

    /**
     * On an activity the text goes to a snackbar on its content view; any other context (a
     * service, the application) shows a toast instead and gets null back.
     */
    public static Snackbar makeSnack(Context context, CharSequence text, int duration) {
        if (context == null || text == null)
            return null;
        View root = getSnackRoot(context);
        if (root == null) {
            // Snackbar.LENGTH_SHORT maps to a short toast. LENGTH_LONG, LENGTH_INDEFINITE and
            // custom durations all become a long toast.
            makeToast(context, text.toString(), duration == Snackbar.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
            return null;
        }
        return makeSnack(root, text, duration);
    }

    public static Snackbar makeSnack(Context context, CharSequence text) {
        return makeSnack(context, text, Snackbar.LENGTH_LONG);
    }

    public static Snackbar makeSnack(Context context, int textResId, int duration) {
        return makeSnack(context, context.getString(textResId), duration);
    }

    public static Snackbar makeSnack(Context context, int textResId) {
        return makeSnack(context, textResId, Snackbar.LENGTH_LONG);
    }

    public static void makeToast(Context context, String text, int duration) {
        if (context == null || text == null)
            return;
        // The application context lets the posted toast still show after the calling activity has
        // finished.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Posted, so the toast can be requested from any thread.
        runOnUiThread(() -> Toast.makeText(appContext, text, duration).show());
    }

    public static void makeToast(Context context, String text) {
        makeToast(context, text, Toast.LENGTH_LONG);
    }

    //endregion

    //region Dialogs

    /**
     * Asks for one line (or several, by inputType) of text. okAction gets the text as typed,
     * cancelAction gets it too; a button whose title is null is not shown, and the neutral
     * button runs neutralAction.
     */
    public static void getValueFromDialog(Context context, String title, int inputType, String value, String hint,
                                          String okTitle, Action1<String> okAction,
                                          String cancelTitle, Action1<String> cancelAction,
                                          String neutralTitle, Action0 neutralAction) {
        final EditText input = new EditText(context);
        // An input type with no class bits, such as 0 or flags alone, is made plain text.
        if ((inputType & InputType.TYPE_MASK_CLASS) == 0)
            inputType |= InputType.TYPE_CLASS_TEXT;
        // The whole value is replaced, so a number variation and any flags are dropped as well.
        if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER && isBrokenDeviceForNumberField())
            inputType = InputType.TYPE_CLASS_TEXT;
        input.setInputType(inputType);
        // Without the multi-line flag the field stays on one line, so Enter does not add a
        // newline.
        if ((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0)
            input.setSingleLine(true);
        input.setHint(hint);
        input.setText(value == null ? "" : value);

        // The field sits in a padded FrameLayout so it lines up with the dialog title instead of
        // touching the edges.
        int padding = dpToPx(20, context);
        FrameLayout container = new FrameLayout(context);
        container.setPadding(padding, dpToPx(8, context), padding, 0);
        container.addView(input, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(container);
        if (okTitle != null) {
            // Each button hides the keyboard before its callback so the keyboard does not stay
            // open after the dialog closes.
            builder.setPositiveButton(okTitle, (dialog, which) -> {
                hideKeyboard(input);
                if (okAction != null)
                    okAction.call(input.getText().toString());
            });
        }
        if (cancelTitle != null) {
            builder.setNegativeButton(cancelTitle, (dialog, which) -> {
                hideKeyboard(input);
                if (cancelAction != null)
                    cancelAction.call(input.getText().toString());
            });
        }
        if (neutralTitle != null) {
            builder.setNeutralButton(neutralTitle, (dialog, which) -> {
                hideKeyboard(input);
                if (neutralAction != null)
                    neutralAction.call();
            });
        }
        AlertDialog dialog = builder.create();
        // Back or a tap outside also dismisses the dialog and hides the keyboard, and no callback
        // runs then.
        dialog.setOnDismissListener(d -> hideKeyboard(input));
        dialog.show();
        // Runs after show so the field is in a window. selectAll marks the prefilled text so
        // typing replaces it.
        showKeyboard(input, true);
    }

    public static void getValueFromDialog(Context context, String title, int inputType, String value, String hint,
                                          Action1<String> okAction, String neutralTitle, Action0 neutralAction) {
        // Uses the app's ok and cancel strings. Cancel has no action and only closes the dialog.
        getValueFromDialog(context, title, inputType, value, hint,
                context.getString(R.string.ok), okAction,
                context.getString(R.string.cancel), null,
                neutralTitle, neutralAction);
    }

    /**
     * A list of (key, title) pairs shown as a menu. The pick calls onSelected with the given
     * value and the key of the chosen item.
     */
    public static void showDialogAsContextMenu(Context context, List<? extends Pair<?, String>> items, Object value, Action2<Object, Object> onSelected) {
        // A null or empty list shows nothing.
        if (items == null || items.isEmpty())
            return;
        // Titles are copied into an array because setItems takes an array of titles.
        final String[] titles = new String[items.size()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = items.get(i).second;
        new AlertDialog.Builder(context)
                .setItems(titles, (dialog, which) -> {
                    dialog.dismiss();
                    // which is the index of the tapped title, the same index as in items, so the
                    // key comes from the chosen pair.
                    if (onSelected != null)
                        onSelected.call(value, items.get(which).first);
                })
                .setCancelable(true)
                .show();
    }

    public static void showCustomTimePickerDialog(Context context, int hour, int minute, Action2<Integer, Integer> onTimeSet) {
        // Wraps the picker's listener so that a null onTimeSet is ignored.
        TimePickerDialogFactory.createTimePickerDialog(context, (view, hourOfDay, minuteOfHour) -> {
            if (onTimeSet != null)
                onTimeSet.call(hourOfDay, minuteOfHour);
        }, hour, minute).show();
    }

    /**
     * Picks a duration as hours and minutes on the time picker in 24-hour mode. The result is in
     * minutes.
     */
    public static void showDurationDialog(Context context, int minutes, Action1<Integer> onSet) {
        // Negative durations start at 0.
        if (minutes < 0) minutes = 0;
        // Example: 135 minutes opens at 2:15, and confirming 2:15 gives 135. Durations of 24 hours
        // or more wrap, so 1500 minutes opens at 1:00.
        TimePickerDialogFactory.createTimePickerDialog(context, (view, hours, mins) -> {
            if (onSet != null)
                onSet.call(hours * 60 + mins);
        }, (minutes / 60) % 24, minutes % 60, true).show();
    }

    /**
     * Date pickers on Android 5.0 and 5.1 crash with the material theme on some devices; there
     * they get a Holo dialog theme.
     */
    public static Context getContextForDatePicker(Context context) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1)
            return new android.view.ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
        return context;
    }

    public static boolean is24HoursFormat() {
        return DateUtils.is24HoursFormat();
    }

    //endregion

    //region Keyboard

    public static void hideKeyboard(View view) {
        if (view == null)
            return;
        // The window token names the window the keyboard serves. A detached view has none, so the
        // request has no window to act on.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideKeyboard(Context context) {
        // Finds the activity behind any wrappers and does nothing without one.
        Activity activity = getActivity(context);
        if (activity == null)
            return;
        // With no focused view, the decor view supplies a token of the same window.
        View view = activity.getCurrentFocus();
        if (view == null)
            view = activity.getWindow().getDecorView();
        hideKeyboard(view);
    }

    /**
     * Focuses the view and opens the keyboard for it once it is on screen. selectAll selects the
     * text of an EditText, otherwise the cursor goes to its end.
     */
    public static void showKeyboard(View view, boolean selectAll) {
        if (view == null)
            return;
        // Focus is requested at once so the selection applies, and again in the delayed task in
        // case layout has moved it.
        view.requestFocus();
        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            if (selectAll)
                editText.selectAll();
            else
                editText.setSelection(editText.getText().length());
        }
        // The 200 ms wait lets the view attach and lay out before the keyboard is asked for.
        view.postDelayed(() -> {
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }, 200);
    }

    /**
     * Samsung keyboards give number fields no decimal separator or minus sign, so such fields
     * take text there.
     */
    public static boolean isBrokenDeviceForNumberField() {
        // getValueFromDialog checks this before it sets a number input type.
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    //endregion

    //region Parsing

    /**
     * Parses user input as a number: spaces (also non-breaking ones) are dropped and a comma is
     * read as the decimal separator, except where it groups thousands in the current locale
     * ("1,234"). Throws NumberFormatException for anything else.
     */
    public static double safeParseD(String value) {
        // Null is rejected explicitly so the defaulting overload catches it like any other bad
        // input.
        if (value == null)
            throw new NumberFormatException("null");
        // Removes ordinary whitespace plus the no-break and narrow no-break spaces that some
        // locales use to group thousands.
        String s = value.replaceAll("[\\s\\u00A0\\u202F]", "");
        int comma = s.lastIndexOf(',');
        int dot = s.lastIndexOf('.');
        // With both marks present, the later one is the decimal separator: "1.234,5" and "1,234.5"
        // both give 1234.5.
        if (comma >= 0 && dot >= 0) {
            if (comma > dot)
                s = s.replace(".", "").replace(',', '.');
            else
                s = s.replace(",", "");
        } else if (comma >= 0) {
            // With only a comma, the strict thousands pattern in a comma-grouping locale means
            // grouping, so "1,234" gives 1234 there. "1,5" gives 1.5, "12,34" gives 12.34, and
            // "1,234" in other locales gives 1.234.
            char grouping = DecimalFormatSymbols.getInstance().getGroupingSeparator();
            if (grouping == ',' && s.matches("-?\\d{1,3}(,\\d{3})+"))
                s = s.replace(",", "");
            else
                s = s.replace(',', '.');
        }
        // A lone dot is left unchanged, so "1.234" is 1.234 in every locale. Signs and exponents
        // are handled by Double.parseDouble.
        return Double.parseDouble(s);
    }

    /**
     * Any failure, null included, returns defaultValue.
     */
    public static double safeParseD(String value, double defaultValue) {
        try {
            return safeParseD(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int safeParse(String value, int defaultValue) {
        try {
            // Only spaces are removed. A decimal, a value beyond int range or null throws and
            // gives defaultValue.
            return Integer.parseInt(value.replaceAll("[\\s\\u00A0\\u202F]", ""));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long safeParseL(String value, long defaultValue) {
        try {
            return Long.parseLong(value.replaceAll("[\\s\\u00A0\\u202F]", ""));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    //endregion

    //region Text

    public static SpannableString getUnderlinedString(String text) {
        // Null becomes an empty string, so the span covers zero characters instead of failing.
        SpannableString content = new SpannableString(text == null ? "" : text);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        return content;
    }

    public static SpannableString getStrikeoutString(String text) {
        SpannableString content = new SpannableString(text == null ? "" : text);
        content.setSpan(new StrikethroughSpan(), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return content;
    }

    /**
     * The title with the drawable in front of it, centred on the text line.
     */
    public static SpannableString getIconCenter(String title, int drawableResId, Context context) {
        // Two leading spaces: the icon span covers the first, and the second separates the icon
        // from the title.
        SpannableString result = new SpannableString("  " + (title == null ? "" : title));
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
        if (drawable != null) {
            int size = dpToPx(16, context);
            drawable.setBounds(0, 0, size, size);
            // ALIGN_CENTER exists only from API 29; older versions align the icon to the baseline.
            int align = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? DynamicDrawableSpan.ALIGN_CENTER : DynamicDrawableSpan.ALIGN_BASELINE;
            result.setSpan(new ImageSpan(drawable, align), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    /**
     * Count and word in the form the number needs, from a three-item array (one, few, many):
     * 1 день, 2 дня, 5 дней. exceptNumber leaves the number out.
     */
    public static String getWithSuffix(Context context, int number, boolean exceptNumber, int arrayResId) {
        String[] suffixes = context.getResources().getStringArray(arrayResId);
        // Starts at the "many" form. Example: 21 has n100 21 and n10 1, giving index 0. 12 has
        // n100 12, inside 5..19, so it stays at 2. 103 has n10 3, giving index 1, and 0 stays at
        // 2. Negative numbers are treated by their absolute value.
        int index = 2;
        int n100 = Math.abs(number) % 100;
        int n10 = Math.abs(number) % 10;
        if (!(n100 > 4 && n100 < 20)) {
            if (n10 == 1)
                index = 0;
            else if (n10 > 1 && n10 < 5)
                index = 1;
        }
        // An array shorter than three falls back to its last entry instead of going out of bounds.
        if (index >= suffixes.length)
            index = suffixes.length - 1;
        return (!exceptNumber ? number + " " : "") + suffixes[index];
    }

    public static String stripHtml(String html) {
        // Null or empty input is returned as it is.
        if (TextUtils.isEmpty(html))
            return html;
        // Tags become spans that toString drops, entities are decoded, and trim removes the
        // surrounding blank lines that block tags leave.
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    public static String getUriEncodedText(String text) {
        try {
            // URLEncoder writes spaces as "+", and the replace turns them into %20 so the result
            // also works outside form query strings.
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return Uri.encode(text);
        }
    }

    /**
     * Shows a stored phone in groups for reading: "+79161234567" becomes "+7 916 123-45-67".
     * Numbers that do not fit the pattern are returned as they are.
     */
    public static String maskPhone(String phone) {
        if (TextUtils.isEmpty(phone))
            return phone;
        String p = phone.trim();
        boolean plus = p.startsWith("+");
        String digits = p.replaceAll("[^0-9]", "");
        // Any character other than digits and one leading plus, such as a space or a dash, leaves
        // the number untouched.
        if (digits.length() != p.length() - (plus ? 1 : 0))
            return phone;
        // Eleven digits with a plus, or starting with 8, are split 1-3-3-2-2. Example:
        // "89161234567" becomes "8 916 123-45-67".
        if (digits.length() == 11 && (plus || digits.startsWith("8"))) {
            return (plus ? "+" : "") + digits.charAt(0) + " " + digits.substring(1, 4) + " "
                    + digits.substring(4, 7) + "-" + digits.substring(7, 9) + "-" + digits.substring(9);
        }
        // Ten digits without a plus are split 3-3-2-2. Example: "9161234567" becomes "916
        // 123-45-67".
        if (digits.length() == 10 && !plus) {
            return digits.substring(0, 3) + " " + digits.substring(3, 6) + "-" + digits.substring(6, 8) + "-" + digits.substring(8);
        }
        return phone;
    }

    /**
     * Long numbers shrink the field's text so the whole number stays visible.
     */
    public static void adjustTextSizePhone(TextView textView) {
        if (textView == null)
            return;
        int length = textView.getText() == null ? 0 : textView.getText().length();
        // Up to 15 characters keep 18 sp, 16 to 18 characters get 16 sp, and 19 or more get 14 sp.
        float sp = length > 18 ? 14 : length > 15 ? 16 : 18;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    public static void linkify(TextView textView) {
        if (textView == null)
            return;
        textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        textView.setLinksClickable(true);
        // Setting the same text again makes the new auto-link mask apply to text that is already
        // in the view.
        textView.setText(textView.getText());
    }

    /**
     * Copies the text; with showMessage a toast tells that it was copied.
     */
    public static boolean copyToClipboard(Context context, String text, boolean showMessage) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null)
                return false;
            // A null text copies an empty string.
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text == null ? "" : text));
            if (showMessage)
                makeToast(context, context.getString(R.string.text_copied), Toast.LENGTH_SHORT);
            return true;
        } catch (Exception e) {
            ErrorServices.save(e);
            return false;
        }
    }

    public static boolean copyToClipboard(Context context, String text) {
        return copyToClipboard(context, text, false);
    }

    //endregion

    //region Colours

    /**
     * The colour resource a theme attribute points to, for ContextCompat.getColor. A context whose
     * theme lacks it (the application's) resolves it in the theme the app uses.
     */
    public static int getThemeColor(Context context, int attrResId) {
        TypedValue typedValue = new TypedValue();
        // Returns a resource id, not a colour value. With resolveRefs true, resourceId is non-zero
        // only when the attribute points to a resource; a literal colour gives 0 and falls to the
        // next step.
        if (context.getTheme().resolveAttribute(attrResId, typedValue, true) && typedValue.resourceId != 0)
            return typedValue.resourceId;
        // A fresh theme built from ThemeManager's choice covers contexts, such as the application,
        // whose own theme lacks the app's attributes.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(ThemeManager.getTheme(context), true);
        if (theme.resolveAttribute(attrResId, typedValue, true) && typedValue.resourceId != 0)
            return typedValue.resourceId;
        // The transparent colour resource is the last resort, so ContextCompat.getColor still gets
        // a valid id.
        return R.color.transparent;
    }

    private static boolean isDarkTheme() {
        try {
            // Reads the theme through DBTools' context, so no caller context is needed. Any
            // failure counts as a light theme.
            int theme = ThemeManager.getTheme(DBTools.getContext());
            for (int dark : DARK_THEMES)
                if (dark == theme)
                    return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * A user colour as shown in the current theme: dark themes show it a quarter darker so it does
     * not glare; 0 (no colour) stays 0.
     */
    public static int getThemedColor(Context context, int color) {
        if (color == 0 || !isDarkTheme())
            return color;
        // Example: 0xFF808080 (128,128,128) becomes 0xFF606060 (96,96,96), and alpha is kept.
        float factor = 0.75f;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * factor),
                (int) (Color.green(color) * factor), (int) (Color.blue(color) * factor));
    }

    /**
     * Applies the stored "color_theme" choice as the interface theme; screens opened from now on
     * use it.
     */
    public static void setupColorTheme() {
        // A negative stored value is clamped to 0 and copied into a device-local preference.
        // fireUpdateGui then makes the open screens redraw.
        int theme = SettingsServices.getInt("color_theme", 0);
        if (theme < 0) theme = 0;
        DeviceBasedPreferences.setInt("interface_theme", theme);
        GnomApplication.fireUpdateGui();
    }

    public static void setImageColor(ImageView imageView, int color) {
        if (imageView == null)
            return;
        // SRC_IN keeps the image's alpha and replaces its colour, so a shape icon becomes a solid
        // tint.
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public static void setVectorImageColor(ImageView imageView, int color) {
        if (imageView == null)
            return;
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            // mutate gives this drawable its own state, so the tint does not spread to other views
            // that share the same resource.
            drawable = DrawableCompat.wrap(drawable).mutate();
            DrawableCompat.setTint(drawable, color);
            imageView.setImageDrawable(drawable);
        } else {
            // With no drawable yet, the tint list is set on the view so a drawable set later is
            // tinted.
            ImageViewCompat.setImageTintList(imageView, android.content.res.ColorStateList.valueOf(color));
        }
    }

    public static void setColorFilter(Drawable drawable, int color) {
        if (drawable == null)
            return;
        // mutate keeps the filter off other users of the same drawable resource. SRC_ATOP paints
        // the colour only over opaque pixels.
        drawable.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
    }

    private static int getCategoryColor(Context context, IColoredEntity entity) {
        int color = entity.getColor();
        // A category with colour 0 uses the theme's default description colour, and both paths
        // then go through getThemedColor.
        if (color == 0)
            color = ContextCompat.getColor(context, getThemeColor(context, R.attr.fore_color_descr_def));
        return getThemedColor(context, color);
    }

    /**
     * One small round mark per category, in the category's colour, side by side.
     */
    public static void fillWithHorizontalRounds(List<? extends IColoredEntity> categories, ViewGroup container) {
        if (container == null)
            return;
        // Old children are removed first, so refilling a reused container does not append
        // duplicates.
        container.removeAllViews();
        if (categories == null)
            return;
        Context context = container.getContext();
        // 8 dp dots with a 2 dp margin on every side.
        int size = dpToPx(8, context);
        int margin = dpToPx(2, context);
        for (IColoredEntity category : categories) {
            // Null entries are skipped, so there can be fewer marks than list items.
            if (category == null) continue;
            View round = new View(context);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(getCategoryColor(context, category));
            round.setBackground(shape);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(margin, margin, margin, margin);
            lp.gravity = Gravity.CENTER_VERTICAL;
            container.addView(round, lp);
        }
    }

    /**
     * One thin full-height stripe per category, in the category's colour.
     */
    public static void fillWithVerticalLines(List<? extends IColoredEntity> categories, ViewGroup container) {
        if (container == null)
            return;
        container.removeAllViews();
        if (categories == null)
            return;
        Context context = container.getContext();
        int width = dpToPx(4, context);
        int margin = dpToPx(1, context);
        for (IColoredEntity category : categories) {
            if (category == null) continue;
            View line = new View(context);
            line.setBackgroundColor(getCategoryColor(context, category));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
            // Right margin only, so the stripes sit 1 dp apart with no gap before the first one.
            lp.setMargins(0, 0, margin, 0);
            container.addView(line, lp);
        }
    }

    /**
     * Moves the picked entry of a recent-colours list to its front.
     */
    public static ArrayList<String> updateListColor(ArrayList<String> listColor, String value) {
        // Works on a copy, so the caller's list is left unchanged. Removing the value first keeps
        // each value in the list once.
        ArrayList<String> result = listColor == null ? new ArrayList<>() : new ArrayList<>(listColor);
        result.remove(value);
        result.add(0, value);
        return result;
    }

    //endregion

    //region Views

    public static ArrayList<View> getViewsByTag(View root, String tag) {
        ArrayList<View> result = new ArrayList<>();
        // Calling equals on tag makes views without a tag safe, but tag itself must not be null.
        collectViews(root, v -> tag.equals(v.getTag()), result);
        return result;
    }

    /**
     * Views whose keyed tag (setTag(key, value)) equals value.
     */
    public static ArrayList<View> getViewsByTag(View root, int key, Object value) {
        ArrayList<View> result = new ArrayList<>();
        // value must not be null. Views with no value under the key simply do not match.
        collectViews(root, v -> value.equals(v.getTag(key)), result);
        return result;
    }

    public static ArrayList<View> getViewsById(View root, int id) {
        ArrayList<View> result = new ArrayList<>();
        collectViews(root, v -> v.getId() == id, result);
        return result;
    }

    private interface ViewFilter {
        boolean accept(View view);
    }

    /**
     * Depth-first and pre-order: a group is added before its children, so results follow the
     * layout order.
     */
    private static void collectViews(View view, ViewFilter filter, List<View> result) {
        if (view == null)
            return;
        if (filter.accept(view))
            result.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collectViews(group.getChildAt(i), filter, result);
        }
    }

    /**
     * The nearest ancestor with the id, or the view itself when it has it; null if none.
     */
    public static View getParentById(View view, int id) {
        while (view != null) {
            if (view.getId() == id)
                return view;
            // The walk stops at the view root, whose parent is not a View.
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getParentByType(View view, Class<T> type) {
        // Starts at the parent, so unlike getParentById it never returns the view itself.
        Object parent = view == null ? null : view.getParent();
        while (parent != null) {
            if (type.isInstance(parent))
                return (T) parent;
            parent = parent instanceof View ? ((View) parent).getParent() : null;
        }
        return null;
    }

    /**
     * Drops the click, long-click and touch listeners of the view and all its children, so
     * detached rows do not keep their screen alive.
     */
    public static void removeAllListeners(View view) {
        if (view == null)
            return;
        view.setOnClickListener(null);
        view.setOnLongClickListener(null);
        view.setOnTouchListener(null);
        view.setOnFocusChangeListener(null);
        // setOnClickListener and setOnLongClickListener make the view clickable even when given
        // null, so the flags are cleared afterwards.
        view.setClickable(false);
        view.setLongClickable(false);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                removeAllListeners(group.getChildAt(i));
        }
    }

    public static ViewGroup.LayoutParams getMatchParent(View view) {
        // Returns the view's own params object changed in place when it has one. A new object is
        // made only when none is set, with height WRAP_CONTENT.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null)
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        return lp;
    }

    public static ViewGroup.LayoutParams getWrapContentParent(View view) {
        // Same in-place change as getMatchParent, with width WRAP_CONTENT.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null)
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        return lp;
    }

    /**
     * Shrinks the view to nothing and hides it. The animation takes speed ms per dp of height.
     */
    public static void collapse(final View view, int speed) {
        // Uses the measured height, so the view must already have been measured. An unmeasured
        // view is hidden at once.
        final int initialHeight = view.getMeasuredHeight();
        if (initialHeight <= 0) {
            view.setVisibility(View.GONE);
            return;
        }
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the view becomes GONE, and its height param keeps the last
                // shrunk value.
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    // Height shrinks linearly with interpolated time; at 0.5, a 200 px view is 100
                    // px.
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                // Tells the animation framework that the view's bounds change on each frame.
                return true;
            }
        };
        float density = view.getContext().getResources().getDisplayMetrics().density;
        // Example: 200 px at density 2 is 100 dp, so with speed 3 the collapse takes 300 ms. A
        // speed below 1 counts as 1.
        animation.setDuration((long) (initialHeight / density) * Math.max(speed, 1));
        view.startAnimation(animation);
    }

    /**
     * Puts a spinner over the view group and disables it; stopProgressForView takes it away.
     * Both may be called from any thread.
     */
    public static void startProgressForView(ViewGroup viewGroup) {
        if (viewGroup == null)
            return;
        runOnUiThread(() -> {
            // A spinner that is already present is left alone, so repeated starts do not stack
            // spinners.
            if (viewGroup.findViewWithTag(PROGRESS_VIEW_TAG) != null)
                return;
            ProgressBar progressBar = new ProgressBar(viewGroup.getContext());
            progressBar.setIndeterminate(true);
            progressBar.setTag(PROGRESS_VIEW_TAG);
            // The spinner takes the smaller side of the group, but at least 24 dp, which also
            // covers a group not yet laid out with size 0.
            int size = Math.max(Math.min(viewGroup.getWidth(), viewGroup.getHeight()), dpToPx(24, viewGroup.getContext()));
            ViewGroup.LayoutParams lp;
            // Only a FrameLayout gets the spinner centred; other groups place it by their own
            // layout rules.
            if (viewGroup instanceof FrameLayout)
                lp = new FrameLayout.LayoutParams(size, size, Gravity.CENTER);
            else
                lp = new ViewGroup.LayoutParams(size, size);
            viewGroup.addView(progressBar, lp);
            // Disables the group itself; its children keep their own enabled state.
            viewGroup.setEnabled(false);
        });
    }

    public static void stopProgressForView(ViewGroup viewGroup) {
        if (viewGroup == null)
            return;
        runOnUiThread(() -> {
            // getViewsByTag searches the whole subtree, but removeView only detaches direct
            // children, which is where startProgressForView adds the spinner.
            for (View v : getViewsByTag(viewGroup, PROGRESS_VIEW_TAG))
                viewGroup.removeView(v);
            viewGroup.setEnabled(true);
        });
    }

    public static int dpToPx(int dp, Context context) {
        // Example: 20 dp at density 2.625 is 52.5, rounded to 53 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // Looks up the platform's status_bar_height dimen by name and gives 0 when that resource
        // does not exist.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    public static int getStatusBarHeight(View view) {
        return getStatusBarHeight(view.getContext());
    }

    public static Size getScreenRect(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new Size(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Keeps the screen size and density in the local preferences, for error reports.
     */
    public static void defineScreenResolution(Activity activity) {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Stored as width x height @ dpi, for example "1080x2340@440".
            ExtendedPreferences.set("screen_resolution", metrics.widthPixels + "x" + metrics.heightPixels + "@" + metrics.densityDpi);
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    /**
     * Image for a custom field: a base64 string of the picture, or a file path.
     */
    public static Bitmap createBitmapFromString(Context context, String value) {
        if (TextUtils.isEmpty(value))
            return null;
        try {
            File file = new File(value);
            // An existing absolute path is decoded as a file; anything else is treated as base64.
            if (file.isAbsolute() && file.exists())
                return BitmapFactory.decodeFile(value);
            String data = value;
            int comma = data.indexOf(',');
            // A data URI prefix such as "data:image/png;base64," is cut off at the first comma.
            if (data.startsWith("data:") && comma > 0)
                data = data.substring(comma + 1);
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            // Bad base64 throws and gives null; bytes that are not an image make decodeByteArray
            // return null.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    //endregion

    //region Application and other apps

    public static int getApplicationVersionCode() {
        try {
            Context context = DBTools.getContext();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Any failure to read the package info gives 0.
            return info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getApplicationVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Redraws the open screens and the home-screen widgets, e.g. after a day's schedule changed.
     */
    public static void forceUpdate() {
        GnomApplication.fireUpdateGui();
        updateWidgets();
    }

    /**
     * Asks every widget of the app to redraw itself.
     */
    public static void updateWidgets() {
        try {
            Context context = DBTools.getContext();
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            if (manager == null)
                return;
            // Only these four providers are refreshed, so a widget class missing from this array
            // is not redrawn.
            Class<?>[] providers = {MonthWidget.class, FullMonthWidget.class, TodayEventsWidget.class, ClientFromCallWidget.class};
            for (Class<?> provider : providers) {
                int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
                // Providers with no placed widgets are skipped, so no broadcast is sent for them.
                if (ids == null || ids.length == 0)
                    continue;
                Intent intent = new Intent(context, provider);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                // The broadcast carries the ids so each provider updates exactly its placed
                // widgets.
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    /**
     * A content URI of the app's file provider for the file. With an intent, the receiving app
     * is allowed to read and write it.
     */
    public static Uri getUriForFile(File file, Intent intent) {
        // Uses DBTools' context, so no caller context is needed.
        Context context = DBTools.getContext();
        // The authority must match a FileProvider declared by the app, and the file must lie in
        // one of its configured paths, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
        // Both read and write grants are added. They reach the receiving app only when this same
        // intent is the one started.
        if (intent != null)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return uri;
    }

    public static Uri getUriForFile(String fileName, Intent intent) {
        return getUriForFile(new File(fileName), intent);
    }

    public static void showSystemPermissions(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    private static void startView(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Starting an activity from a non-activity context needs NEW_TASK; without it
        // startActivity throws.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void goToWebPage(Context context, String url) {
        try {
            startView(context, Uri.parse(url));
        } catch (Exception e) {
            // Any failure, such as no app for the link or a malformed URL, shows a message instead
            // of crashing.
            makeSnack(context, R.string.unable_to_open_browser);
        }
    }

    /**
     * The store page of the package, in the store app or else in the browser.
     */
    public static void goToGooglePlay(Context context, String packageName) {
        try {
            // The market scheme opens the store app. When no app handles it, the https page opens
            // in a browser.
            startView(context, Uri.parse("market://details?id=" + packageName));
        } catch (ActivityNotFoundException e) {
            goToWebPage(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    public static void goToGooglePlay(Context context) {
        goToGooglePlay(context, context.getPackageName());
    }

    public static void gotoInstagram(Context context) {
        SendMsgUtils.startInstagramIntent(context, INSTAGRAM_ACCOUNT, 0);
    }

    /**
     * The business card page from the "vcard_url" setting; source tells where the user came from.
     */
    public static void gotoVcard(Context context, String source) {
        String url = SettingsServices.get(SettingsServices.VCARD_URL, VCARD_DEFAULT_URL);
        // An empty setting also falls back to the default address.
        if (TextUtils.isEmpty(url))
            url = VCARD_DEFAULT_URL;
        if (!TextUtils.isEmpty(source))
            url += (url.contains("?") ? "&" : "?") + "utm_source=" + getUriEncodedText(source);
        goToWebPage(context, url);
    }

    public static void startWhatsAppIntent(Context context, String phone, String text) {
        SendMsgUtils.startWhatsAppAny(context, phone, text);
    }

    public static boolean isAppInstalled(String packageName) {
        // Uses DBTools' context; the private overload accepts any context.
        return isAppInstalled(DBTools.getContext(), packageName);
    }

    private static boolean isAppInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName))
            return false;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which gives false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isWhatsAppInstalled() {
        return isAppInstalled("com.whatsapp");
    }

    public static boolean isWhatsAppInstalled(Context context) {
        return isAppInstalled(context, "com.whatsapp");
    }

    public static boolean isWhatsAppBusinessInstalled() {
        return isAppInstalled("com.whatsapp.w4b");
    }

    public static boolean isTelegramInstalled() {
        // Either of two package names counts as installed.
        return isAppInstalled("org.telegram.messenger") || isAppInstalled("org.telegram.messenger.web");
    }

    public static boolean isViberInstalled() {
        return isAppInstalled("com.viber.voip");
    }

    public static boolean isInstagramInstalled() {
        return isAppInstalled("com.instagram.android");
    }

    public static boolean isMaxInstalled() {
        return isAppInstalled(SendMsgUtils.PACKANE_NAME_MAX);
    }

    /**
     * Whether the app a message channel (pipe id) needs is here. SMS, e-mail and the other
     * channels that need no messenger app are always available.
     */
    public static boolean isAppInstalledForChannel(int channel) {
        // Each messenger channel maps to the package of its app; any channel not listed falls to
        // the default branch.
        switch (channel) {
            case MessageSynchEntity.PIPE_WA:
                return isWhatsAppInstalled();
            case MessageSynchEntity.PIPE_WB:
                return isWhatsAppBusinessInstalled();
            case MessageSynchEntity.PIPE_VB:
                return isViberInstalled();
            case MessageSynchEntity.PIPE_TG:
                return isTelegramInstalled();
            case MessageSynchEntity.PIPE_FB:
                return isAppInstalled("com.facebook.orca");
            case MessageSynchEntity.PIPE_SK:
                return isAppInstalled("com.skype.raider");
            case MessageSynchEntity.PIPE_VK:
                return isAppInstalled("com.vkontakte.android");
            case MessageSynchEntity.PIPE_INSTA:
                return isInstagramInstalled();
            case MessageSynchEntity.PIPE_MAX:
                return isMaxInstalled();
            default:
                return true;
        }
    }

    public static boolean isMessengerInstalled(int channel) {
        return isAppInstalledForChannel(channel);
    }

    //endregion
}
