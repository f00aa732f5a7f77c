package com.lorsalix.myreader.UIExt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A round colour swatch of a theme's palette, as the theme pickers show it; the radio mark is not
 * drawn (the picker shows its own indicator).
 */
public class PaletteRadioButton extends RadioButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PaletteRadioButton(Context context) {
        super(context);
        init();
    }

    public PaletteRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PaletteRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setButtonDrawable(null);
        paint.setColor(0xFFFF8080);
    }

    public void setPaletteColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public int getPaletteColor() {
        return paint.getColor();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        super.onDraw(canvas);
    }
}
