package com.c.video.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;

public class LightingEffect extends Effect {
    Paint paint;

    /**
     * Each channel becomes channel*mult/255 + add, clamped to 255. LightingColorFilter ignores the
     * alpha of both colours.
     */
    public LightingEffect( String mult, String add){
        paint = new Paint();
        LightingColorFilter filter = new LightingColorFilter(Color.parseColor(mult), Color.parseColor(add));
        paint.setColorFilter(filter);
    }

    @Override
    public void applyEffect(Canvas destCanvas,Bitmap bmp){
        destCanvas.drawBitmap(bmp,0,0, paint);
    }
}
