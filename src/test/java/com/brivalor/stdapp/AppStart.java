package com.brivalor.stdapp;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.tritonapp.player.PlayerService;
import com.brivalor.tritonapp.tracking.TrackingService;
import com.brivalor.stubs.ContentServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/** The host's part of the start, shared by the launcher and the tests: content server, proxy, MainActivity, idling. */
class AppStart {
    /**
     * Relative to the content root; startServer copies a variant file from here over config.json.
     */
    private static final String CONFIG_DIR = "apps.example/android/config/StdApp/";
    /**
     * getGateDialog checks these tags in this order and returns the first one found.
     */
    private static final String[] GATE_DIALOGS = {"PrivacyPolicyDialog", "AppLoadingErrorDialog", "AppMovedDialog", "UninstallAppDialog", "UpdateAppDialog"};

    /** The intents handed on to the created services, in order. */
    static final List<Intent> sStartedIntents = new ArrayList<>();

    /**
     * Keyed by class name, because idle() routes started intents by their component's class name.
     * Refilled by every launch().
     */
    private static final Map<String, Service> sServices = new HashMap<>();

    /**
     * Starts the content server on stubs/content and points the JVM's http:// URLs at it.
     * @param configVariant null for the sample config, else a file of stubs/content/apps.example/.../StdApp/ served as the app config
     */
    static ContentServer startServer(String configVariant) throws IOException {
        // LocalBroadcastManager outlives a test, with the previous test's receivers: start it anew
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Without a variant the stub tree is served as it is; otherwise a temporary copy is
        // served, so stubs/content is left unchanged.
        File root = new File("stubs/content");
        if (configVariant != null) {
            Path tmp = Files.createTempDirectory("content");
            try (Stream<Path> files = Files.walk(root.toPath())) {
                // Files.walk lists a directory before its entries, so each directory exists before
                // its files are copied into it. The root maps onto tmp itself.
                for (Path p : (Iterable<Path>) files::iterator) {
                    Files.copy(p, tmp.resolve(root.toPath().relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // The variant stays in the copy under its own name as well.
            Files.copy(new File(root, CONFIG_DIR + configVariant).toPath(), tmp.resolve(CONFIG_DIR + "config.json"), StandardCopyOption.REPLACE_EXISTING);
            root = tmp.toFile();
        }

        ContentServer server = new ContentServer(root);
        server.start();
        // The port is known only after start(). The proxy stays set after the server stops.
        setProxy(server.getPort());
        return server;
    }


    static void setProxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }


    /** Android's part for the app's services: creates them, binds them and hands the started intents on (see idle()). */
    private static void createServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Both are cleared per launch, so startIds count from 1 again and services from an earlier
        // launch get no more intents.
        sServices.clear();
        sStartedIntents.clear();
        // androidx's MediaRouter outlives a test, the framework's router under it doesn't: start it anew
        ReflectionHelpers.setStaticField(androidx.mediarouter.media.MediaRouter.class, "sGlobal", null);
        // Each service is created, and gets onStartCommand, in this order.
        for (Class<? extends Service> serviceClass : List.of(PlayerService.class, TrackingService.class)) {
            Service service = Robolectric.buildService(serviceClass).create().get();
            Intent intent = new Intent(app, serviceClass);
            // A bindService with this intent gets the binder of this instance, so the app and
            // getService() share it.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass), service.onBind(intent));
            sServices.put(serviceClass.getName(), service);
        }
    }


    /**
     * The cast holds because every key is the class name of the service stored under it.
     */
    @SuppressWarnings("unchecked")
    static <T extends Service> T getService(Class<T> serviceClass) {
        // Null before launch() or for a class not created there.
        return (T) sServices.get(serviceClass.getName());
    }


    /** Launches MainActivity (services first) with the intent and idles until the splash is gone or a loading dialog shows. */
    static ActivityController<MainActivity> launch(Intent intent) {
        // The services must exist before setup() so that the activity's binds find them.
        createServices();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        final MainActivity activity = controller.get();
        // This asserts nothing; callers check which of the two conditions holds.
        idleUntil(() -> isLoaded(activity) || getGateDialog(activity) != null);
        return controller;
    }


    /**
     * False while the splash is showing and also when there is no splash view.
     */
    static boolean isLoaded(MainActivity activity) {
        View splash = activity.findViewById(R.id.stdApp_splash);
        return splash != null && splash.getVisibility() == View.GONE;
    }


    static DialogFragment getGateDialog(MainActivity activity) {
        for (String tag : GATE_DIALOGS) {
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            if (dialog != null) {
                return dialog;
            }
        }
        return null;
    }


    /** Accepts the privacy policy shown at the first launch and idles until the app has loaded. */
    static void accept(MainActivity activity) {
        // A gate dialog must be showing; with none, getGateDialog gives null and this throws.
        clickDialogButton(getGateDialog(activity), AlertDialog.BUTTON_POSITIVE);
        org.junit.Assert.assertTrue(idleUntil(() -> isLoaded(activity)));
    }


    /** Clicks a button (e.g. AlertDialog.BUTTON_POSITIVE) of the dialog fragment and idles. */
    static void clickDialogButton(DialogFragment dialog, int which) {
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        idle();
    }


    /** Idles the main looper until the condition holds (at most 10 s, the clock advancing with it); returns whether it does. */
    static boolean idleUntil(BooleanSupplier condition) {
        // 10000 / 50 = 200 rounds.
        return idleUntil(condition, 10000);
    }


    static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        // Integer division: 3000 ms gives 60 rounds, and under 50 ms gives none, so it returns
        // false without idling.
        for (long i = 0; i < timeoutMs / 50; i++) {
            idle();
            // The condition is checked before any wait, so one that already holds costs a single
            // idle.
            if (condition.getAsBoolean()) {
                return true;
            }
            // The host's clock follows the time waited for the app's background work
            try {
                // A real wait lets the app's threads (network, parsing) run; the looper's clock
                // then advances by the same 50 ms.
                Thread.sleep(50);
            }
            catch (InterruptedException e) {
                // An interrupt ends the wait as a timeout would.
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Drawing each round lets views settle scrolls and animations that only progress in
            // draw.
            drawFrame();
        }
        return false;
    }


    /** Idles the main looper and hands the intents started for the created services on to them (the others stay queued). */
    static void idle() {
        Application app = RuntimeEnvironment.getApplication();
        // Pending tasks run first, so the services they start are in the queue below.
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> others = new ArrayList<>();
        Intent intent;
        // getNextStartedService takes intents off the queue; the loop also picks up services
        // started while it runs.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents without a component, and intents for other services, stay unhandled.
            Service service = (intent.getComponent() == null) ? null : sServices.get(intent.getComponent().getClassName());
            if (service == null) {
                others.add(intent);
            } else {
                sStartedIntents.add(intent);
                // startId is the intent's position in sStartedIntents from 1, e.g. the third
                // intent handed on gets 3.
                service.onStartCommand(intent, 0, sStartedIntents.size());
                // Work posted by onStartCommand runs before the next intent is handed on.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // These are queued again only after the loop, so the loop doesn't take them again and
        // tests can still see them.
        for (Intent other : others) {
            app.startService(other);
        }
    }


    /** The display's part: draws the shown windows as a frame does (views settle their scrolls, e.g. the drawer's, in draw). */
    private static void drawFrame() {
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            // Bitmap.createBitmap throws on a width or height of 0, so windows not laid out yet
            // are skipped.
            if (view.isShown() && view.getWidth() > 0 && view.getHeight() > 0) {
                view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }


    /** The shown texts of the activity and of its showing dialogs, in view order. */
    static List<String> getTexts(MainActivity activity) {
        // The activity's texts come first, then each showing dialog's in the order shown.
        List<String> texts = new ArrayList<>();
        addTexts(activity.getWindow().getDecorView(), texts);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The shown-dialog list can hold dialogs already dismissed.
            if (dialog.isShowing()) {
                addTexts(dialog.getWindow().getDecorView(), texts);
            }
        }
        return texts;
    }


    private static void addTexts(View view, List<String> texts) {
        // INVISIBLE or GONE leaves out the whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                addTexts(group.getChildAt(i), texts);
            }
        }
    }
}
