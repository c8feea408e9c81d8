/*
 * Exercises a client card's and a message's picture attachments under Robolectric. Small PNG files
 * are written to disk and then handed to the card as a gallery result, or placed in the message
 * folders. The tests wait for a clickable thumbnail and check that a tap starts
 * ImageSliderActivity. Another test switches the Drive setting on and checks that the device-level
 * switch stays off when the Google sign-in request is declined. Every test drains the main looper
 * after its clicks, and teardown drains it again and calls TimedWork.await() before the next test
 * starts.
 */
package guru.gnom_dev.ui.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CompoundButton;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import guru.gnom_dev.R;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.TimedWork;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.db.ShowcaseDA;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.misc.ExportUtils;
import guru.gnom_dev.misc.FileUtils;
import guru.gnom_dev.misc.ImageUtils;
import guru.gnom_dev.ui.activities.ImageSliderActivity;
import guru.gnom_dev.ui.activities.clients.ClientEditActivity;
import guru.gnom_dev.ui.activities.clients.ClientEditCommonPageFragment;
import guru.gnom_dev.ui.activities.settings.PreferenceComponentsActivity;

/**
 * A client's attachments: a picture picked from the gallery shows as a thumbnail and opens in the
 * slider; Google Drive, which this machine does not have, is offered and then stays off.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {

    /**
     * Each test starts after SignedInTestData.signIn(), with every showcase entry dismissed. The
     * png extension is also registered in Robolectric's MimeTypeMap, which starts empty, so a .png
     * file would otherwise have no known MIME type.
     */
    @Before
    public void setUp() {
        SignedInTestData.signIn();
        ShowcaseDA.getInstance().dismissAll();
        // the device knows its image types, as every phone does
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
    }

    /**
     * Drains the looper once more, then blocks in TimedWork.await(), so work a test left running
     * does not spill into the next test.
     */
    @After
    public void tearDown() throws Exception {
        idle();
        TimedWork.await();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls the condition up to 200 rounds. Each round drains the main looper and, if the
     * condition is still unmet, pauses with SystemClock.sleep and a 50 ms LockSupport park, giving
     * other threads real time to finish. It never fails by itself: once the rounds run out it
     * simply returns, and the caller's assertion reports the missing result. The final idle runs
     * whatever the finished work posted.
     */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            if (!done.getAsBoolean()) { SystemClock.sleep(50); java.util.concurrent.locks.LockSupport.parkNanos(50_000_000L); }
        }
        idle();
    }

    /** Lets the screen's delayed work (posted for later on the main thread) run. */
    private static void settle() {
        // idleFor moves the looper clock one second ahead and runs what falls due in that time.
        // Plain idle() runs only tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /**
     * Depth-first search for the first view with id imageView1 that has a tag and is clickable. It
     * returns null while no such view exists, which is the "not yet" answer waitFor polls on.
     */
    private static View findTagged(View v) {
        if (v.getId() == R.id.imageView1 && v.getTag() != null && v.isClickable()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findTagged(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void pickedPictureOpensInTheSlider() throws Exception {
        // An empty intent opens the card with no client extra.
        ClientEditActivity screen = Robolectric.buildActivity(ClientEditActivity.class, new Intent()).setup().get();
        idle();
        ClientEditCommonPageFragment page = null;
        // The page is found by type among the attached fragments; if several match, the last one
        // wins.
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (f instanceof ClientEditCommonPageFragment) page = (ClientEditCommonPageFragment) f;
        assertNotNull(page);

        // "add": Drive is off on this device, so the settings are offered first
        View add = screen.findViewById(R.id.addFileTextView);
        assertNotNull(add);
        add.performClick();
        idle();
        // getLatestDialog returns the most recent dialog, here the one the add click opened. Its
        // texts are searched for the use_google_drive_for_images string.
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(ShownTexts.find(offer.getWindow().getDecorView(), screen.getString(R.string.use_google_drive_for_images)) != null);
        offer.findViewById(R.id.positiveButton).performClick();
        idle();
        // Only the start of the settings screen is checked; that screen is not built here.
        assertEquals(PreferenceComponentsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // the gallery's answer: one picture
        File picture = new File(screen.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 40×30 ARGB bitmap compressed to PNG gives a real, decodable image file in the
            // cache folder.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The gallery's answer goes straight to the fragment's onActivityResult with request code
        // 125, RESULT_OK and the file URI as data, so no picker runs.
        page.onActivityResult(125, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        View root = screen.getWindow().getDecorView();
        // The thumbnail need not appear right away, so the test polls for it before looking it up.
        waitFor(() -> findTagged(root) != null);
        View thumbnail = findTagged(root);
        assertNotNull("no thumbnail", thumbnail);

        thumbnail.performClick();
        idle();
        Intent slider = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImageSliderActivity.class.getName(), slider.getComponent().getClassName());
        // Picasso takes its context from its provider, which the system creates at start
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // The slider is built from the intent the thumbnail tap recorded. Not finishing after
        // setup shows it accepted that intent.
        ImageSliderActivity shown = Robolectric.buildActivity(ImageSliderActivity.class, slider).setup().get();
        idle();
        assertFalse(shown.isFinishing());
    }

    @Test
    public void driveSwitchedOnWithoutGoogleAccountStaysOffOnThisDevice() {
        PreferenceComponentsActivity settings = Robolectric.buildActivity(PreferenceComponentsActivity.class).setup().get();
        // settle() rather than idle(), so the screen's delayed work has run before its rows are
        // searched.
        settle();
        View root = settings.getWindow().getDecorView();
        // The switch is reached through the parent of the "Google Drive" label, so the label and
        // its checkBoxView must share one parent.
        View driveRow = (View) ShownTexts.find(root, "Google Drive").getParent();
        CompoundButton drive = driveRow.findViewById(R.id.checkBoxView);
        drive.performClick();
        settle();
        // Two separate flags are checked: the use_GD setting turns on, while the device-level flag
        // below stays false.
        assertTrue(SettingsServices.getBool("use_GD", false));
        // no Google account: this device does not use it yet, the account row offers sign-in
        assertFalse(FileUtils.getUseGoogleDriveOnThisDevice());

        // signing in to Google is asked for first
        View account = ShownTexts.find(root, "Google Drive Account");
        while (!account.hasOnClickListeners()) account = (View) account.getParent();
        account.performClick();
        idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertNotNull(ShownTexts.find(ask.getWindow().getDecorView(), settings.getString(R.string.google_drive_permission_desc)));
        // Declining must leave the device flag off, the use_on_this_device checkbox unchecked and
        // the settings screen open.
        ask.findViewById(R.id.negativeButton).performClick();
        settle();
        assertFalse(FileUtils.getUseGoogleDriveOnThisDevice());
        View onDevice = (View) ShownTexts.find(root, settings.getString(R.string.use_on_this_device)).getParent();
        assertFalse(((CompoundButton) onDevice.findViewById(R.id.checkBoxView)).isChecked());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void savedPictureShowsWhenTheCardOpensAgain() throws Exception {
        // The client gets its id from initWithUID() and is saved through ClientServices. It is
        // then read back by id from ClientsDA, so the card opens with the stored record as its
        // client extra.
        ClientSynchEntity client = new ClientSynchEntity();
        client.name = "Jane Doe";
        client.appeal = "Jane";
        client.initWithUID();
        new ClientServices().saveClient(null, client, false);
        Intent open = new Intent().putExtra("client", ClientsDA.getInstance().getClientById(client.id));
        ClientEditActivity card = Robolectric.buildActivity(ClientEditActivity.class, open).setup().get();
        idle();
        ClientEditCommonPageFragment page = null;
        for (Fragment f : card.getSupportFragmentManager().getFragments())
            if (f instanceof ClientEditCommonPageFragment) page = (ClientEditCommonPageFragment) f;
        File picture = new File(card.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        page.onActivityResult(125, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The card is looked up through its window each time, and the wait ends once a bound
        // thumbnail is found.
        waitFor(() -> findTagged(card.getWindow().getDecorView()) != null);
        // Drive is offered; the user keeps the picture on this device only
        Dialog offer = ShadowDialog.getLatestDialog();
        assertNotNull(ShownTexts.find(offer.getWindow().getDecorView(), card.getString(R.string.use_google_drive_for_images)));
        offer.findViewById(R.id.negativeButton).performClick();
        idle();
        // The test relies on mainActionButton closing the card, checked with isFinishing, before
        // the card is reopened.
        card.findViewById(R.id.mainActionButton).performClick();
        idle();
        assertTrue(card.isFinishing());

        // Drive is off on this device: the stored picture is still shown when the card opens again
        open = new Intent().putExtra("client", ClientsDA.getInstance().getClientById(client.id));
        ClientEditActivity again = Robolectric.buildActivity(ClientEditActivity.class, open).setup().get();
        View root = again.getWindow().getDecorView();
        waitFor(() -> findTagged(root) != null);
        assertNotNull("no thumbnail", findTagged(root));
    }

    @Test
    public void messagePictureOnThisDeviceOpensInTheSlider() throws Exception {
        // A bare Activity is enough: the slider start is recorded on the activity that owns the
        // tapped view, and that is where the test reads it.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        MessageSynchEntity message = new MessageSynchEntity();
        message.targetId = "T";
        // The attachment name begins with the message's getIdFiles() value, which also names the
        // temp folder the file is copied into below.
        String name = message.getIdFiles() + "photo.png";
        message.setAttachmentsList(Collections.singletonList(new Pair<>(name, "")));
        // the message's picture is in its folder and in the message's temp folder
        File picture = ImageUtils.createFile(ExportUtils.getPathToMessageFiles(screen), name);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageUtils.copyFile(picture, ExportUtils.getPathToSpecificTempFiles(screen, message.getIdFiles()));
        View tapped = new View(screen);
        // The tag carries the attachment name; it is the only link between the tapped view and the
        // attachment list.
        tapped.setTag(name);

        FileUtils.openFiles(tapped, message);
        idle();
        Intent slider = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImageSliderActivity.class.getName(), slider.getComponent().getClassName());
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        ImageSliderActivity shown = Robolectric.buildActivity(ImageSliderActivity.class, slider).setup().get();
        idle();
        assertFalse(shown.isFinishing());
        // The pager holds exactly one page, matching the single attachment in the list.
        assertEquals(1, ((ViewPager) shown.findViewById(R.id.viewPager)).getAdapter().getCount());
    }
}
