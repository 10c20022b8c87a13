package com.c.video.capture;

import android.graphics.AvoidXfermode;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

public class CornerKeyEffect extends Effect {
    Point[] samplePoints = new Point[4];
    int keyColor;//The average colour of the sampled pixels
    int appliedColor;
    Paint paint;
    int tolerance;
    int sampleWidth,sampleHeight;
    float brightnessMultiplier;
    Bitmap averageBitmap;

    public CornerKeyEffect( int x1, int y1,
                            int x2, int y2,
                            int x3, int y3,
                            int x4, int y4, float multiplier){
        //Set up sample points in constructor
        samplePoints[0] = new Point(x1,y1);
        samplePoints[1] = new Point(x2,y2);
        samplePoints[2] = new Point(x3,y3);
        samplePoints[3] = new Point(x4,y4);
        paint = new Paint();

        sampleWidth = 6;
        sampleHeight = 6;
        brightnessMultiplier = multiplier;
    }

    //Averages the colours of the four sampled points.
    private int averageColor(Bitmap bmp){
        // Each of the four points is sampled on a 6x6 grid with a step of 2, so it covers x..x+10
        // and y..y+10. Every point needs at least 11 pixels to the right and below, or getPixel
        // throws IllegalArgumentException.
        int red,green,blue, xOffset=0, yOffset=0;
        red=green=blue=0;

        for(int i = 0; i < sampleHeight; i++){
            for(int n = 0; n < sampleWidth; n++){
                for(int m = 0; m < samplePoints.length; m++){
                    red   += Color.red  (bmp.getPixel(samplePoints[m].x+xOffset, samplePoints[m].y+yOffset));
                    green += Color.green(bmp.getPixel(samplePoints[m].x+xOffset, samplePoints[m].y+yOffset));
                    blue  += Color.blue (bmp.getPixel(samplePoints[m].x+xOffset, samplePoints[m].y+yOffset));
                }
                xOffset +=2;
            }
            xOffset=0;
            yOffset+=2;
        }

        // The divisor is 6*6*4 = 144 samples, and integer division truncates.
        red   = red  /(sampleWidth*sampleHeight*samplePoints.length);
        green = green/(sampleWidth*sampleHeight*samplePoints.length);
        blue  = blue /(sampleWidth*sampleHeight*samplePoints.length);

        return Color.rgb(red,green,blue);
    }

    //Find the highest and lowest luminance values in the sampled pixels and use their difference to determine a suitable key color tolerance
    private int contrastRange(Bitmap bmp){
        // The starting values make the first sample set both min and max. The luma weights sum to
        // 1, so samples stay within 0..255.
        int min = 255;
        int max = 0;
        int tmpLum;
        int xOffset=0, yOffset=0;

        for(int i = 0; i < sampleHeight; i++){
            for(int n = 0; n < sampleWidth; n++){
                for(int m = 0; m < samplePoints.length; m++){

                    tmpLum =  luma(bmp.getPixel(samplePoints[m].x+xOffset, samplePoints[m].y+yOffset));

                    if(tmpLum > max)max=tmpLum;
                    if(tmpLum < min)min=tmpLum;

                }
                xOffset +=2;
            }
            xOffset=0;
            yOffset+=2;
        }
        this.averageBitmap = Bitmap.createScaledBitmap(bmp, 1, 1, false);
        luma(bmp.getPixel(1,1));
        // The tolerance is the luma spread times the multiplier, capped at 255. For example, a
        // spread of 40 with a multiplier of 1.5 gives 60.
        return Math.min((int)((max-min)*brightnessMultiplier) ,255);

    }

    private int luma(int rgbCol) {
        return (int) (Color.red(rgbCol) * 0.2126 + Color.green(rgbCol) * 0.7152 + Color.blue(rgbCol) * 0.0722);
    }


    private void drawKey(Canvas destCanvas, Bitmap bmp){
        // The key colour and tolerance are recomputed from bmp on every frame, so the key follows
        // lighting changes in the corners.
        keyColor = averageColor(bmp);
        tolerance = contrastRange(bmp);
        paint.setColor(keyColor);
        appliedColor = keyColor;
        // With alpha 0, pixels near keyColor are moved toward transparency instead of being
        // painted a colour.
        paint.setAlpha(0);
        paint.setXfermode(new AvoidXfermode(keyColor,tolerance, AvoidXfermode.Mode.TARGET));
        destCanvas.drawPaint(paint);
    }

    @Override
    public void applyEffect(Canvas destCanvas,Bitmap bmp){
        drawKey(destCanvas,bmp);
    }
}
