/*
 * Draws a centered main caption and a right-aligned sub caption over the normal button rendering.
 * Caption sizes are given as fractions of the view width and turned into pixel sizes in onMeasure,
 * which also sets up each Paint and marks it ready. onDraw paints only the captions whose paint is
 * ready, so text and aspect sizes must be set before a measure pass. A nonzero aspect rate makes
 * the height a multiple of the width.
 */
package jp.ne.norverio.android.gchorda;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class ButtonWithSubCaption extends AppCompatButton {
    private String mainText;
    private String subText;

    private Paint mainPaint = new Paint();
    private Paint subPaint = new Paint();

    private float mainTextSize;
    private float subTextSize;

    private int subTextColor;

    /**
     * Stay false until onMeasure has sized the matching paint, which needs both a nonzero aspect
     * size and non-null text.
     */
    private boolean mainReady = false;
    private boolean subReady = false;

    /**
     * Height-to-width ratio; 0 keeps the height measured by the superclass.
     */
    private float aspectRate = 0.0f;

    /**
     * Text sizes as fractions of the view width, with 0 meaning that caption is not drawn.
     */
    private float textAspectSize = 0.0f;
    private float subTextAspectSize = 0.0f;

    public ButtonWithSubCaption(Context context) {
        super(context);
    }

    public ButtonWithSubCaption(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initMainPaint(){
        mainPaint.setTextSize(mainTextSize);
        mainPaint.setColor(Color.BLACK);
        mainPaint.setTextAlign(Paint.Align.CENTER);
        mainPaint.setAntiAlias(true);
        mainReady = true;
    }

    private void initSubPaint(){
        subPaint.setTextSize(subTextSize);
        subPaint.setColor(subTextColor);
        subPaint.setTextAlign(Paint.Align.RIGHT);
        subPaint.setAntiAlias(true);
        subReady = true;
    }

    public String getMainText(){
        // Returns "" instead of null when no main text has been set.
        if (mainText == null) return "";
        return mainText;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mainReady) {
            // The x is 0.475 of the width and the baseline is (h/2 + size/2) * 0.95. For example,
            // 200x100 with size 20 gives x 95 and baseline 57.
            canvas.drawText(mainText, 0.5f * canvas.getWidth() * 0.95f, (0.5f * canvas.getHeight() + mainTextSize / 2) * 0.95f, mainPaint);
        }
        if (subReady) {
            // With right alignment, x is where the text ends. For example, 200x100 with sub size
            // 10 gives x 170 and baseline 97 - 5 = 92.
            canvas.drawText(subText, 0.85f * canvas.getWidth(), 0.97f * canvas.getHeight() - subTextSize / 2, subPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int viewWidth = getMeasuredWidth();
        if (aspectRate != 0.0f) {
            // For example, a width of 300 with rate 0.5 yields a height of 150.
            int viewHeight = (int) (viewWidth * aspectRate);
            setMeasuredDimension(viewWidth, viewHeight);
        }
        if (textAspectSize != 0.0f && mainText != null){
            // main text
            mainTextSize = textAspectSize * viewWidth;
            initMainPaint();
        }
        if (subTextAspectSize != 0.0f && subText != null){
            // sub text
            subTextSize = subTextAspectSize * viewWidth;
            initSubPaint();
        }
    }

    public void setAspectRate(float value) {
        aspectRate = value;
    }

    public void setMainText(String text) {
        mainText = text;
        invalidate();
    }

    public void setSubText(String text) {
        subText = text;
    }

    public void setSubTextAspectSize(float aspectSize) {
        this.subTextAspectSize = aspectSize;
    }

    public void setSubTextColor(int subTextColor) {
        this.subTextColor = subTextColor;
        // Also applied to the paint now, not only stored for initSubPaint.
        subPaint.setColor(subTextColor);
    }

    public void setSubTextSize(float subTextSize) {
        // Replaced in onMeasure whenever the sub aspect size is nonzero.
        this.subTextSize = subTextSize;
    }

    public void setTextAspectSize(float aspectSize) {
        this.textAspectSize = aspectSize;
    }
}
