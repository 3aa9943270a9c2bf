package tw.com.velvetor.KFLock.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import tw.com.velvetor.KFLock.main.LockService;
import tw.com.velvetor.KFLock.main.MainActivity;

/**
 * STAND-IN for Android's host part under Robolectric: it launches MainActivity as the launcher
 * would, and hands the created LockService to the activity's bindService, which Robolectric does
 * not do by itself. The phone's Bluetooth is switched on.
 */
public class AppHost {
    public final ServiceController<LockService> serviceController;
    public final ActivityController<MainActivity> activityController;
    public final LockService service;
    public final MainActivity activity;

    public AppHost() {
        Application app = RuntimeEnvironment.getApplication();
        // The phone's Bluetooth is on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent bindIntent = new Intent(app, LockService.class);
        serviceController = Robolectric.buildService(LockService.class, bindIntent).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LockService.class), service.onBind(bindIntent));
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
