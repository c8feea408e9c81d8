/*
 * Shows one stored push notification as a panel with a title, an action button and a delete
 * control. updateParameters loads the notification by the "id" in the given bundle and closes the
 * screen if none is found; otherwise it sets the title and button text. Both click handlers use
 * the currentPushEntity set there. Delete removes the stored notification and closes. The action
 * also removes it, then, depending on noteId, opens the store page, a video, a web page or a
 * dialog of longer text, before closing.
 */
package guru.gnom_dev.ui.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.PushNotificationsDA;
import guru.gnom_dev.entities_pack.PushEntity;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.VideoUtils;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.fragments.GnomFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity_ScreenNotificationFragment extends GnomFragment {

	private static final int PANEL_TYPE_NONE = 0;

	private static final int PANEL_TYPE_ADD_GOOGLE_REVIEW = 2;
	private static final int PANEL_TYPE_SHOW_YOUTUBE = 3;
	private static final int PANEL_TYPE_SHOW_SHORT_INFO = 4;
	private static final int PANEL_TYPE_SHOW_LONG_INFO = 5;
	private static final int PANEL_TYPE_SHOW_WEB_LINK = 6;

	public MainActivity_ScreenNotificationFragment() { }

	public static MainActivity_ScreenNotificationFragment newInstance() {
		return new MainActivity_ScreenNotificationFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private int panelType = PANEL_TYPE_NONE;
	/**
	 * Set by updateParameters; both click handlers dereference it, so they rely on that call
	 * having found an entity.
	 */
	private PushEntity currentPushEntity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main_screen_notification, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	protected void updateParameters(Bundle fragmentParam) {
		// A bundle without "id" yields 0, which is passed to getById; a null result closes the
		// screen.
		long id = fragmentParam.getLong("id", 0);

		currentPushEntity = PushNotificationsDA.getInstance().getById(id);
		if (currentPushEntity == null) {
			finish();
			return;
		}
		notificationTitle.setText(currentPushEntity.message);
		// The literal 4 equals PANEL_TYPE_SHOW_SHORT_INFO, so short-info notices show only their
		// message, with no button.
		actionButton.setVisibility(currentPushEntity.noteId == 4 ? View.GONE : View.VISIBLE);
		// An empty or null actionTitle falls back to the R.string.show text, which is then shown
		// underlined.
		String actionTitle = TextUtils.isEmpty(currentPushEntity.actionTitle) ? getString(R.string.show) : currentPushEntity.actionTitle;
		actionButton.setText(GUIUtils.getUnderlinedString(actionTitle));
		TrackUtils.onAction(this, "Show", "t", currentPushEntity.message);
	}

	@BindView(R.id.notificationActionButton)
	public TextView actionButton;

	@BindView(R.id.notificationTitle)
	public TextView notificationTitle;

	@OnClick(R.id.deleteNotificationView)
	public void onDeleteClick() {
		PushNotificationsDA.getInstance().remove(currentPushEntity);
		TrackUtils.onAction(this, "SetDoNotShow");
		finish();
	}

	@OnClick(R.id.notificationActionButton)
	public void onActionClick() {
		TrackUtils.onAction(actionButton, "ActionOK");
		// The notification is removed before dispatch, for every noteId, including values that
		// match no branch below.
		PushNotificationsDA.getInstance().remove(currentPushEntity);
		// These are separate ifs, but the constants are distinct, so at most one branch runs.
		if (currentPushEntity.noteId == PANEL_TYPE_ADD_GOOGLE_REVIEW) {
			GUIUtils.goToGooglePlay(getContext());
		}
		if (currentPushEntity.noteId == PANEL_TYPE_SHOW_YOUTUBE) {
			VideoUtils.showYouTubeVideo(getActivity(), currentPushEntity.targetId);
		}

		if (currentPushEntity.noteId == PANEL_TYPE_SHOW_WEB_LINK) {
			WebViewActivity.start(getActivity(), currentPushEntity.targetId);
		}

		if(currentPushEntity.noteId == PANEL_TYPE_SHOW_LONG_INFO) {
			try {
				// The description is either a JSON object or plain text
				JSONObject json = null;
				// Text that is not a JSON object, or a null description, throws here; the error is
				// swallowed and json stays null. For example, "Hello" becomes the dialog text as
				// is, with default button labels and no link.
				try {
					json = new JSONObject(currentPushEntity.description);
				} catch (Exception e) {

				}
				// A JSON description without "m" throws JSONException, which is logged before the
				// screen closes.
				String text = (json != null) ? json.getString("m") : currentPushEntity.description;
				// Empty text is logged and the method returns before finish(), so the screen stays
				// open.
				if (TextUtils.isEmpty(text)) {
					ErrorServices.save("NotificationButtonHelperError", "BadText", 0, currentPushEntity.toString());
					return;
				}
				// optString returns "" when "url" is absent, and isEmpty treats that the same as
				// no link.
				final String url = json != null ? json.optString("url") : null;
				final String okName = json != null ? json.optString("ok", getString(R.string.ok)) : getString(R.string.ok);
				final String cancelName = json != null ? json.optString("cancel", getString(R.string.cancel)) : getString(R.string.cancel);
				// The cancel label is shown only when a link exists, the middle button is always
				// null, and OK is last. For example, {"m":"Hi","url":"u"} gives Cancel and OK, and
				// OK opens u.
				new UserDialog().setShowImage(false).show(getActivity(), UserDialog.GNOM_EXPRESSION_HI, new String[] { TextUtils.isEmpty(url) ? null : cancelName, null, okName }, text, new DialogListener() {
					@Override
					public void onPositiveClick(Object data) {
						try {
							if (!TextUtils.isEmpty(url)) {
								WebViewActivity.start(MainActivity_ScreenNotificationFragment.this.getActivity(), url);
							}
							// Here this is the dialog listener, not the fragment, so the tracking
							// call receives the listener.
							TrackUtils.onAction(this, "LongInfoShown", "p", url);
						} catch (Exception e) {
							ErrorServices.save(e);
						}
					}
				}, false);
			} catch (JSONException e) {
				ErrorServices.save(e);
			}
		}
		finish();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
