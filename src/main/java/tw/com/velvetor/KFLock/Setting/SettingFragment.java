/*
 * Builds the settings screen: onCreateView inflates fragment_setting, keeps its settingLayout,
 * calls DbAdapter.getSetting() and makes links in the help label tappable. The host context must
 * implement OnFragmentInteractionListener, because onAttach stores it as the listener or throws a
 * RuntimeException. onDetach clears the listener, and onButtonPressed forwards a Uri to it only
 * while one is set.
 */
package tw.com.velvetor.KFLock.Setting;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import tw.com.velvetor.KFLock.R;
import tw.com.velvetor.KFLock.db.DbAdapter;

// 設定界面
public class SettingFragment extends Fragment {

    private static String logTitle = "SettingFragment";

    /**
     * Taken from getContext() in onCreate, which runs after onAttach, so it holds the same host
     * context that the listener was read from.
     */
    private Context mContext;

    private OnFragmentInteractionListener mListener;

    private LinearLayout mSettingLayout;

    private Bitmap mBitmapQRCode;

    private String mQRCodeStr;

    private PopupWindow mPopupWindow;
    private ImageView qrCodeImageView;

    public SettingFragment() {
        // Required empty public constructor
    }

    public static SettingFragment newInstance(String param1, String param2) {
        SettingFragment fragment = new SettingFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_setting,container,false);
        mSettingLayout = v.findViewById(R.id.settingLayout);
        DbAdapter.getSetting();
        TextView link = v.findViewById(R.id.helpLinkLabel);
        // Without LinkMovementMethod, links in the help label's text would show but would not
        // respond to taps.
        link.setMovementMethod(LinkMovementMethod.getInstance());
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Checks mListener because it is null before onAttach and after onDetach, so with no host the
     * call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
