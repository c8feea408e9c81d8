package guru.gnom_dev.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import guru.gnom_dev.R;
import guru.gnom_dev.SignedInTestData;

/**
 * The rich text editor as a rich-text field opens it (extras "value" and "fldId", as
 * CustomFieldsService.createPanelRichEdit puts them): a stored text opens read-only; what the
 * editor page reports as typed is handed back with the field id; back with changes asks first.
 * The editor page itself is a WebView; its reports arrive as the page's "re-callback://" URLs.
 */
@RunWith(RobolectricTestRunner.class)
public class RichEditActivityTest {

    @Before
    public void signIn() {
        SignedInTestData.signIn();
    }

    @After
    public void idleAfter() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RichEditActivity open(String value) {
        Intent intent = new Intent(SignedInTestData.context(), RichEditActivity.class)
                .putExtra("value", value).putExtra("fldId", "fld-7");
        return Robolectric.buildActivity(RichEditActivity.class, intent).setup().get();
    }

    /** What the editor page sends when its text changes. */
    private static void pageReportsText(RichEditActivity activity, String html) {
        WebView editor = activity.findViewById(R.id.editor);
        shadowOf(editor).getWebViewClient().shouldOverrideUrlLoading(editor, "re-callback://" + Uri.encode(html));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storedTextOpensReadOnlyAndTheEditedTextGoesBackWithTheField() {
        RichEditActivity activity = open("<b>Old</b>");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.save).getVisibility());

        activity.findViewById(R.id.editButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.save).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.action_delete).getVisibility());

        pageReportsText(activity, "<b>New</b> text");
        activity.findViewById(R.id.save).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("<b>New</b> text", result.getStringExtra("value"));
        assertEquals("fld-7", result.getStringExtra("fldId"));
    }

    @Test
    public void unchangedSaveCancelsDeleteEmptiesAndBackWithChangesAsks() {
        RichEditActivity unchanged = open("<b>Old</b>");
        unchanged.findViewById(R.id.editButton).performClick();
        unchanged.findViewById(R.id.save).performClick();
        assertTrue(unchanged.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).getResultCode());

        RichEditActivity deleting = open("<b>Old</b>");
        deleting.findViewById(R.id.action_delete).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(deleting).getResultCode());
        assertEquals("", shadowOf(deleting).getResultIntent().getStringExtra("value"));

        // a new text opens ready to type; back after typing asks, "yes" keeps the text
        RichEditActivity typing = open(null);
        assertEquals(View.VISIBLE, typing.findViewById(R.id.save).getVisibility());
        pageReportsText(typing, "Call back on Monday");
        typing.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!typing.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertTrue(typing.isFinishing());
        assertEquals("Call back on Monday", shadowOf(typing).getResultIntent().getStringExtra("value"));
    }
}
