/*
 * Tests the button file, a text file of [Title] page headers and 'Label: LEDn:...;BUTTONn:...'
 * entries. The file is picked through a GET_CONTENT request started by long-pressing the page
 * title. Picking stores the address under buttonfile in the freeplan2.ini preferences, shows the
 * first page, labels and colours the buttons and queues their LED commands. Later starts reload
 * the stored address without the picker. When the stored file is gone, a default file is written
 * to Documents and the picker opens. Paging, the per-page entry limit and the commands a click
 * runs are checked as well.
 */
package com.example.freeplan2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ButtonFileTest extends AppTest {

    /** Long-presses the page title and answers the picker with a file holding the text. */
    private File pick(MainActivity activity, String text) throws Exception {
        File file = new File(activity.getFilesDir(), "buttons.txt");
        Files.write(file.toPath(), text.getBytes());
        pick(activity, Uri.fromFile(file));
        return file;
    }

    /** Long-presses the page title and answers the picker with that address. */
    private static void pick(MainActivity activity, Uri address) {
        activity.findViewById(R.id.b_page2).performLongClick();
        // Taking the recorded start also removes it, so a later call sees only newer requests.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(address));
    }

    private static String text(MainActivity activity, int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void pickedFileLoadsAndClickRunsItsCommands() throws Exception {
        MainActivity activity = start();
        // The blank line after the first entry must be skipped; A, B and C each get a button.
        File file = pick(activity, "[Sterren]\nA: LED1:state=off:color=255;BUTTON1:state=toggle;BUTTON2:state=off;"
                + "BUTTON3:state=on\n\nB: LED2:state=on\nC: LED3:state=on\n");
        assertEquals(Uri.fromFile(file).toString(),
                activity.getSharedPreferences("freeplan2.ini", 0).getString("buttonfile", ""));
        assertEquals("Sterren", text(activity, R.id.b_page2));
        assertEquals("A", activity.buttons[0].btn.getText().toString());
        assertEquals("B", activity.buttons[1].btn.getText().toString());
        assertEquals("C", activity.buttons[2].btn.getText().toString());
        // Only three entries, so the fourth button is hidden.
        assertEquals(View.INVISIBLE, activity.buttons[3].btn.getVisibility());
        assertEquals(color(activity, R.color.black), background(activity.buttons[0].btn));
        // Colour follows each entry's initial state: A is off and black, B is on and Dark_Red.
        assertEquals(color(activity, R.color.Dark_Red), background(activity.buttons[1].btn));
        // Loading sends each entry's LED state. LED1 with color=255 gives :PLc00000255# then
        // :PLf00#, so LEDn is numbered n-1 in two digits and the colour is padded to eight digits.
        // LED2 and LED3 are on, giving :PLo01# and :PLo02#.
        assertEquals(":PLc00000255#:PLf00#:PLo01#:PLo02#", sent(activity));

        // A's BUTTONn parts act on buttons[n]: BUTTON1 toggles B from on to off, BUTTON2 forces C
        // off and BUTTON3 switches on the hidden fourth button; its LED1 part is not sent again.
        activity.buttons[0].btn.performClick();
        assertFalse(activity.buttons[1].state);
        assertFalse(activity.buttons[2].state);
        assertTrue(activity.buttons[3].state);
        assertEquals(":PLf01#:PLf02#:PLo03#", sent(activity));
    }

    @Test
    public void storedFileLoadsAgainAtNextStart() throws Exception {
        Uri document = Uri.parse("content://com.example.documents/document/buttons.txt");
        List<Thread> readers = new ArrayList<>();
        // Each open of the document records the thread that reads it.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(document, () -> {
            readers.add(Thread.currentThread());
            return new ByteArrayInputStream("[Sterren]\nA: LED1:state=on\n".getBytes());
        });
        // The first start picks the document; the second start below must read it again from
        // preferences.
        pick(start(), document);

        MainActivity activity = start();
        assertEquals("Sterren", text(activity, R.id.b_page2));
        assertEquals("A", activity.buttons[0].btn.getText().toString());
        // No picker request at the second start.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // read, and its buttons set, on the screen's own thread both times
        assertEquals(Collections.nCopies(2, Looper.getMainLooper().getThread()), readers);
    }

    @Test
    public void missingFileWritesDefaultAndOpensPicker() throws Exception {
        File documents = new File(Environment.getExternalStorageDirectory(), "Documents");
        // The directory must be new, so the default file can only come from the app.
        assertTrue(documents.mkdirs());
        // commit writes at once, so the stale path is stored before launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("freeplan2.ini", 0).edit()
                .putString("buttonfile", new File(documents, "gone.txt").getPath()).commit();
        MainActivity activity = start();
        List<String> lines = Files.readAllLines(new File(documents, "buttons.txt").toPath());
        // Header plus twelve entries.
        assertEquals(13, lines.size());
        assertEquals("[Dierenriem]", lines.get(0));
        assertEquals("Vissen: LED12:state=off:color=16777215", lines.get(12));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void prevAndNextStepThroughPages() throws Exception {
        MainActivity activity = start();
        String pages = "[One]\na: LED1:state=off\n[Two]\nb: LED2:state=off\n[Three]\nc: LED3:state=off\n";
        pick(activity, pages);
        // As the assertions show, b_page3 steps back and b_page1 forward; each hides on the first
        // or last page.
        View prev = activity.findViewById(R.id.b_page3);
        View next = activity.findViewById(R.id.b_page1);
        assertEquals("One", text(activity, R.id.b_page2));
        assertEquals(View.INVISIBLE, prev.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());

        next.performClick();
        assertEquals("Two", text(activity, R.id.b_page2));
        assertEquals("b", activity.buttons[0].btn.getText().toString());
        assertEquals(View.VISIBLE, prev.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());

        next.performClick();
        assertEquals("Three", text(activity, R.id.b_page2));
        assertEquals(View.VISIBLE, prev.getVisibility());
        assertEquals(View.INVISIBLE, next.getVisibility());

        prev.performClick();
        prev.performClick();
        assertEquals("One", text(activity, R.id.b_page2));
        assertEquals("a", activity.buttons[0].btn.getText().toString());
        assertEquals(View.INVISIBLE, prev.getVisibility());

        next.performClick();
        // Picking again from page Two resets the view to the first page.
        pick(activity, pages);
        assertEquals("One", text(activity, R.id.b_page2));
    }

    @Test
    public void pageShowsFirstEighteenEntries() throws Exception {
        MainActivity activity = start();
        StringBuilder text = new StringBuilder("[Many]\n");
        // Twenty entries, E1 to E20, on one page.
        for (int n = 1; n <= 20; n++) {
            text.append("E").append(n).append(": LED").append(n).append(":state=off\n");
        }
        pick(activity, text.toString());
        assertEquals("E1", activity.buttons[0].btn.getText().toString());
        // E19 and E20 get no button.
        assertEquals("E18", activity.buttons[17].btn.getText().toString());
        assertEquals(View.VISIBLE, activity.buttons[17].btn.getVisibility());
    }
}
