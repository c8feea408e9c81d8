/*
 * Shows a custom, title-less dialog with a gnome picture, an HTML-formatted message and up to
 * three buttons in the order negative, neutral, positive. Options such as header, image, bitmap
 * and cancelability are set through chainable setters. A show overload then turns resource ids
 * into strings and builds an anonymous Dialog whose onCreate wires the buttons; when a listener is
 * set, each click calls its matching method and records a tracking event, and every click cancels
 * the dialog. A static openedMessage shared by all instances blocks a second dialog with the same
 * text until the first one stops.
 */
package guru.gnom_dev.ui.activities.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.misc.GUIUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Each instance only holds display options, which show reads while building the dialog, so the
 * setters must be called before show.
 */
public class UserDialog {
    private static boolean dialogIsOn;
    /**
     * Expression codes choose the picture through getByGnomExpression; SLEEP also moves the
     * neutral action onto an animated image button.
     */
    public static final int GNOM_EXPRESSION_HI = 0;
    public static final int GNOM_EXPRESSION_ASK = 1;
    public static final int GNOM_EXPRESSION_THANKS = 2;
    public static final int GNOM_EXPRESSION_CONGRATS = 3;
    public static final int GNOM_EXPRESSION_SLEEP = 4;
    private String header;
    /**
     * When false, the back key and outside touches do not dismiss the dialog, so a button is the
     * only way out.
     */
    boolean cancelable = false;
    boolean showImage = true;
    Bitmap imageBitmap = null;

    /**
     * Text of the dialog last created and not yet stopped; any show call with equal text is
     * ignored, whatever its buttons, so identical messages never stack.
     */
    static private String openedMessage;

    /**
     * Uses a single positive OK button and no negative or neutral one.
     */
    public void show(Context owner, int gnomExpression, String message, DialogListener dialogListener, boolean isShort) {
        show(owner, gnomExpression, new int[]{0, 0, R.string.ok}, message, dialogListener, isShort);
    }

    public void show(Context owner, int gnomExpression, int[] buttonTitles, String message, DialogListener dialogListener, boolean isShort) {
        // A null owner shows nothing and never calls the listener.
        if (owner == null) return;
        // A single id is treated as the positive button, e.g. {R.string.ok} becomes {0, 0,
        // R.string.ok}, which gives titles {null, null, "OK"}, so only the positive button
        // appears.
        if (buttonTitles.length == 1)
            buttonTitles = new int[]{0, 0, buttonTitles[0]};
        String[] result = new String[buttonTitles.length];
        for (int i = 0; i < buttonTitles.length; i++)
            result[i] = buttonTitles[i] == 0 ? null : owner.getString(buttonTitles[i]);

        show(owner, gnomExpression, result, message, dialogListener, isShort);
    }

    /**
     * @param buttonTitles - негативная, ничего, позитивная
     */
    public void show(Context owner, int gnomExpression,
                     String[] buttonTitles, String message,
                     DialogListener dialogListener,
                     boolean isShort) {

        try {
            // Skip when there is no message.
            if (message == null)
                return;

            // Compared before the dialog exists; openedMessage itself is only set once onCreate
            // runs inside dlg.show().
            if (message.equals(openedMessage))
                return;

            // A finishing activity can no longer host a new window, so the call is dropped.
            if (owner instanceof Activity && ((Activity) owner).isFinishing())
                return;

            Log.d("GGUSERDialog", message);

            // The anonymous subclass captures message, buttonTitles and the listener, so the views
            // are wired in onCreate and unwired again in onStop.
            Dialog dlg = new Dialog(owner) {
                View mRootView;

                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);
                    openedMessage = message;
                    TextView title = findViewById(R.id.ggTextView5);
                    // The header line is shown only in short mode; setHeader text replaces the
                    // layout's default title when given.
                    title.setVisibility(isShort ? View.VISIBLE : View.GONE);
                    if (header != null)
                        title.setText(header);
                    // For SLEEP, a neutral title shows the wobbling image button instead of a
                    // neutral text button; that title's text is not displayed.
                    if (gnomExpression == GNOM_EXPRESSION_SLEEP) {
                        ImageView extraCommand = findViewById(R.id.extraCommandButton);
                        if ((gnomExpression == GNOM_EXPRESSION_SLEEP) && buttonTitles[1] != null) {
                            extraCommand.setVisibility(View.VISIBLE);
                            Animation animWobble = AnimationUtils.loadAnimation(extraCommand.getContext(), R.anim.wobble);
                            extraCommand.startAnimation(animWobble);
                            extraCommand.setOnClickListener(v -> {
                                if (dialogListener != null) {
                                    dialogListener.onNeutralClick(null);
                                    trackAction("ImageNeutralClick", message);
                                }
                                cancel();
                            });
                        }}
                    // Titles must be exactly negative, neutral, positive; the exception ends up in
                    // the generic catch below, where it is saved.
                    if (buttonTitles.length != 3)
                        throw new IllegalArgumentException("buttonTitles should be array of 3 elements");

                    if (buttonTitles[0] != null) {
                        Button negativeButton = findViewById(R.id.negativeButton);
                        negativeButton.setVisibility(View.VISIBLE);
                        negativeButton.setText(buttonTitles[0]);
                        negativeButton.setOnClickListener(v -> {
                            if (dialogListener != null) {
                                dialogListener.onNegativeClick(null);
                                trackAction("NegativeClick", message);
                            }
                            cancel();
                        });
                    }

                    if (buttonTitles[1] != null) {
                        // Skipped for SLEEP because the image button above already carries the
                        // neutral action.
                        if (gnomExpression != GNOM_EXPRESSION_SLEEP) {
                            Button neutralButton = findViewById(R.id.neutralButton);
                            neutralButton.setVisibility(View.VISIBLE);
                            neutralButton.setText(buttonTitles[1]);
                            neutralButton.setOnClickListener(v -> {
                                if (dialogListener != null) {
                                    dialogListener.onNeutralClick(null);
                                    trackAction("NeutralClick", message);
                                }
                                cancel();
                            });
                        }
                    }

                    if (buttonTitles[2] != null) {
                        Button positiveButton = findViewById(R.id.positiveButton);
                        positiveButton.setVisibility(View.VISIBLE);
                        positiveButton.setText(buttonTitles[2]);
                        positiveButton.setOnClickListener(v -> {
                            if (dialogListener != null) {
                                dialogListener.onPositiveClick(null);
                                trackAction("PositiveClick", message);
                            }
                            cancel();
                        });
                    }

                    mRootView = findViewById(android.R.id.content);
                    // The layout listener that sizes the picture is only needed when the picture
                    // is shown.
                    if (showImage) {
                        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListenerImpl());
                    }
                }

                @Override
                protected void onStop() {
                    // Clears the listeners and animation so the views drop the lambdas that
                    // capture dialogListener. openedMessage is reset last if it still holds this
                    // text, so the same text can be shown again.
                    findViewById(R.id.extraCommandButton).setOnClickListener(null);
                    findViewById(R.id.extraCommandButton).clearAnimation();
                    findViewById(R.id.gnomImageView).setOnClickListener(null);
                    findViewById(R.id.negativeButton).setOnClickListener(null);
                    findViewById(R.id.neutralButton).setOnClickListener(null);
                    findViewById(R.id.positiveButton).setOnClickListener(null);

                    findViewById(R.id.gnomImageView).destroyDrawingCache();

                    super.onStop();
                    if (message.equals(openedMessage))
                        openedMessage = null;
                }

                // Runs once after the first layout pass, when the measured heights are known, and
                // then removes itself.
                class OnGlobalLayoutListenerImpl implements ViewTreeObserver.OnGlobalLayoutListener {

                    @Override
                    public void onGlobalLayout() {
                        TextView msg = findViewById(R.id.messageTextView);
                        ImageView image = findViewById(R.id.gnomImageView);
                        ScrollView scroll = findViewById(R.id.dialog_scroll_view);
                        int messPosition = msg.getBottom() + msg.getPaddingBottom();
                        // Space below the message inside the scroll view, e.g. height 600 minus
                        // message bottom 420 and padding 20 leaves 160, so the picture is set to
                        // 160 pixels high; with height 500 only 60 remain and the picture frame is
                        // hidden.
                        int freeSpace = scroll.getMeasuredHeight() - messPosition;
                        if (freeSpace < 100) {
                            ((FrameLayout) image.getParent()).setVisibility(View.GONE);
                        } else {
                            ViewGroup.LayoutParams params = image.getLayoutParams();
                            params.height = freeSpace;
                            image.setLayoutParams(params);
                            ((FrameLayout) image.getParent()).setVisibility(View.VISIBLE);
                        }
                        mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }

            };

            // Must come before setContentView, since window features cannot be requested after
            // content is set.
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Transparent window background so only the layout's own shapes are drawn.
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dlg.setContentView(R.layout.gnom_expression_dialog);
            dlg.setCancelable(cancelable);
            TextView messView = dlg.findViewById(R.id.messageTextView);
            // Newlines become <br/> because Html.fromHtml treats raw line breaks as plain
            // whitespace.
            messView.setText(Html.fromHtml(message.replaceAll("\n", "<br/>")));

            messView.setGravity(isShort ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
            // An empty message hides the text view; a null message already returned above.
            messView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);

            ImageView img = dlg.findViewById(R.id.gnomImageView);
            if (showImage) {
                // A bitmap set through setImage takes priority over the expression's drawable.
                if (imageBitmap != null)
                    img.setImageBitmap(imageBitmap);
                else img.setImageResource(getByGnomExpression(gnomExpression));
                img.setVisibility(View.VISIBLE);
            } else {
                img.setVisibility(View.GONE);
            }

            // show() runs onCreate, which records openedMessage, before the window is added; if
            // adding fails with BadTokenException, onStop never runs, so the handler below clears
            // openedMessage to let the text be shown later.
            dlg.show();
        } catch (WindowManager.BadTokenException ex) {
            //raise if my activity was closed before dialog
            if (message.equals(openedMessage))
                openedMessage = null;
        } catch (Exception e) {
            // Any other failure is saved rather than rethrown, so callers never see an exception
            // from show.
            ErrorServices.save(e);
        }
    }


    public UserDialog setShowImage(boolean showImage) {
        this.showImage = showImage;
        return this;
    }


    public UserDialog setImage(Bitmap imageBitmap) {
        this.imageBitmap = imageBitmap;
        return this;
    }


    public UserDialog setCancelable(boolean canCancel) {
        this.cancelable = canCancel;
        return this;
    }

    /**
     * Reports the button action with the full message text and the app version code under the
     * UserDialog category.
     */
    private static void trackAction(String actionTitle, String message) {
        Map<String, String> map = new HashMap<>();
        map.put("Action", actionTitle);
        map.put("Res", message);
        map.put("v", "" + GUIUtils.getApplicationVersionCode());
        TrackUtils.onAction(null, "UserDialog", map);
    }

    /**
     * HI, ASK, THANKS and CONGRATS all share one picture; any other value returns 0.
     */
    private static int getByGnomExpression(int gnomExpression) {
        switch (gnomExpression) {
            case GNOM_EXPRESSION_ASK:
            case GNOM_EXPRESSION_HI:
            case GNOM_EXPRESSION_THANKS:
            case GNOM_EXPRESSION_CONGRATS:
                return R.drawable.gnom_hi;
            case GNOM_EXPRESSION_SLEEP:
                return R.drawable.gnom_sleep;
        }
        return 0;
    }

    public UserDialog setHeader(String title) {
        header = title;
        return this;
    }

}
