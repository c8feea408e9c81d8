/*
 * Shows a title-less dialog with a message and up to three buttons, and passes each button press
 * to a DialogListener. When a listener is set, each press is also reported to TrackUtils under
 * "UserDialog". The static show method builds an anonymous Dialog subclass. Its onCreate wires
 * only the buttons that have a non-null title. Its onStop reports a negative answer when the
 * dialog closes without a button press, using a flag the click handlers set. A window token error
 * is ignored, and any other failure is passed to ErrorServices.save.
 */
package guru.gnom_dev.ui.activities.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.TrackUtils;

import java.util.HashMap;
import java.util.Map;

public class PersonalMessageDialog {
    /**
     * Sends one tracking event holding the action name, with the dialog message as "Res". The
     * first TrackUtils argument is passed as null.
     */
    private static void trackAction(String action, String res) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Action", action);
        params.put("Res", res);
        TrackUtils.onAction(null, "UserDialog", params);
    }

    public static void show(Context ctx, final String[] buttonTitles, final String message, final DialogListener listener) {
        try {
            // A finishing activity can no longer host a new window, so nothing is shown and the
            // listener is never called.
            if (ctx instanceof Activity && ((Activity) ctx).isFinishing()) {
                return;
            }
            Dialog dialog = new Dialog(ctx) {
                // Set by any button click just before cancel(), so onStop can tell a button close
                // from a back press or outside touch.
                boolean buttonPressed = false;

                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);
                    // Index 0 is the negative button, 1 the neutral one and 2 the positive one. A
                    // null entry leaves that button as the layout defines it. This check runs when
                    // the dialog is first shown, so a wrong length is caught by the generic catch
                    // in show and saved rather than thrown to the caller.
                    if (buttonTitles.length != 3) {
                        throw new IllegalArgumentException("buttonTitles should be array of 3 elements");
                    }
                    if (buttonTitles[0] != null) {
                        Button negativeButton = (Button) findViewById(R.id.negativeButton);
                        negativeButton.setVisibility(View.VISIBLE);
                        negativeButton.setText(buttonTitles[0]);
                        negativeButton.setOnClickListener(v -> {
                            buttonPressed = true;
                            // The tracking event is sent only when a listener exists, so presses
                            // on a listener-less dialog are not tracked.
                            if (listener != null) {
                                listener.onNegativeClick(null);
                                trackAction("NegativeClick", message);
                            }
                            // cancel() leads to onStop, where the flag set above prevents a
                            // second, negative callback for the same close.
                            cancel();
                        });
                    }
                    if (buttonTitles[1] != null) {
                        Button neutralButton = (Button) findViewById(R.id.neutralButton);
                        neutralButton.setVisibility(View.VISIBLE);
                        neutralButton.setText(buttonTitles[1]);
                        neutralButton.setOnClickListener(v -> {
                            buttonPressed = true;
                            if (listener != null) {
                                listener.onNeutralClick(null);
                                trackAction("NeutralClick", message);
                            }
                            cancel();
                        });
                    }
                    if (buttonTitles[2] != null) {
                        Button positiveButton = (Button) findViewById(R.id.positiveButton);
                        positiveButton.setVisibility(View.VISIBLE);
                        positiveButton.setText(buttonTitles[2]);
                        positiveButton.setOnClickListener(v -> {
                            buttonPressed = true;
                            if (listener != null) {
                                listener.onPositiveClick(null);
                                trackAction("PositiveClick", message);
                            }
                            cancel();
                        });
                    }
                }

                @Override
                protected void onStop() {
                    // Dismissed without any button: treat as negative answer
                    if (!buttonPressed && listener != null) {
                        listener.onNegativeClick(null);
                    }
                    // Clears the click handlers on every stop, so the buttons stop referring to
                    // the lambdas that capture the listener and the dialog.
                    findViewById(R.id.negativeButton).setOnClickListener(null);
                    findViewById(R.id.neutralButton).setOnClickListener(null);
                    findViewById(R.id.positiveButton).setOnClickListener(null);
                    super.onStop();
                }
            };
            // Android requires the window feature to be requested before setContentView adds
            // content.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.personal_message_dialog);
            // A transparent background (color 0) removes the default window frame, so only the
            // layout's own drawing shows.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            // A back press or an outside touch can close the dialog. Such a close reaches onStop
            // with buttonPressed false and is reported as negative.
            dialog.setCancelable(true);
            TextView messageTextView = (TextView) dialog.findViewById(R.id.messageTextView);
            messageTextView.setText(message);
            dialog.show();
        } catch (WindowManager.BadTokenException ex) {
            //ignore
        } catch (Exception ex) {
            // BadTokenException is ignored above. Anything else, including the three-title check
            // thrown from onCreate, is recorded here instead of propagating.
            ErrorServices.save(ex);
        }
    }
}
