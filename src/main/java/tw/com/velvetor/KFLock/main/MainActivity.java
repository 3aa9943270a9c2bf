/*
 * Starts the app: opens the database, shows the settings fragment on a fresh launch, and binds
 * LockService so the service is created and then initialized once the binder arrives. Links
 * pressed in the fragment come back through onFragmentInteraction and open in a viewer.
 */
package tw.com.velvetor.KFLock.main;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import androidx.fragment.app.FragmentActivity;

import tw.com.velvetor.KFLock.Setting.SettingFragment;
import tw.com.velvetor.KFLock.db.DbAdapter;

// Launcher activity: shows the settings screen and binds LockService.
public class MainActivity extends FragmentActivity implements SettingFragment.OnFragmentInteractionListener {

    private LockService mLockService;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mLockService = ((LockService.LocalBinder) service).getService();
            // Runs on every connection, so a service that is re-created after a disconnect is
            // initialized again.
            mLockService.initialize();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mLockService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DbAdapter.init(this);
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, SettingFragment.newInstance(null, null))
                    .commit();
        }
        bindService(new Intent(this, LockService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
