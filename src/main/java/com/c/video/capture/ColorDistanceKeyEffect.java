package com.c.video.capture;

import android.graphics.AvoidXfermode;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

public class ColorDistanceKeyEffect extends Effect {

    Point[] samplePoints = new Point[4];
    int[] sampleColors = new int[4];
    int centerColor,threshold, alphaAmount;
    Paint paint,textPaint = new Paint();
    Canvas canvas;
    int sampleWidth,sampleHeight;
    float brightnessMultiplier;
    /**
     * gammaInverse is 1/2.2 rounded to float.
     */
    static float gamma = 2.2f;
    static float gammaInverse = 0.45454544f;


    public ColorDistanceKeyEffect( int x1, int y1,
                            int x2, int y2,
                            int x3, int y3,
                            int x4, int y4, int alphaAmount, float multiplier){
        //Set up sample points in constructor
        samplePoints[0] = new Point(x1,y1);
        samplePoints[1] = new Point(x2,y2);
        samplePoints[2] = new Point(x3,y3);
        samplePoints[3] = new Point(x4,y4);
        paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);

        sampleWidth = 4;
        sampleHeight = 4;
        brightnessMultiplier = multiplier;
        this.alphaAmount = alphaAmount;
        textPaint.setColor(Color.RED);
        textPaint.setTextSize(20);
    }



    //Averages the colours of the sampled point.
    private int sampleColor(Bitmap bmp, int samplePoint){

        float red,green,blue;
        red=green=blue=0.0f;
        int xOffset=0, yOffset=0;

        for(int i = 0; i < sampleHeight; i++){
            for(int n = 0; n < sampleWidth; n++){
                // The 4x4 grid with a step of 4 covers x..x+12 and y..y+12, so each point needs 13
                // pixels of margin. Scaling by gammaInverse here and by gamma after averaging
                // cancels out, which leaves the rounded plain mean.
                red   += Color.red  (bmp.getPixel(samplePoints[samplePoint].x+xOffset, samplePoints[samplePoint].y+yOffset))*gammaInverse;
                green += Color.green(bmp.getPixel(samplePoints[samplePoint].x+xOffset, samplePoints[samplePoint].y+yOffset))*gammaInverse;
                blue  += Color.blue (bmp.getPixel(samplePoints[samplePoint].x+xOffset, samplePoints[samplePoint].y+yOffset))*gammaInverse;

                xOffset +=4;
            }
            xOffset=0;
            yOffset+=4;
        }

        int redI   = Math.round(red   / (sampleWidth * sampleHeight) * gamma);
        int greenI = Math.round(green / (sampleWidth * sampleHeight) * gamma);
        int blueI  = Math.round(blue  / (sampleWidth * sampleHeight) * gamma);

        return Color.rgb(redI,greenI, blueI);
    }

    private int computeThreshold(Bitmap bmp){

        float centerDiff = 0;
        float maxCenterDiff = 0;//Largest difference between center colour and the sample points
        float maxSampleDiff = 0;//Maximum difference between the four sample points

        // This reads sampleColors, so drawSamples must fill them before calling this method.
        centerColor = averageCenterColor(bmp);

        for (int m = 0; m < sampleColors.length; m++) {
            centerDiff = colorDistance(centerColor, sampleColors[m]);

            if (centerDiff > maxCenterDiff) {maxCenterDiff = centerDiff;}

            float tmpDiff;

            for (int n = 0; n < sampleColors.length; n++) {
                tmpDiff = colorDistance(sampleColors[m],sampleColors[n]);
                if (tmpDiff > maxSampleDiff) maxSampleDiff = tmpDiff;
            }

        }

        // maxCenterDiff becomes the gap between the largest center-to-sample distance and the largest
        // sample-to-sample distance.
        maxCenterDiff = Math.abs(maxCenterDiff-maxSampleDiff);

        float mapRange = (maxSampleDiff+maxCenterDiff)/(255*255);

        // Rounds up and caps at 255, the tolerance range AvoidXfermode takes.
        return (int) Math.min(Math.ceil(mapRange* gamma * 1.3), 255);

    }


    private int averageCenterColor(Bitmap bmp){
        int xOffset, yOffset;
        float red,green,blue;
        red=green=blue=0.0f;
        // This samples the centres of a 4x4 grid of equal cells across the whole frame. For
        // example, a width of 640 gives x = 80, 240, 400, 560. The divisor 16 below matches this
        // grid.
        xOffset = bmp.getWidth()/8;
        yOffset = bmp.getHeight()/8;

        for(int i = 0; i < 4; i++){
            for(int n = 0; n < 4; n++){

                red  += Color.red  (bmp.getPixel(xOffset, yOffset))*gammaInverse;
                green += Color.green(bmp.getPixel(xOffset, yOffset))*gammaInverse;
                blue  += Color.blue (bmp.getPixel(xOffset, yOffset))*gammaInverse;
                xOffset +=bmp.getWidth()/4;
            }
            xOffset=bmp.getWidth()/8;
            yOffset+=bmp.getHeight()/4;
        }

        int redI   = Math.round(red   / 16 * gamma);
        int greenI = Math.round(green / 16 * gamma);
        int blueI  = Math.round(blue  / 16 * gamma);

        return Color.rgb(redI,greenI,blueI);
    }

    // Squared distance between the gamma-scaled channels of the two colours.
    private float colorDistance(int col1, int col2){
        float red   = (Color.red(col1)   - Color.red(col2))   * gammaInverse;
        float green = (Color.green(col1) - Color.green(col2)) * gammaInverse;
        float blue  = (Color.blue(col1)  - Color.blue(col2))  * gammaInverse;
        return red*red + green*green + blue*blue;
    }


    private void drawSamples(Canvas destCanvas, Bitmap bmp){
        canvas = destCanvas;

        // Sample colours must be filled before computeThreshold reads them.
        for(int m = 0; m < sampleColors.length;m++){
            sampleColors[m] = sampleColor(bmp,m);
        }

        // The multiplier is applied after computeThreshold's 255 cap, and the product is capped
        // at 255 again.
        threshold = (int) Math.min(computeThreshold(bmp) * brightnessMultiplier, 255);

        // One pass per sample colour. alphaAmount sets how strongly matching pixels are pulled
        // toward that paint.
        for(int m = 0; m < sampleColors.length;m++){
            paint.setColor(sampleColors[m]);
            paint.setAlpha(alphaAmount);
            paint.setXfermode(new AvoidXfermode(sampleColors[m],threshold, AvoidXfermode.Mode.TARGET));
            destCanvas.drawPaint(paint);
        }

    }

    @Override
    public void applyEffect(Canvas destCanvas,Bitmap bmp){
        // Calls on the same instance cannot interleave their writes to sampleColors, centerColor,
        // threshold and paint.
        synchronized (this){
            drawSamples(destCanvas,bmp);
        }

    }
}
