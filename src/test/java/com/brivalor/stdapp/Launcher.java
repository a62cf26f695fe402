/*
 * Runs the app start as a JUnit test so it can be launched from the build. It starts the content
 * server, launches MainActivity, accepts the privacy policy when that dialog is the gate, lets the
 * main widget load for a fixed time, prints the screen texts and writes a PNG of the activity with
 * its dialogs. Native graphics mode makes drawing produce real pixels for the screenshot. The
 * server is stopped in finally, even when a step throws.
 */
package com.brivalor.stdapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.brivalor.stubs.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Starts the program as the host does: the content server, MainActivity with StdApp, the privacy policy accepted;
 * prints the texts on screen and writes the screenshot to <build dir>/start.png.
 * Not a test (mvn test skips it): mvn -q -B test -Dtest=Launcher [-Dbrivalor.debug=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        ContentServer server = AppStart.startServer(null);
        try {
            MainActivity activity = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();

            DialogFragment dialog = AppStart.getGateDialog(activity);
            // Any other gate dialog, such as a loading error, is left showing and is printed after
            // the wait.
            if (dialog != null && "PrivacyPolicyDialog".equals(dialog.getTag())) {
                print(activity);
                AppStart.clickDialogButton(dialog, AlertDialog.BUTTON_POSITIVE);
                // Not asserted: the launcher goes on even when the app never loads.
                AppStart.idleUntil(() -> AppStart.isLoaded(activity));
            }

            // Let the main widget load its content
            AppStart.idleUntil(() -> false, 3000);
            // Printed after the wait above, where the never-true condition makes idleUntil run all
            // 60 steps of 50 ms.
            print(activity);

            // Next to the build's resources (test_config.properties names them)
            Properties config = new Properties();
            // The build puts this file on the test classpath; the screenshot goes in the directory
            // of the resource APK it names.
            config.load(Launcher.class.getResourceAsStream("/com/android/tools/test_config.properties"));
            screenshot(activity, new File(new File(config.getProperty("android_resource_apk")).getParentFile(), "start.png"));
        }
        finally {
            server.stop();
        }
    }


    private static void print(MainActivity activity) {
        // Marks an activity a dialog button has already finished.
        System.out.println("==== Screen" + (activity.isFinishing() ? " (finishing)" : ""));
        for (String text : AppStart.getTexts(activity)) {
            System.out.println("  " + text);
        }
    }


    private static void screenshot(MainActivity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Needs the decor view laid out: Bitmap.createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);

        // Dialogs on top, centred
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View view = dialog.getWindow().getDecorView();
                // save and restore keep each dialog's translation from adding to the next one's.
                canvas.save();
                // With a 1080x1920 decor and an 800x600 dialog, the dialog is drawn at (140, 660).
                canvas.translate((decor.getWidth() - view.getWidth()) / 2f, (decor.getHeight() - view.getHeight()) / 2f);
                view.draw(canvas);
                canvas.restore();
            }
        }

        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("==== Screenshot: " + file);
    }
}
