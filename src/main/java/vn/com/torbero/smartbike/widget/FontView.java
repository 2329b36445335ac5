package vn.com.torbero.smartbike.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that draws its text (the R.string.icon_* glyphs) in the app's icon font.
 */
public class FontView extends AppCompatTextView {

	private static final String FONT_ASSET = "fonts/smartbike_icons.ttf";

	public FontView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(Typeface.createFromAsset(context.getAssets(), FONT_ASSET));
	}
}
