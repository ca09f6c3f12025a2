package ru.ralvitor.stubs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in (Robolectric has no app process): the part of the app process's start that Android does and
 * Robolectric does not, and its end. When the process starts, Android creates the content providers that the manifest
 * declares (lifecycle-process's ProcessLifecycleOwnerInitializer among them, which makes ProcessLifecycleOwner follow
 * the activities); {@link #start} creates them for the test's Application. {@link #launch} starts an activity as the
 * launcher does. {@link #end} takes the activities that it started to the background and destroys them, and lets
 * ProcessLifecycleOwner's delayed stop run: that singleton outlives a test in its Robolectric sandbox, and so the
 * next test's process begins where a new process begins.
 */
public final class AppProcess {
    /** ProcessLifecycleOwner stops the process this long after the last activity stopped (700 ms), and a margin. */
    private static final Duration STOP_DELAY = Duration.ofSeconds(1);
    private static final List<ActivityController<?>> sActivities = new ArrayList<>();

    private AppProcess() {
    }

    /** Creates the providers that the manifest declares, as Android does when the app's process starts. */
    public static void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = application.getPackageManager()
                .getPackageInfo(application.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                    .create(provider);
        }
    }

    /** Starts {@code activity} to the resumed and visible state. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activity) {
        ActivityController<T> controller = Robolectric.buildActivity(activity).setup();
        sActivities.add(controller);
        return controller;
    }

    /** Pauses, stops and destroys the activities that {@link #launch} started and runs the process's stop. */
    public static void end() {
        for (ActivityController<?> controller : sActivities) {
            Lifecycle.State state = ((LifecycleOwner) controller.get()).getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED)) {
                controller.pause();
            }
            if (state.isAtLeast(Lifecycle.State.STARTED)) {
                controller.stop();
            }
            if (state != Lifecycle.State.DESTROYED) {
                controller.destroy();
            }
        }
        sActivities.clear();
        shadowOf(getMainLooper()).idleFor(STOP_DELAY);
    }
}
