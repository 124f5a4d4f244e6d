/*
 * The app's start: runs MainActivity under Robolectric as the launcher would and plays the page's
 * part for the actions in the file named by -Dactions, one a line. See README.md.
 */
package com.calteren.ultrax;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("loaded " + shadowOf(app.get().web).getLastLoadedUrl());
        for (String action : Files.readAllLines(Paths.get(System.getProperty("actions")))) {
            if (action.isBlank()) continue;
            System.out.println("> " + action);
            for (String line : Page.act(app, action)) System.out.println("  " + line);
        }
    }
}
