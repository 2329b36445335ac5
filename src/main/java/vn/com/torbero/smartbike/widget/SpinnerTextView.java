/*
 * Reads android:entries once when the view is built and shows the entry at the selected position.
 * A click opens a single-choice dialog, and the pick updates both the shown text and the position
 * that getSelectedItemPosition returns.
 */
package vn.com.torbero.smartbike.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * A TextView that shows one of its entries (android:entries), the first at start; a tap lists
 * them all and the one picked is shown and becomes the selected position.
 */
public class SpinnerTextView extends androidx.appcompat.widget.AppCompatTextView implements View.OnClickListener {
    private CharSequence[] mEntries;
    private int mSelectedItemPosition;

    public SpinnerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The request holds a single attribute, so the entries are read at index 0.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.entries });
        mEntries = a.getTextArray(0);
        a.recycle();
        setOnClickListener(this);
        select(0);
    }

    public int getSelectedItemPosition() {
        return mSelectedItemPosition;
    }

    private void select(int position) {
        mSelectedItemPosition = position;
        // Without entries the position is still stored, but the text is left unchanged.
        if (mEntries != null && position < mEntries.length) {
            setText(mEntries[position]);
        }
    }

    @Override
    public void onClick(View v) {
        // With no entries there is nothing to list, so a tap does nothing.
        if (mEntries == null) {
            return;
        }
        new AlertDialog.Builder(getContext())
                .setSingleChoiceItems(mEntries, mSelectedItemPosition, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        select(which);
                        dialog.dismiss();
                    }
                }).show();
    }
}
