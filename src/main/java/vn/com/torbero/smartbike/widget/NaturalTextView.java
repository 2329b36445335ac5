package vn.com.torbero.smartbike.widget;

import android.content.Context;
import android.util.AttributeSet;

// SKELETON: compile stand-in, to be replaced by its issue
public class NaturalTextView extends androidx.appcompat.widget.AppCompatTextView {
    public NaturalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addPiece(Piece piece, int index) {
    }

    public Piece getPiece(int index) {
        return null;
    }

    public void removePiece(int index) {
    }

    public void display() {
    }

    public static class Piece {
        public static class Builder {
            public Builder(String text) {
            }

            public Builder textStyle(int style) {
                return this;
            }

            public Piece build() {
                return new Piece();
            }
        }
    }
}
