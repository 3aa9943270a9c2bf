/*
 * Runs one Robolectric test. It logs every local broadcast in the app's action set, starts the app
 * through AppHost and prints the content view tree with ids and texts. Then one lock advertises
 * once and the main looper is drained.
 */
package tw.com.velvetor.KFLock.stub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, the host: MainActivity launched, LockService bound and
 * initialised, the stand-in lock advertising. Prints the settings screen and every local
 * broadcast the service sends.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final String[] ACTIONS = {"GATT_LOCK_STATUS", "GATT_SCANNED_LOCK", "GATT_ALERT_MESSAGE",
            "GATT_REGISTRATION_STATUS", "GATT_SECURITY_ERROR", "GATT_HW_VERSION_CODE", "GATT_LOCK_UPDATE",
            "GATT_UPDATE_TIMESTAMP", "GATT_NEW_RECORD", "LOCKCONNECT_LIST_REFRESH", "LOCK_REGISTRATION_RESPONSE",
            "LOCK_REGISTRATION_STATUS", "LOCK_REMOVE_SHARE_KEY", "LOCK_REFRESH_SHARE_KEY", "LOCK_REFRESH_LOG"};

    // The local broadcasts that the service and LeGatt send
    public static IntentFilter appBroadcasts() {
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction("tw.com.velvetor.ezsmart." + action);
        }
        return filter;
    }

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("broadcast " + intent.getAction().replace("tw.com.velvetor.ezsmart.", "")
                        + " " + (intent.getExtras() == null ? "" : intent.getExtras()));
            }
        }, appBroadcasts());

        AppHost host = new AppHost();
        print(host.activity.findViewById(android.R.id.content), "");
        StandInLock lock = new StandInLock("KFLock_C0001", "C0:FF:EE:00:00:01");
        lock.advertise(-50);
        AppHost.idle();
    }

    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        System.out.println("screen " + indent + view.getClass().getSimpleName() + " " + id
                + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
