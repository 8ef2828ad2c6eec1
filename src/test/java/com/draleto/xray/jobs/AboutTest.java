package com.draleto.xray.jobs;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.draleto.xray.AppHarness;
import com.draleto.xray.R;
import com.draleto.xray.fragments.FragmentAbout;

import org.junit.Test;

/** The about screen, reached through the drawer. */
public class AboutTest extends AppHarness {

    /** About shows the app's version and the server's API version. */
    @Test
    public void showsAppAndServerVersions() {
        openRepository("billing$acme");
        drawer(3);
        waitForScreen(FragmentAbout.class);
        assertEquals("1.5.1", ((TextView) view(R.id.app_version)).getText().toString());
        idleUntil("api version", () -> "1.5".equals(((TextView) view(R.id.api_version)).getText().toString()));
    }
}
