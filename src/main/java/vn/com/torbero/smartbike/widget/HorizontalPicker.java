package vn.com.torbero.smartbike.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

// SKELETON: compile stand-in, to be replaced by its issue
public class HorizontalPicker extends View {
    public interface OnItemSelected {
        void onItemSelected(int index);
    }

    public HorizontalPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemSelectedListener(OnItemSelected listener) {
    }

    public void setStyle(Context context) {
    }

    public void setSelectedItem(int index) {
    }
}
