/*
 * Runs the app with no Mac at all. The first test waits for the offline status and checks the
 * header order and the empty-library text. The second writes a saved catalog into the app's files
 * directory before launch, so there is a project to open, then checks that Back returns to the
 * projects page.
 */
package de.tallaren.booxdrop;

import static de.tallaren.booxdrop.Ui.click;
import static de.tallaren.booxdrop.Ui.status;
import static de.tallaren.booxdrop.Ui.texts;
import static de.tallaren.booxdrop.Ui.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    ActivityController<MainActivity> screen;

    @After public void close() { screen.pause().stop().destroy(); }

    @Test public void startShowsTheLibraryAndGoesOfflineWithoutAMac() throws Exception {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = screen.get();
        until(() -> status(a).equals("Offline · showing saved projects"));
        String shown = texts(a.root);
        // The order is the header title, then the status line, then the navigation tabs Library
        // and Updates.
        assertTrue(shown, shown.startsWith("Library\nOffline · showing saved projects\nLibrary\nUpdates\n"));
        assertTrue(shown, shown.contains("Your recent Claude Code and Codex projects appear here"));
    }

    @Test public void backReturnsToTheProjectsList() throws Exception {
        Ui.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "project-library/catalog.json"),
                "{\"projects\":[{\"id\":\"demo\",\"name\":\"Demo\",\"conversations\":[]}]}");
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = screen.get();
        assertTrue(click(a.root, "Demo"));
        assertTrue(texts(a.root), texts(a.root).contains("Conversations\nFiles\n"));
        // Back pops the project entry and reruns the projects page, which also resets
        // library.page.
        a.onBackPressed();
        assertTrue(texts(a.root), texts(a.root).contains("Demo\n0 conversations · Mac\n"));
        assertEquals("projects", a.library.page);
    }
}
