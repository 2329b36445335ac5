package vn.com.torbero.smartbike.widget;

import android.content.Context;
import android.util.AttributeSet;

// SKELETON: compile stand-in, to be replaced by its issue
public class FontView extends androidx.appcompat.widget.AppCompatTextView {
    public FontView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
