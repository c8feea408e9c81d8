/*
 * Shows one pending push notification as a panel inside a host layout and runs the action attached
 * to it. update asks getPanelType, which needs a fast connection and an idle phone call, stores
 * the entity in currentPushEntity and returns its noteId as the panel type. show then builds the
 * panel once through getNotificationView and keeps it until hide clears it. Both panel buttons
 * hide the panel and delete the entity through PushNotificationsDA, after which the action button
 * dispatches on noteId. dispose detaches the button listeners and drops the activity and panel
 * references.
 */
package guru.gnom_dev.ui.activities.misc;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.PushNotificationsDA;
import guru.gnom_dev.entities_pack.PushEntity;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.VideoUtils;
import guru.gnom_dev.phone.PhoneCallService;
import guru.gnom_dev.ui.activities.WebViewActivity;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.activities.settings.PreferenceScheduleActivity;
import guru.gnom_dev.ui.activities.tutorial.HelpActivity;

import java.util.HashMap;
import java.util.Map;

public class NotificationButtonHelper {
    /**
     * Panel types share their numbers with PushEntity.noteId, because getPanelType returns noteId
     * unchanged and getNotificationView tests the literals 2 to 6; a new type needs both a case in
     * getPanelByType and a noteId branch in getNotificationView.
     */
    private static final int PANEL_TYPE_NONE = 0;
    private static final int PANEL_TYPE_ADD_GOOGLE_REVIEW = 2;
    private static final int PANEL_TYPE_SHOW_YOUTUBE = 3;
    private static final int PANEL_TYPE_SHOW_SHORT_INFO = 4;
    private static final int PANEL_TYPE_SHOW_LONG_INFO = 5;
    private static final int PANEL_TYPE_SHOW_WEB_LINK = 6;
    FragmentActivity parentActivity;
    private LinearLayout parentPanel;
    /**
     * The view currently attached to parentPanel; while it is non-null show reuses it instead of
     * building one, which is why hide resets it through clearNotificationPanel.
     */
    private LinearLayout notificationPanel;
    private int panelType = 0;
    private View deletePanelButton;
    private TextView actionButton;
    private PushEntity currentPushEntity;

    public NotificationButtonHelper(FragmentActivity parentActivity, LinearLayout parentPanel) {
        this.parentActivity = parentActivity;
        this.parentPanel = parentPanel;
    }

    /**
     * Strips listeners from the current panel and forgets it, so the next show inflates a fresh
     * view for whatever entity is current at that time.
     */
    private void clearNotificationPanel() {
        if (notificationPanel != null) {
            GUIUtils.removeAllListeners(notificationPanel);
            notificationPanel = null;
        }
    }

    private LinearLayout getNotificationView() {
        // The lambdas below read this local, not the field, so each view stays bound to the entity
        // it was built for.
        final PushEntity currentPushEntity = this.currentPushEntity;
        // Inflated without a parent because show attaches the result to parentPanel itself.
        LinearLayout notificationView = (LinearLayout) ((LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.panel_main_screen_notification, null);
        // The title goes into the payload only when an entity exists; otherwise the Show event is
        // tracked with an empty map.
        Map<String, String> trackingInfo = new HashMap<>();
        if (currentPushEntity != null) {
            ((TextView)notificationView.findViewById(R.id.notificationTitle)).setText(currentPushEntity.message);
            trackingInfo.put("title", currentPushEntity.message);
        }
        //отслеживаем показ
        TrackUtils.onAction(this, "Show", trackingInfo);


        deletePanelButton = notificationView.findViewById(R.id.deleteNotificationView);
        // Dismiss collapses the panel with an animation rather than hiding it at once, then
        // deletes the entity through PushNotificationsDA just as the action button does.
        deletePanelButton.setOnClickListener(view -> {
            hide(false);
            PushNotificationsDA.getInstance().remove(currentPushEntity);
            TrackUtils.onAction(deletePanelButton,"SetDoNotShow");
        });

        actionButton = notificationView.findViewById(R.id.notificationActionButton);
        //у короткого сообщения нет кнопки действия
        if (currentPushEntity.noteId == 4) {
            actionButton.setVisibility(View.GONE);
            return notificationView;
        }

        //возможно задана надпись на кнопке
        String actionButtonTitle = TextUtils.isEmpty(currentPushEntity.actionTitle) ? parentActivity.getString(R.string.show) : currentPushEntity.actionTitle;
        actionButton.setText(GUIUtils.getUnderlinedString(actionButtonTitle));
        actionButton.setOnClickListener(view -> {
            if (currentPushEntity != null) {
                // Hiding and deleting happen before the dispatch below, so the notification is
                // already consumed even if opening the store page, video, web page or dialog
                // throws.
                hide(true);
                TrackUtils.onAction(actionButton, "ActionOK");
                PushNotificationsDA.getInstance().remove(currentPushEntity);
                if (currentPushEntity.noteId == 2) {
                    //открываем страницу приложения в Google Play
                    GUIUtils.goToGooglePlay(parentActivity);
                }
                if (currentPushEntity.noteId == 3) {
                    //запускаем видео
                    VideoUtils.showYouTubeVideo(parentActivity, currentPushEntity.targetId);
                }
                if (currentPushEntity.noteId == 6) {
                    //просто выводим на экран ссылку в новом окне
                    WebViewActivity.start(parentActivity, currentPushEntity.targetId);
                }
                if (currentPushEntity.noteId == 5) {
                    //текст сообщения для диалога
                    final String resourceId = currentPushEntity.targetId;
                    //целевой экран, который надо открыть, закрыв диалог
                    final String targetActivity = currentPushEntity.targetActivity;

                    // noteId 5 shows targetId as the dialog text, with the label array holding
                    // only the OK text in its third slot; the target screen is resolved only when
                    // the positive click arrives.
                    new UserDialog().setShowImage(false).show(parentActivity, UserDialog.GNOM_EXPRESSION_HI, new String[]{null, null, parentActivity.getString(R.string.ok)}, resourceId, new DialogListener() {
                        @Override
                        public void onPositiveClick(Object ignored) {
                            try {
                                //вот тут мы уточняем, для какого экрана надо открыть новое окно
                                Class<?> targetActivityClass = getTargetActivity(targetActivity);
                                if (targetActivityClass != null) {
                                    parentActivity.startActivity(new Intent(parentActivity, targetActivityClass));
                                }
                                TrackUtils.onAction(NotificationButtonHelper.this, "LongInfoShown");
                            } catch (Exception exception) {
                                // Any exception from navigation or tracking is stored through
                                // ErrorServices instead of leaving the dialog callback.
                                ErrorServices.save(exception);
                            }
                        }
                    }, false);

                }
            }
        });
        return notificationView;
    }

    /**
     * Types 2 to 6 all share the same notification view; any other value, including a noteId
     * outside that range, gives null, and show then leaves parentPanel visible but empty.
     */
    private LinearLayout getPanelByType(int panelType) {
        switch (panelType) {
            case PANEL_TYPE_ADD_GOOGLE_REVIEW:
            case PANEL_TYPE_SHOW_LONG_INFO:
            case PANEL_TYPE_SHOW_SHORT_INFO:
            case PANEL_TYPE_SHOW_WEB_LINK:
            case PANEL_TYPE_SHOW_YOUTUBE:{
                return getNotificationView();
            }

        }

        return null;
    }

    /**
     * Side effect: sets currentPushEntity; the click handlers use the entity captured when the view was built.
     */
    private int getPanelType(){
        AccountUtils.getAccountStart();
        //показываем только при быстром соединении и без активного звонка
        if (!PhoneUtils.isConnectedFast(parentActivity) || !PhoneCallService.isIdle()) {
            return PANEL_TYPE_NONE;
        }

        long currentTime = System.currentTimeMillis();

        //проверяем, какое сообщение надо показать
        currentPushEntity = PushNotificationsDA.getInstance().getNotificationByType(PANEL_TYPE_NONE);
        if (currentPushEntity == null) {
            return PANEL_TYPE_NONE;
        }

        //если это - ссылка на уже показанный урок
        if (currentPushEntity.noteId == 6 && HelpActivity.isLessonShown(currentPushEntity.targetId)) {
            //удаляем уведомление
            PushNotificationsDA.getInstance().remove(currentPushEntity);
            // A type 6 link whose lesson HelpActivity reports as shown is deleted, and nothing is
            // displayed on this update.
            return PANEL_TYPE_NONE;
        }


        return currentPushEntity.noteId;
    }

    /**
     * Maps the screen name stored in a push entity to an activity class; only
     * "PreferenceScheduleActivity" is recognised, and null or every other name gives null.
     */
    final Class<?> getTargetActivity(String targetActivity) {
        if (targetActivity == null) {
            return null;
        }
        switch (targetActivity) {
            case "PreferenceScheduleActivity": {
                return PreferenceScheduleActivity.class;
            }
            default:{
                return null;
            }
        }
    }

    /**
     * true hides parentPanel at once (nothing to show, or after an action); false collapses it
     * with an animation (the dismiss button). In both cases the panel is forgotten so a later show
     * rebuilds it.
     */
    private void hide(boolean returnScreen) {
        if (parentPanel != null) {
            if (returnScreen) {
                parentPanel.setVisibility(View.GONE);
            } else {
                GUIUtils.collapse(parentPanel, 6);
            }
        }
        clearNotificationPanel();
    }

    /**
     * Always makes parentPanel visible but builds content only when no panel is attached, so
     * repeated update calls while a notification is pending keep the existing view and its
     * captured entity.
     */
    private void show(int panelType) {
        this.panelType = panelType;
        parentPanel.setVisibility(View.VISIBLE);

        if (notificationPanel == null) {
            // Clears whatever the host layout held before the notification view is added.
            parentPanel.removeAllViews();
            notificationPanel = getPanelByType(panelType);
            if (notificationPanel == null) {
                return;
            }

            parentPanel.addView(notificationPanel);
        }
    }

    /**
     * Removes the views and listeners and nulls the activity and panel references; update and show
     * dereference both, so dispose is meant to be the last call.
     */
    public void dispose(){
        if (parentPanel != null){
            parentPanel.removeAllViews();
        }

        parentPanel = null;
        parentActivity = null;

        if (deletePanelButton != null){
            deletePanelButton.setOnClickListener(null);
            deletePanelButton = null;
        }

        if (actionButton != null){
            actionButton.setOnClickListener(null);
            actionButton = null;
        }
    }

    /**
     * Entry point for the host screen: re-evaluates the pending notification and either hides the
     * panel or shows it.
     */
    public void update() {
        int newPanelType = getPanelType();
        if (newPanelType == PANEL_TYPE_NONE) {
            hide(true);
        } else {
            show(newPanelType);
        }
    }
}
