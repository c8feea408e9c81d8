/*
 * Lets a RecyclerView row be swiped sideways to uncover a strip of fixed-width buttons on its left
 * or right edge, and reports a tap on one of them to clickFactory as its command id and the row's
 * adapter position. The constructor derives the allowed swipe directions from how many buttons sit
 * on each side. During a swipe, onChildDraw installs a chain of touch listeners on the
 * RecyclerView: release, then down, then up. They latch which side is open, block row clicks while
 * it is, then close the row and look up the tapped button. The button rectangles used for that
 * lookup are set only by drawButtons, which runs when the host calls onDraw(Canvas).
 */
package guru.gnom_dev.ui.activities.misc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import guru.gnom_dev.R;

import java.util.List;

import rx.functions.Action2;

// ItemTouchHelper.Callback - handle swipe event
public class ListSwipeController extends ItemTouchHelper.Callback {
    private final Context context;
    private final List<ListSwipeButtonInfo> buttonInfos;
    /**
     * Set when the finger lifts or the gesture is cancelled; while it is set,
     * convertToAbsoluteDirection reports no direction, so the helper does not treat the release as
     * a finished swipe.
     */
    private boolean swipeBackVisible = false;
    /**
     * True from the down that starts a tap on open buttons until the matching up; while true,
     * onChildDraw takes the listener-only branch.
     */
    private boolean isSwiping;
    /**
     * Where the last down landed; the following up counts as a tap only if it stays within 50
     * pixels of this on both axes.
     */
    private float lastDowndX;
    private float lastDowndY;
    /**
     * Receives the tapped button's commandId and the row's adapter position; may be null, in which
     * case taps are ignored.
     */
    private Action2<String, Integer> clickFactory;
    /**
     * Which side's buttons are latched open; GONE means the row moves freely with the finger.
     */
    private ButtonsState buttonShowedState = ButtonsState.GONE;
    private RecyclerView.ViewHolder currentItemViewHolder = null;
    /**
     * Set by drawButtons; a tap is only dispatched after the buttons have been drawn with one side
     * open.
     */
    private boolean menuButtonVisible;
    /**
     * ItemTouchHelper swipe directions offered for every row; zeroed by resetSwipeState.
     */
    private int movementFlag;
    /**
     * Per-side button counts; each side's reveal width is its count times buttonWidth.
     */
    private int leftButtonsCount;
    private int rightButtonsCount;

    /**
     * Counts the buttons on each side once, so the counts and movementFlag stay fixed for the
     * lifetime of the controller.
     */
    public ListSwipeController(final Context context, List<ListSwipeButtonInfo> buttonInfos, Action2<String, Integer> clickFactory) {
        this.context = context;
        this.buttonInfos = buttonInfos;
        this.clickFactory = clickFactory;

        leftButtonsCount = 0;
        rightButtonsCount = 0;
        for (ListSwipeButtonInfo buttonInfo : buttonInfos) {
            if (buttonInfo.isLeft)
                leftButtonsCount++;
            else
                rightButtonsCount++;
        }

        // Swiping right uncovers the left buttons and swiping left uncovers the right ones; for
        // example, two left buttons and no right ones give RIGHT only, and an empty list gives no
        // swipe at all.
        movementFlag = (leftButtonsCount > 0 ? ItemTouchHelper.RIGHT : 0)
                | (rightButtonsCount > 0 ? ItemTouchHelper.LEFT : 0);
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag flags are 0, so rows can only be swiped, never reordered.
        return makeMovementFlags(0, movementFlag);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // not used, as the drag flags above are 0
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        // After a release, the flag stays set only while a side is open, so an open row keeps
        // blocking swipe completion; a release that opened nothing clears it on the first call.
        if (swipeBackVisible) {
            swipeBackVisible = buttonShowedState != ButtonsState.GONE;
            return 0;
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    // onDraw default swipe button, and register listener only
    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        Log.d("GNOM_LIST", "actionState=" + actionState + ", showedState=" + buttonShowedState + ",dX=" + dX);
        // While a side is open and no tap is in progress, dX is clamped so the helper's swipe-back
        // animation stops at the reveal width. For example, with two left buttons dX never drops
        // below 300 and the row stays open; with one right button it never rises above -150.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            //first swipe state
            if (buttonShowedState == ButtonsState.GONE || isSwiping) {
                Log.d("GNOM_LIST", "no redraw, listener only");
                setTouchListener(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            } else { //one button opened
                if (buttonShowedState == ButtonsState.LEFT_VISIBLE) dX = Math.max(dX, leftButtonsCount * buttonWidth);
                else if (buttonShowedState == ButtonsState.RIGHT_VISIBLE) dX = Math.min(dX, -rightButtonsCount * buttonWidth);
                Log.d("GNOM_LIST", "redraw for Buttons, newdX=" + dX);
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        }
        // With nothing open the row follows the raw dX in every action state, including the swipe
        // branch above, which draws nothing itself.
        if (buttonShowedState == ButtonsState.GONE) {
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
        // Remembered so that onDraw paints the buttons behind this row.
        currentItemViewHolder = viewHolder;
    }

    /**
     * Closes any open buttons and zeroes movementFlag, so getMovementFlags offers no swipe
     * direction afterwards; nothing in this class sets the flag again.
     */
    public void resetSwipeState() {
        buttonShowedState = ButtonsState.GONE;
        currentItemViewHolder = null;
        swipeBackVisible = false;
        movementFlag = 0;
    }

    /**
     * Replaces the RecyclerView's touch listener on every swipe frame, so the dX captured here is
     * the one from the latest frame before the finger lifts.
     */
    private void setTouchListener(final Canvas canvas, final RecyclerView recyclerView,
                                  final RecyclerView.ViewHolder viewHolder, final float dX,
                                  final float dY, final int actionState, final boolean isCurrentlyActive) {
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeBackVisible = event.getAction() == MotionEvent.ACTION_CANCEL
                        || event.getAction() == MotionEvent.ACTION_UP;
                if (swipeBackVisible) {
                    // Strict comparison against the reveal width: with one right button, dX = -200
                    // opens the right side, while exactly -150 leaves the state GONE.
                    if (dX < -rightButtonsCount * buttonWidth) buttonShowedState = ButtonsState.RIGHT_VISIBLE;
                    else if (dX > leftButtonsCount * buttonWidth) buttonShowedState = ButtonsState.LEFT_VISIBLE;

                    if (buttonShowedState != ButtonsState.GONE) {
                        // Moves the chain on to wait for the tap's down, and turns off clicks on
                        // every visible row so that the tap reaches the buttons instead of the
                        // row.
                        setTouchDownListener(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                        setItemsClickable(recyclerView, viewHolder, false);
                    }
                }
                // Returns false so that the RecyclerView and ItemTouchHelper still receive every
                // event.
                return false;
            }
        });
    }

    /**
     * Second link of the chain: on ACTION_DOWN it records the position, arms the up listener and
     * marks a tap in progress; other events pass through unchanged.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setTouchDownListener(final Canvas canvas, final RecyclerView recyclerView,
                                      final RecyclerView.ViewHolder viewHolder, final float dX,
                                      final float dY, final int actionState, final boolean isCurrentlyActive) {
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    lastDowndX = event.getX();
                    lastDowndY = event.getY();
                    setTouchUpListener(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    isSwiping = true;
                }
                return false;
            }
        });
    }

    /**
     * Last link of the chain: on ACTION_UP it draws the row closed, removes the chain, restores
     * row clicks and dispatches the tapped button if the gesture was a tap.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setTouchUpListener(final Canvas canvas,
                                    final RecyclerView recyclerView,
                                    final RecyclerView.ViewHolder viewHolder,
                                    final float dX, final float dY,
                                    final int actionState, final boolean isCurrentlyActive) {
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    isSwiping = false;
                    // Calls the base class drawing from inside the anonymous listener with dX 0,
                    // snapping the row back to its resting position.
                    ListSwipeController.super.onChildDraw(canvas, recyclerView, viewHolder, 0F, dY, actionState, isCurrentlyActive);
                    // Installs a listener that consumes nothing, so later touches no longer go
                    // through this chain until the next swipe installs it again.
                    recyclerView.setOnTouchListener((v1, event1) -> false);
                    setItemsClickable(recyclerView, viewHolder, true);
                    swipeBackVisible = false;

                    if (clickFactory != null && menuButtonVisible && clickFactory != null) {
                        // Example: a down at (400, 90) and an up at (430, 120) move 30 on each
                        // axis and count as a tap; an up at (460, 90) moves 60 and dispatches
                        // nothing.
                        if (Math.abs(event.getX() - lastDowndX) < 50F && Math.abs(event.getY() - lastDowndY) < 50F) {
                            ListSwipeButtonInfo button = getClickedButton(event.getX(), event.getY());
                            // The state is still LEFT_VISIBLE or RIGHT_VISIBLE here because it is
                            // cleared only after this check; moving the reset above would stop
                            // every click.
                            if (button != null && (buttonShowedState == ButtonsState.LEFT_VISIBLE || buttonShowedState == ButtonsState.RIGHT_VISIBLE))
                                clickFactory.call(button.commandId, viewHolder.getAdapterPosition());
                        }
                    }
                    buttonShowedState = ButtonsState.GONE;
                    currentItemViewHolder = null;
                }
                return false;
            }

            // The first button of the open side whose rectangle contains the point wins.
            private ListSwipeButtonInfo getClickedButton(float x, float y) {
                for (ListSwipeButtonInfo button : buttonInfos) {
                    // Matches only buttons on the open side: isLeft must equal whether the left
                    // side is the open one.
                    if (button.isLeft == (buttonShowedState == ButtonsState.LEFT_VISIBLE)
                            && button.buttonRect.contains(x, y)) {
                        return button;
                    }
                }
                return null;
            }
        });
    }

    private void setItemsClickable(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, boolean isClickable) {
        Log.d("GNOM_LIST", "set clickable=" + isClickable);
        // Applies to every attached child of the RecyclerView, not only the swiped row.
        for (int i = 0; i < recyclerView.getChildCount(); ++i) {
            recyclerView.getChildAt(i).setClickable(isClickable);
        }
    }

    /**
     * Width of each button in canvas pixels; also the unit of the reveal thresholds.
     */
    private static final float buttonWidth = 150F;

    // draws the swipe buttons of the current item
    private void drawButtons(Canvas canvas, RecyclerView.ViewHolder viewHolder) {
        // Left buttons are laid out from the row's left edge in list order; right buttons are
        // packed against the right edge, also in list order. Both sides are drawn whatever the
        // state.
        View itemView = viewHolder.itemView;
        Paint p = new Paint();

        int rightIndx = 0;
        int leftIndx = 0;
        RectF buttonRect;
        for (ListSwipeButtonInfo button : buttonInfos) {
            if (button.isLeft) {
                // The i-th left button spans left + i*150 to left + (i+1)*150; the pre-increment
                // in the right edge advances leftIndx for the next one.
                buttonRect = new RectF(itemView.getLeft() + leftIndx * buttonWidth,
                        itemView.getTop(),
                        itemView.getLeft() + ++leftIndx * buttonWidth,
                        itemView.getBottom());
            } else {
                // Example with two right buttons and a row whose right edge is 1080: the first
                // spans 780 to 930 and the second 930 to 1080.
                buttonRect = new RectF(
                        itemView.getRight() - (rightButtonsCount - rightIndx) * buttonWidth,
                        itemView.getTop(),
                        itemView.getRight() - (rightButtonsCount - rightIndx - 1) * buttonWidth,
                        itemView.getBottom());
                rightIndx++;
            }
            // Stored on the button so that getClickedButton can hit-test the same rectangle that
            // was painted.
            button.buttonRect = buttonRect;
            p.setColor(ContextCompat.getColor(context, button.backColor));

            canvas.drawRect(buttonRect, p);
            drawImage(canvas, button);
        }

        // Buttons may be drawn while the state is GONE, so the flag records whether a side was
        // actually open at draw time.
        menuButtonVisible = buttonShowedState == ButtonsState.LEFT_VISIBLE || buttonShowedState == ButtonsState.RIGHT_VISIBLE;
    }

    private void drawImage(Canvas canvas, ListSwipeButtonInfo button) {
        // The button's image may be a vector or a bitmap.
        final Drawable vectorDrawable = ContextCompat.getDrawable(context, button.imageResourceId);
        // The cast applies before the integer arithmetic: a 150-wide button gives 150 * 4 / 20 =
        // 30, so the icon is a 60 by 60 square centred in the button.
        int width = (int) (button.buttonRect.right - button.buttonRect.left) * 4 / 20;

        int centerX = (int) (button.buttonRect.left + (button.buttonRect.right - button.buttonRect.left) / 2);
        int centerY = (int) (button.buttonRect.top + (button.buttonRect.bottom - button.buttonRect.top) / 2);
        // Calling mutate() before tinting keeps the tint from spreading to other uses of the same
        // drawable resource.
        DrawableCompat.setTint(vectorDrawable.mutate(), ContextCompat.getColor(context, R.color.btn_green_txt));
        vectorDrawable.setBounds(centerX - width, centerY - width, centerX + width, centerY + width);
        vectorDrawable.draw(canvas);
    }

    /**
     * Centres the text horizontally in the rectangle; with size 60 the baseline sits 30 pixels
     * below the centre.
     */
    private void drawText(String text, Canvas c, RectF button, Paint p) {
        int textSize = 60;
        p.setColor(Color.WHITE);
        p.setAntiAlias(true);
        p.setTextSize(textSize);

        float textWidth = p.measureText(text);
        c.drawText(text, button.centerX() - (textWidth / 2), button.centerY() + (textSize / 2), p);
    }

    /**
     * Paints nothing when no row has been drawn since the last reset or button tap.
     */
    public void onDraw(Canvas c) {
        if (currentItemViewHolder != null)
            this.drawButtons(c, currentItemViewHolder);
    }

    enum ButtonsState {
        GONE,
        LEFT_VISIBLE,
        RIGHT_VISIBLE
    }
}
