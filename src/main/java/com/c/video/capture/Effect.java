package com.c.video.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Implementations either draw bmp through a filter onto destCanvas or key destCanvas in place.
 */
public abstract class Effect {
    //Applies effect to Canvas using Bitmap as a reference point for effects that need to sample colours from the chroma screen or similar.
    public abstract void applyEffect(Canvas destCanvas, Bitmap bmp);
}
