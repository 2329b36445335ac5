/*
 * Builds a row of six equal-width numbered text views that act as one single-choice control. A tap
 * on an item first marks that item selected through setSelectedItem and then passes its 0-based
 * index to the listener, if one is set. setStyle only changes the backgrounds and text colours,
 * which is what makes the selected state visible.
 */
package vn.com.torbero.smartbike.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import vn.com.torbero.smartbike.R;

/**
 * The six vibration levels side by side, numbered 1 to 6; a tap selects one and tells the
 * listener its index (0 to 5). setSelectedItem only shows a selection.
 */
public class HorizontalPicker extends LinearLayout {
    public interface OnItemSelected {
        void onItemSelected(int index);
    }

    /**
     * Items are created once in the constructor, so this count fixes the indexes a listener can
     * receive: 0 to ITEM_COUNT - 1.
     */
    private static final int ITEM_COUNT = 6;
    private OnItemSelected mListener;

    public HorizontalPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < ITEM_COUNT; i++) {
            // A final copy, so each click listener keeps its own index instead of the loop
            // variable.
            final int index = i;
            TextView item = new TextView(context);
            item.setText(String.valueOf(i + 1));
            item.setGravity(Gravity.CENTER);
            // 40 dp converted to pixels: at density 2.0 this is 80 px.
            item.setMinHeight((int) (40 * getResources().getDisplayMetrics().density));
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedItem(index);
                    if (mListener != null) {
                        mListener.onItemSelected(index);
                    }
                }
            });
            // A width of 0 with weight 1 gives each of the six items an equal share of the row's
            // width.
            addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setOnItemSelectedListener(OnItemSelected listener) {
        mListener = listener;
    }

    /** Draws the levels like the app's option buttons: the selected one filled. */
    public void setStyle(Context context) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView item = (TextView) getChildAt(i);
            item.setBackgroundResource(R.drawable.bg_segment);
            item.setTextColor(context.getResources().getColorStateList(R.color.text_segment));
        }
    }

    /**
     * An index outside 0 to 5, such as -1, leaves every item unselected.
     */
    public void setSelectedItem(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
    }
}
