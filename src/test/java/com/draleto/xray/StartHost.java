package com.draleto.xray;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.draleto.xray.fragments.FragmentBase;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import standin.StandInServer;

/**
 * The start: the host's part, as a device starts the launcher activity. It starts the stand-in
 * server, launches MainActivity under Robolectric on a phone-sized screen with real graphics, writes
 * a screenshot of the first screen to target/screens/start.png and prints the screen's title.
 * Run it with the README's start command; it is not a test (surefire does not pick it up).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartHost {

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(0, "/xray");
        System.out.println("Stand-in server: " + server.url() + "  token to add as a profile: " + server.token());
        Result result = JUnitCore.runClasses(StartHost.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws IOException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FragmentBase screen = (FragmentBase) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        System.out.println("Screen: " + screen.getTitle(activity) + "  (screenshot: " + png.getPath() + ")");
    }
}
