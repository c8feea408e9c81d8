package guru.gnom_dev.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A file the app shares (an export, an invoice) gets a content URI of the file provider that
 * another app reaches it by (name, size and type of the file behind it).
 */
@RunWith(RobolectricTestRunner.class)
public class GnomFileProviderTest {

    @Test
    public void sharedFileIsReadableThroughItsContentUri() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ProviderInfo info = new ProviderInfo();
        info.authority = "guru.gnom_dev.misc.GnomFileProvider";
        info.grantUriPermissions = true;
        info.exported = false;
        Robolectric.buildContentProvider(GnomFileProvider.class).create(info);

        File file = new File(context.getCacheDir(), "invoice.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("invoice 42".getBytes(StandardCharsets.UTF_8));
        }
        Uri uri = FileUtils.getFileUri(context, file);
        assertEquals("content", uri.getScheme());
        assertEquals(info.authority, uri.getAuthority());
        assertEquals("/cache/invoice.txt", uri.getPath());
        // the receiving app asks the provider for the file's name, size and type
        assertEquals("text/plain", context.getContentResolver().getType(uri));
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("invoice.txt", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }
}
