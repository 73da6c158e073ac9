/*
 * Checks that FileDialogs.instance's validateFileName returns a specific message for each rejected
 * name and an empty string for an accepted one.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.galrera.motiv.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDialogsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void validateFileNameRejectsEmptySlashAndLeadingPeriod() {
        FileDialogs dialogs = FileDialogs.instance;
        // A name of only spaces counts as empty. A slash gives the slash message even with a
        // leading space, and a plain name with an inner space passes.
        assertEquals(context.getString(R.string.txt_filename_empty_message), dialogs.validateFileName(context, "   "));
        assertEquals(context.getString(R.string.txt_filename_slash_character_message), dialogs.validateFileName(context, " /clip"));
        assertEquals(context.getString(R.string.txt_filename_leading_period_message), dialogs.validateFileName(context, ".clip"));
        assertEquals("", dialogs.validateFileName(context, "My clip"));
    }
}
