/*
 * Shows the help screen, where each tap opens a web page, starts a support chat or feedback
 * through AccountServices, opens the store page, or sends a diagnostic dump. Web pages open in
 * WebViewActivity, which gets the address under the "target" extra. The page addresses are public
 * static strings built from the API web point, the locale string and, for account pages, the
 * stored user name. isLessonShown checks an address against the list kept in ExtendedPreferences.
 * Views and clicks are wired by HelpActivity_ViewBinding, whose handler calls must match the
 * method names here.
 */
package guru.gnom_dev.ui.activities.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import java.util.Arrays;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.AccountServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.FileStoredSettings;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.gpb.util.Base64;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.VideoUtils;
import guru.gnom_dev.network.GnomApi;
import guru.gnom_dev.ui.activities.WebViewActivity;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;

public class HelpActivity extends GnomActionBarActivity {
    /**
     * Read once, when the class is first loaded, so every account address below carries the user
     * name stored at that moment; a later change to the stored name does not reach them.
     */
    private static String _userName = FileStoredSettings.get("__USER_NAME__");
    /**
     * Every address is the web point plus the locale string plus a path, evaluated in the static
     * initializer, so DBTools.getContext() is called as soon as the class is first used.
     */
    public static String WEB_CABINET_PAGE = GnomApi.getWebPoint() + DBTools.getContext().getString(R.string.locale) + "/Account?email=" + _userName + "&mode=android";
    public static String WEB_IMPORT_CLIENT_PAGE = GnomApi.getWebPoint() + DBTools.getContext().getString(R.string.locale) + "/Import/Clients?email=" + _userName + "&mode=android";
    public static String WEB_PAYMENT_PAGE = GnomApi.getWebPoint() + DBTools.getContext().getString(R.string.locale) + "/Payment/Features?email=" + _userName + "&mode=android";
    /**
     * Unlike the three account addresses above, this one ends at the email and carries no
     * mode=android parameter.
     */
    public static String WEB_TEMPLATES_PAGE = GnomApi.getWebPoint() + DBTools.getContext().getString(R.string.locale) + "/Templates?email=" + _userName;
    /**
     * The blog article addresses differ only in their trailing BPage id; onArticleClick chooses
     * among several of them by button.
     */
    public static String INFO_PANEL_PAGE = GnomApi.getWebPoint() + DBTools.getContext().getString(R.string.locale) + "/blog/BPage/2519335474210934989";
    public static String START_LEARN_PAGE = GnomApi.getWebPoint() + DBTools.getContext().getString(R.string.locale) + "/blog/BPage/2519337216033586154";
    public static String QA_PAGE = GnomApi.getWebPoint() + DBTools.getContext().getString(R.string.locale) + "/Support";
    public static String BLOG_PAGE = GnomApi.getWebPoint() + DBTools.getContext().getString(R.string.locale) + "/blog";
    public static String SCHEDULE_SETTINGS_PAGE = GnomApi.getWebPoint() + DBTools.getContext().getString(R.string.locale) + "/blog/BPage/2519499579965641290";
    public static String PERSONAL_SMS_PAGE = GnomApi.getWebPoint() + DBTools.getContext().getString(R.string.locale) + "/blog/BPage/2519500136256399312";
    public static String PROFIT_LOSS_PAGE = GnomApi.getWebPoint() + DBTools.getContext().getString(R.string.locale) + "/blog/BPage/2519335524692036821";//profitLossStat
    public static String EXTRA_TOUCH_PAGE = GnomApi.getWebPoint() + DBTools.getContext().getString(R.string.locale) + "/blog/BPage/2519500123276739089";//extra touch point
    public static String SMS_TO_GROUP_PAGE = GnomApi.getWebPoint() + DBTools.getContext().getString(R.string.locale) + "/blog/BPage/2519330346374463516";//sms to group
    public static String CLIENT_DATES_PAGE = GnomApi.getWebPoint() + DBTools.getContext().getString(R.string.locale) + "/blog/BPage/2519306972233591001";//client dates
    /**
     * Uses a fixed en path segment instead of the locale string, so the address is the same for
     * every locale.
     */
    public static String PRIVACY_PAGE =  GnomApi.getWebPoint() +  "en/Page/Details/privacy-policy";
    public static String MESSAGING_HELP =  GnomApi.getWebPoint() +  DBTools.getContext().getString(R.string.locale) + "/Page/Details/d0d9fcdccaf8a0f5";
    /**
     * SMS sending problems are covered by the messaging help page.
     */
    public static String SMS_ISSUES_PAGE = MESSAGING_HELP;
    public static String TARIFF_HELP =  GnomApi.getWebPoint() +  DBTools.getContext().getString(R.string.locale) + "/Page/Details/t0f5d0d9fcdccaf8";
    @BindView(R.id.waImageView) View waImageView;
    @BindView(R.id.tgImageView) View tgImageView;
    @BindView(R.id.maxImageView) View maxImageView;
    @BindView(R.id.tutorialButton) View tutorialButton;
    /**
     * The title is the version label plus the version name, lower-cased; for example a label
     * "Version" and a name "2.5" give "version 2.5".
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setTitle((getString(R.string.version) + " " + GUIUtils.getApplicationVersionName(this)).toLowerCase());
        // This chat icon shows only when GUIUtils reports the app installed; GONE takes it out of
        // the layout, so its click handler cannot be reached.
        maxImageView.setVisibility(GUIUtils.isMaxInstalled() ? View.VISIBLE : View.GONE);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A lesson counts as shown when its page address stands among the addresses stored under
     * SHOWN_LESSONS, one per line.
     */
    public static boolean isLessonShown(String target) {
        // Null or empty addresses are never counted as shown.
        if (TextUtils.isEmpty(target))
            return false;
        String shown = ExtendedPreferences.get(ExtendedPreferences.SHOWN_LESSONS, "");
        // With SHOWN_LESSONS holding "a\nb", split gives [a, b], so "b" counts as shown and "c"
        // does not; the match is exact, so an address with extra spaces or only a prefix fails.
        // When nothing is stored, the default splits into one empty element, which a non-empty
        // target cannot equal.
        return Arrays.asList(shown.split("\n")).contains(target);
    }

    @OnClick(R.id.tutorialButton) public void onTutorialButtonClick() {
        TutorialsHeadsActivity.start(HelpActivity.this);
    }

    @OnClick(R.id.qaButton) public void onQAClick() {
        Intent intent = new Intent(this, WebViewActivity.class);
        // WebViewActivity reads the address from the "target" extra; every page-opening handler
        // here uses that same key.
        intent.putExtra("target", QA_PAGE);
        startActivity(intent);
    }
    @OnClick(R.id.updateButton) public void onUpdateClick() {
        GUIUtils.goToGooglePlay(this);
    }

    @OnClick(R.id.waImageView) public void onWaChatClick() {
       AccountServices.startWASupport(this);
    }
    @OnClick(R.id.tgImageView) public void onTgChatClick() {
       AccountServices.startTgSupportChat(this);
    }
    @OnClick(R.id.maxImageView) public void onMaxChatClick() {
        AccountServices.startMaxSupportChat(this);
    }

    private String getEncodedEmail(){
       return encode(FileStoredSettings.get("__USER_NAME__", ""));
    }
    private String encode(String data){
        return Base64.encode(data.getBytes());
    }

    @OnClick(R.id.writeEmailButton) public void onWriteEmailButtonClick() {
        int[] buttonsSettings = {R.string.no, 0, R.string.start_chat};
        new UserDialog().show(this, UserDialog.GNOM_EXPRESSION_ASK, buttonsSettings, getString(R.string.start_tech_chat_explain),
                new DialogListener() {
                    // Agreeing starts the same support chat as tapping the waImageView icon.
                    @Override public void onPositiveClick(Object arg) {//technical support
                        onWaChatClick();
                    }

                    // Declining does not just close the dialog; it still leads to
                    // AccountServices.sendFeedback.
                    @Override public void onNegativeClick(Object args) {//e-mail
                        AccountServices.sendFeedback(HelpActivity.this);
                    }}
                , true);
    }

    @OnClick(R.id.sendLogButton) public void onSendLogButtonClick() {
        // sendDump is called on a new thread instead of the UI thread; each tap starts its own
        // thread.
        new Thread(() -> {
            String result = ErrorServices.sendDump();
            // An empty result means the send succeeded and the success text is shown; any other
            // result is shown as it is.
            GUIUtils.makeSnack(HelpActivity.this, TextUtils.isEmpty(result) ? getString(R.string.operation_succeed) : result);
        }).start();
    }
    @OnClick(R.id.gotoBlogButton) public void onGotoBlogButtonClick() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("target", BLOG_PAGE);
        startActivity(intent);
    }
    @OnClick(R.id.privacyPolicyButton) public void onPrivatcyPolicyClick() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("target", PRIVACY_PAGE);
        startActivity(intent);
    }
    @OnClick(R.id.gotoInstaButton) public void onGotoInstaButtonClick() {
        GUIUtils.gotoInstagram(this);
        // Records the tap under GoInstagramFromHelp with the value 1 each time.
        ErrorServices.saveUserActionInfo("GoInstagramFromHelp", "1");
    }
    @OnClick(R.id.gotoVideoButton) public void onGotoVideoButtonClick(View v) {
        VideoUtils.showYouTubeVideo(this, 0);
    }


    @OnClick({R.id.startWorkButton, R.id.scheduleButton, R.id.personalizationButton, R.id.callPanelButton, R.id.clientDatesButton, R.id.msgAfterMeetingButton})
    @Optional public void onArticleClick(View v) {
        Intent intent = new Intent(this, WebViewActivity.class);
        String s = "";
        // Picks the article address from the clicked id; for example scheduleButton opens
        // SCHEDULE_SETTINGS_PAGE. An id outside these cases would leave the target as an empty
        // string.
        switch (v.getId()){
            case R.id.callPanelButton:
                s = HelpActivity.INFO_PANEL_PAGE;
                break;
            case R.id.clientDatesButton:
                s = HelpActivity.CLIENT_DATES_PAGE;
                break;
            case R.id.startWorkButton:
                s = HelpActivity.START_LEARN_PAGE;
                break;
            case R.id.personalizationButton:
                s = HelpActivity.PERSONAL_SMS_PAGE;
                break;
            case R.id.scheduleButton:
                s = HelpActivity.SCHEDULE_SETTINGS_PAGE;
                break;
            case R.id.msgAfterMeetingButton:
                s = HelpActivity.EXTRA_TOUCH_PAGE;
                break;
        }
        intent.putExtra("target", s);
        startActivity(intent);
    }

}
