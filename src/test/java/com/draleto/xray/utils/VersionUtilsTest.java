/*
 * Checks VersionUtils.isNewerVersion with "1.6" as the second argument against older, equal and
 * newer first arguments.
 */
package com.draleto.xray.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionUtilsTest {

    /** Login and the profile screens refuse a server newer than "1.6" (the outdated-app dialog). */
    @Test
    public void serverNewerThanSupportedIsRefused() {
        assertFalse(VersionUtils.isNewerVersion("1.5", "1.6"));
        assertFalse(VersionUtils.isNewerVersion("1.6", "1.6"));
        // A trailing zero part counts as equal, so "1.6.0" isn't newer.
        assertFalse(VersionUtils.isNewerVersion("1.6.0", "1.6"));
        assertTrue(VersionUtils.isNewerVersion("1.6.1", "1.6"));
        // Parts compare as numbers, so 10 beats 6 here.
        assertTrue(VersionUtils.isNewerVersion("1.10", "1.6"));
        // A text suffix after the version still lets the major part 2 decide.
        assertTrue(VersionUtils.isNewerVersion("2.0 beta", "1.6"));
    }
}
