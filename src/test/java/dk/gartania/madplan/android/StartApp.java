/*
 * Launches whatever activity the manifest marks as launcher, with the app pointed at a freshly
 * started StandInServer, then prints the laid-out view tree and saves a PNG of the decor view. The
 * single test owns the server for the whole run and stops it in finally, so a failed launch or
 * screenshot still frees the port. dump and name only read views, and run after the activity is
 * set up and the main looper has drained.
 */
package dk.gartania.madplan.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.gartania.madplan.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric: the stand-in server on a free port, the server setting pointed
 * at it, then the manifest's launcher activity; prints the views on screen and writes
 * target/screenshots/launcher.png.  mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 is what lets the server pick a free port, so the real address is only known from
        // getUrl() afterwards.
        StandInServer server = StandInServer.start(0);
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            // Done before the activity is built so that its first requests already go to this
            // server.
            TestSupport.useServer(server);
            System.out.println("stand-in server: " + server.getUrl());

            // Reading the launcher from the manifest means a change of launcher activity needs no
            // edit here; if the manifest has no launcher, launch is null and the next line throws.
            Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls =
                    (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            // visible() attaches the window so the decor view is measured and laid out; without it
            // the width and height read below stay 0 and createBitmap throws.
            Activity activity = Robolectric.buildActivity(cls, launch).setup().visible().get();
            // Runs the tasks posted to the main thread during startup, so the dump and screenshot
            // show the screen after them.
            ShadowLooper.idleMainLooper();

            View root = activity.getWindow().getDecorView();
            System.out.println("launcher: " + cls.getName());
            dump(root, "");

            // The xhdpi qualifier gives 2 px per dp, so the 360dp-wide configuration is 720 px
            // wide.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File("target/screenshots/launcher.png");
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                // PNG is lossless, so the quality argument 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("screenshot: " + out.getAbsolutePath() + " " + root.getWidth() + "x" + root.getHeight());
            assertTrue(out.length() > 0);
        } finally {
            server.stop();
        }
    }

    private static void dump(View v, String indent) {
        // Views without an id (View.NO_ID) get no "#" tag.
        String id = v.getId() == View.NO_ID ? "" : " #" + name(v);
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text
                + " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]"
                + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    private static String name(View v) {
        try {
            // Ids that have no resource entry, such as ids made at run time, make this throw; they
            // are then shown in hex, e.g. id 255 prints as "ff".
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return Integer.toHexString(v.getId());
        }
    }
}
