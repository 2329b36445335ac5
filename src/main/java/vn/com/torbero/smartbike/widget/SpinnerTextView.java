package vn.com.torbero.smartbike.widget;

import android.content.Context;
import android.util.AttributeSet;

// SKELETON: compile stand-in, to be replaced by its issue
public class SpinnerTextView extends androidx.appcompat.widget.AppCompatTextView {
    public SpinnerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getSelectedItemPosition() {
        return 0;
    }
}
