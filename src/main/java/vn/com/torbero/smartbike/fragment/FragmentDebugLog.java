/*
 * Logs onCreate and onDestroy under the simple name of the running subclass, so each screen built
 * on it shows up by its own name in the debug log.
 */
package vn.com.torbero.smartbike.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import vn.com.torbero.smartbike.util.DebugLog;

/**
 * A Fragment that writes its lifecycle to the debug log.
 */
public class FragmentDebugLog extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.v(getClass().getSimpleName(), "onCreate");
    }

    @Override
    public void onDestroy() {
        DebugLog.v(getClass().getSimpleName(), "onDestroy");
        super.onDestroy();
    }
}
