/*
 * Shows one line of text whose pixel size is lowered until the text's measured width fits the
 * view's measured width. setBaseTextSize fixes the starting size, and shrinkToFit restarts from
 * that size on every measure pass and whenever setShrinkingText replaces the text. Because it
 * never starts from the current size, repeated shrinks do not compound.
 */
package jp.ne.norverio.android.gchorda;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

class AutoshrinkTextView extends AppCompatTextView {

    private float baseTextSize;
    private Paint measurePaint = new Paint();

    public AutoshrinkTextView(Context context) {
        super(context);
        setSingleLine();
        setMaxLines(1);
    }

    public AutoshrinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int viewWidth = getMeasuredWidth();
        // Skips shrinking until the view has a width, since a width of 0 would drive the size
        // straight to the floor.
        if (viewWidth > 0) {
            shrinkToFit();
        }
    }

    private void shrinkToFit() {
        // Step the size down one pixel at a time until the text fits the view width
        float textSize = baseTextSize;
        // The width is measured with a separate Paint. For example, a 100px view with text
        // measuring 120px at 20px steps down through 19 and 18 until the text fits or the size
        // reaches 5.
        while (getMeasuredWidth() < measureTextWidth(textSize)) {
            textSize -= 1;
            if (textSize <= 5) {
                textSize = 5;  // minimum text size is 5px
                break;
            }
        }
        // Pixel units are used because baseTextSize holds the pixel value returned by getTextSize.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    float measureTextWidth(float textSize) {
        measurePaint.setTextSize(textSize);
        return measurePaint.measureText(getText().toString());
    }

    public void setShrinkingText(String text) {
        setText(text);
        shrinkToFit();
    }

    void setBaseTextSize(float textSize) {
        baseTextSize = textSize;
        setTextSize(textSize);
        // setTextSize(float) takes scaled units, so the pixel size it produced is read back and
        // stored as the base.
        baseTextSize = getTextSize();
    }
}
