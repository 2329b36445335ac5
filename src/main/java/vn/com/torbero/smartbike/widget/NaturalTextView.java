/*
 * Keeps an ordered list of text pieces, each with one Typeface style, and display() joins them
 * into one spannable string with one StyleSpan per piece. Pieces come from Piece.Builder, whose
 * style defaults to Typeface.NORMAL. They are placed by list index, so addPiece and removePiece
 * shift the indexes of every later piece.
 */
package vn.com.torbero.smartbike.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A TextView whose text is made of styled pieces. Adding or removing pieces changes nothing on
 * screen until display() is called.
 */
public class NaturalTextView extends androidx.appcompat.widget.AppCompatTextView {
    private final List<Piece> mPieces = new ArrayList<>();

    public NaturalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Follows List.add: an index equal to the size appends the piece, and a larger index throws
     * IndexOutOfBoundsException.
     */
    public void addPiece(Piece piece, int index) {
        mPieces.add(index, piece);
    }

    /**
     * Returns null when there is no piece at the index.
     */
    public Piece getPiece(int index) {
        return index < mPieces.size() ? mPieces.get(index) : null;
    }

    public void removePiece(int index) {
        mPieces.remove(index);
    }

    public void display() {
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (Piece piece : mPieces) {
            // The start is taken before appending, so each span covers exactly its own piece. With
            // the pieces "Hi " and "Bob", the second span runs from 3 to 6.
            int start = text.length();
            text.append(piece.text);
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the style from spreading to text inserted at either
            // edge of the piece.
            text.setSpan(new StyleSpan(piece.style), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text);
    }

    public static class Piece {
        private final String text;
        private final int style;

        private Piece(Builder builder) {
            text = builder.text;
            style = builder.style;
        }

        public static class Builder {
            private final String text;
            /**
             * Pieces built without textStyle get normal text.
             */
            private int style = Typeface.NORMAL;

            public Builder(String text) {
                this.text = text;
            }

            /**
             * A Typeface style, such as Typeface.BOLD.
             */
            public Builder textStyle(int style) {
                this.style = style;
                return this;
            }

            public Piece build() {
                return new Piece(this);
            }
        }
    }
}
