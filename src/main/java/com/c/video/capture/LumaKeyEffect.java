package com.c.video.capture;

import android.graphics.AvoidXfermode;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class LumaKeyEffect extends Effect {
    Paint paint;
    int keyColor;

    /**
     * true keys out near-white and false keys out near-black. A null Boolean throws
     * NullPointerException when unboxed below.
     */
    public LumaKeyEffect(Boolean keyBrighter, int tolerance){
        paint = new Paint();

        if(keyBrighter)keyColor = Color.WHITE;
        else keyColor = Color.BLACK;

        paint.setColor(keyColor);
        paint.setAlpha(0);
        paint.setXfermode(new AvoidXfermode(keyColor,tolerance, AvoidXfermode.Mode.TARGET));
    }

    @Override
    public void applyEffect(Canvas destCanvas,Bitmap bmp){
        destCanvas.drawPaint(paint);
    }
}
