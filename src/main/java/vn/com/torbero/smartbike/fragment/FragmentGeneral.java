package vn.com.torbero.smartbike.fragment;

import android.view.MotionEvent;
import android.view.View;

/**
 * Base of the settings screens; a touch is not consumed unless a screen overrides onTouch.
 */
public class FragmentGeneral extends FragmentDebugLog implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
