package torretro.music.classikya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the Android host under Robolectric: starts the service an intent names, keeping one
 * instance of each alive as Android does, hands on the service intents the app itself starts, runs
 * the loopers and the app's AsyncTask work until the app is idle and destroys a service once it has
 * stopped itself.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, like Android's single instance. LinkedHashMap keeps
     * start order for stopAll.
     */
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private final PausedExecutorService asyncTasks = new PausedExecutorService();
    /**
     * Each start gets the next higher id, as the system passes to onStartCommand.
     */
    private int startId;

    Host() {
        // AsyncTask work goes to this paused executor, so it runs only when idle() calls runAll.
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
    }

    /**
     * Creates the service the intent names when it is not running, then hands it the intent; as
     * on a device, only a service the app's manifest declares is started.
     */
    @SuppressWarnings("unchecked")
    Service start(Intent intent) {
        try {
            app.getPackageManager().getServiceInfo(intent.getComponent(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException("The manifest declares no " + intent.getComponent(), e);
        }
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("No service " + name, e);
            }
            running.put(name, controller);
        }
        // Flags 0 mark a plain start, not a redelivery or a retry.
        controller.withIntent(intent).startCommand(0, ++startId);
        return controller.get();
    }

    /**
     * Runs every background looper, the app's AsyncTask work and the main looper, and hands on the
     * services the app started, until nothing is left to do.
     */
    void idle() {
        for (boolean busy = true; busy; ) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            // The non-short-circuit | makes runMain run even when tasks ran. The loop repeats
            // while either did something.
            busy = asyncTasks.runAll() > 0 | runMain();
        }
    }

    /** Runs the main looper without waiting for background work, until done holds (at most 10 s). */
    void await(BooleanSupplier done) throws InterruptedException {
        // Neither background loopers nor the AsyncTask executor run here. The 10 ms sleep gives
        // other threads time between checks.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            runMain();
        }
    }

    /**
     * Runs the main looper, hands on the services the app started and destroys those that stopped
     * themselves; true when it started or destroyed one.
     */
    private boolean runMain() {
        shadowOf(Looper.getMainLooper()).idle();
        boolean changed = false;
        // A started service may start others; each goes through start() and so reaches its
        // service.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; changed = true) {
            start(next);
        }
        // Iterates over a copy of the keys because entries are removed inside the loop.
        for (String name : new ArrayList<>(running.keySet())) {
            if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
                // Destroys the service after stopSelf, as the system does. The next start builds a
                // new instance.
                running.remove(name).destroy();
                changed = true;
            }
        }
        return changed;
    }

    /** Destroys every running service, as the system does when the app ends, then runs what that started. */
    void stopAll() {
        for (String name : new ArrayList<>(running.keySet())) {
            running.remove(name).destroy();
        }
        idle();
    }

    /** The broadcasts the app sent so far, in order. */
    List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }
}
