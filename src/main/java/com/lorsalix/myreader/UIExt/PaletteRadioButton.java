package com.lorsalix.myreader.UIExt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A theme swatch: a radio button that draws a filled circle in its palette colour, ringed while
 * checked.
 */
public class PaletteRadioButton extends RadioButton {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int         paletteColor = 0xFFFF8080;

    public PaletteRadioButton(Context context) {
        super(context);
    }

    public PaletteRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaletteRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPaletteColor(int color) {
        paletteColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2.f;
        float cy = getHeight() / 2.f;
        float r = Math.min(cx, cy) * 0.8f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(paletteColor);
        canvas.drawCircle(cx, cy, r, paint);
        if (isChecked()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r * 0.15f);
            paint.setColor(0xFF3060C0);
            canvas.drawCircle(cx, cy, r, paint);
        }
    }
}
