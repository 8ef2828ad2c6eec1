/*
 * Launches the app through AppHarness, checks the login screen's Begin label and version line,
 * then follows Begin to the server-URL step.
 */
package com.draleto.xray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.draleto.xray.fragments.FragmentAddProfileServer;
import com.draleto.xray.fragments.FragmentLogin;

import org.junit.Test;

public class StartTest extends AppHarness {

    /** A fresh install starts on the login screen, whose Begin button opens the server-URL step. */
    @Test
    public void freshInstallStartsOnLoginWithBegin() {
        launch();
        waitForScreen(FragmentLogin.class);
        Button begin = view(R.id.button_begin);
        assertEquals(activity.getString(R.string.begin), begin.getText().toString());
        // The version label and the number must form one shown text, joined by a single space.
        assertTrue(shownTexts().contains(activity.getString(R.string.version) + " 1.5.1"));

        click(R.id.button_begin);
        waitForScreen(FragmentAddProfileServer.class);
    }
}
