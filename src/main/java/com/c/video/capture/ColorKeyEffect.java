package com.c.video.capture;

import android.graphics.AvoidXfermode;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class ColorKeyEffect extends Effect {
    Paint paint;
    int keyColor;

    /**
     * colour is any string Color.parseColor accepts, for example "#00FF00". Unknown strings throw
     * IllegalArgumentException. tolerance ranges over 0..255.
     */
    public ColorKeyEffect(String colour,int tolerance){
        paint = new Paint();
        paint.setColor(Color.parseColor(colour));
        keyColor = Color.parseColor(colour);
        paint.setAlpha(0);
        paint.setXfermode(new AvoidXfermode(keyColor,tolerance, AvoidXfermode.Mode.TARGET));
    }

    @Override
    public void applyEffect(Canvas destCanvas,Bitmap bmp){
        destCanvas.drawPaint(paint);
    }
}
