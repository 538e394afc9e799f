package com.minoto.TravisScott;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric: one instance of each of the app's services,
 * each recorded startService intent handed to its service, bindService answered with the service's
 * binder, the main looper run, and tracks of two seconds for the simulated MediaPlayer.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    /** Every intent started so far, PendingIntents sent included. */
    public final List<Intent> started = new ArrayList<>();
    private final Map<Class<?>, ServiceController<?>> services = new LinkedHashMap<>();
    private int startId;

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<T> controller = (ServiceController<T>) services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
            IBinder binder = controller.get().onBind(new Intent(app, type));
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
            }
        }
        return controller.get();
    }

    /** Runs the main looper and hands every started intent to its service, until none is left. */
    @SuppressWarnings("unchecked")
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
            Class<?> type = null;
            try {
                type = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException | NullPointerException notOurs) {
                // not a class of the app
            }
            if (type != null && Service.class.isAssignableFrom(type)) {
                service((Class<? extends Service>) type).onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pumps until the condition holds; false when it does not within ten seconds. */
    public boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Starts a screen as the launcher does, with the playback service ready to be bound. */
    public <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        service(AudioService.class);
        Intent launch = intent != null ? intent : new Intent(Intent.ACTION_MAIN);
        launch.setClass(app, screen);
        return Robolectric.buildActivity(screen, launch).setup();
    }

    /** Saves a picture of the screen as a PNG file. */
    public static void savePicture(Activity activity, String path) throws IOException {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Destroys the services, as Android does when the app ends. */
    public void destroy(Class<?> type) {
        ServiceController<?> controller = services.remove(type);
        if (controller != null) {
            controller.destroy();
        }
    }

    public void destroyAll() {
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            destroy(type);
        }
    }
}
