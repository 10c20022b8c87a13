/*
 * Unit tests for the capture effects and layers. They cover the colour-adjust matrices, how
 * filters are built from parameter strings, corner and colour-distance keys that sample their key
 * colour from the frame, where text is anchored, and the frame timing, opacity and replay of
 * still-image layers. Private fields such as the filter array and the text canvas are read by
 * reflection. endsInTime runs a call on a separate thread, so a call that never returns fails the
 * test instead of hanging it.
 */
package com.c.video.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.LightingColorFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

import tv.evtario.movieridefx.testing.TemplateMaker;

@RunWith(RobolectricTestRunner.class)
public class EffectsTest {

    private static float[] matrix(ColorMatrix cm) {
        // A ColorMatrix array has 4 rows of 5: index 0 is the red gain, index 4 the red offset and
        // index 5 the first weight of the green row.
        return cm.getArray();
    }

    @Test
    public void colourAdjustBuildsItsMatrixStepByStep() {
        ColorMatrix cm = new ColorMatrix();
        ColorAdjustEffect.applyBrightness(cm, 150);
        assertEquals(100f, matrix(cm)[4], 0f);

        cm = new ColorMatrix();
        ColorAdjustEffect.applyContrast(cm, 50);
        assertEquals(2f, matrix(cm)[0], 0.001f);
        // Both asserted offsets follow 127 * (1 - gain) / 2: a gain of 2 gives -63.5 here and a
        // gain of 0.5 gives 31.75 below.
        assertEquals(-63.5f, matrix(cm)[4], 0.001f);

        cm = new ColorMatrix();
        ColorAdjustEffect.applyContrast(cm, -50);
        assertEquals(0.5f, matrix(cm)[0], 0.001f);
        assertEquals(31.75f, matrix(cm)[4], 0.001f);

        cm = new ColorMatrix();
        ColorAdjustEffect.applySaturation(cm, -100);
        assertEquals(0.3086f, matrix(cm)[0], 0.0001f);
        // The red and green rows get the same red weight, so at -100 every channel receives the
        // same grey.
        assertEquals(0.3086f, matrix(cm)[5], 0.0001f);

        cm = new ColorMatrix();
        ColorAdjustEffect.applyHue(cm, 0);
        // A hue of 0 must leave the matrix equal to the identity.
        assertTrue(java.util.Arrays.equals(new ColorMatrix().getArray(), matrix(cm)));
    }

    private static Effect filterOf(FrameCompositor layer, int index) throws Exception {
        // The filters array is private, so it is read by reflection.
        Field f = FrameCompositor.class.getDeclaredField("filters");
        f.setAccessible(true);
        return ((Effect[]) f.get(layer))[index];
    }

    @Test
    public void filtersAreBuiltFromTheirParameterStrings() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.png");
        TemplateMaker.png(png, 16, 16, java.awt.Color.RED);
        StillImageLayer layer = new StillImageLayer(png.getAbsolutePath(), 0, 4, 16, 16, 2);
        layer.allocateFilters(4);
        // Parameters are "name:value" pairs separated by semicolons, and each filter goes into the
        // slot given by its index.
        layer.addFilter("chromakey", "argbVal:#00FF00;threshold:40", 0);
        layer.addFilter("LumaKey", "keyBrighter:true;threshold:12", 1);
        layer.addFilter("tint", "mult:#808080;add:#101010", 2);
        layer.addFilter("unknown", "x:1", 3);

        assertEquals(Color.GREEN, ((ColorKeyEffect) filterOf(layer, 0)).keyColor);
        assertEquals(Color.WHITE, ((LumaKeyEffect) filterOf(layer, 1)).keyColor);
        LightingColorFilter tint = (LightingColorFilter) ((LightingEffect) filterOf(layer, 2)).paint.getColorFilter();
        assertEquals(Color.parseColor("#808080"), tint.getColorMultiply());
        assertEquals(Color.parseColor("#101010"), tint.getColorAdd());
        // An unknown filter type leaves its slot null and does not throw.
        assertNull(filterOf(layer, 3));
    }

    private static Bitmap cornersAndCentre(int corner, int cornerAlt, int centre) {
        Bitmap bmp = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(centre);
        // Each corner is filled with a 14 by 14 square: the top corners get corner and the bottom
        // corners get cornerAlt.
        for (int y = 0; y < 14; y++) {
            for (int x = 0; x < 14; x++) {
                bmp.setPixel(x, y, corner);
                bmp.setPixel(146 + x, y, corner);
                bmp.setPixel(x, 146 + y, cornerAlt);
                bmp.setPixel(146 + x, 146 + y, cornerAlt);
            }
        }
        return bmp;
    }

    @Test
    public void cornerKeysTakeTheirKeyColourAndToleranceFromTheSamples() {
        Bitmap bmp = cornersAndCentre(Color.rgb(0, 200, 0), Color.rgb(0, 100, 0), Color.RED);
        // The four sample points are the top-left pixels of the four corner squares, and the last
        // argument is the tolerance multiplier.
        CornerKeyEffect corner = new CornerKeyEffect(0, 0, 146, 0, 0, 146, 146, 146, 2f);
        corner.applyEffect(new Canvas(Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888)), bmp);
        // The key colour is the mean of the two corner greens: (200 + 100) / 2 = 150.
        assertEquals(Color.rgb(0, 150, 0), corner.keyColor);
        // luma spread (143 - 71) times the multiplier
        assertEquals(144, corner.tolerance);

        ColorDistanceKeyEffect distance = new ColorDistanceKeyEffect(0, 0, 146, 0, 0, 146, 146, 146, 255, 1f);
        distance.applyEffect(new Canvas(Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888)), bmp);
        assertEquals(Color.rgb(0, 200, 0), distance.sampleColors[0]);
        assertEquals(Color.rgb(0, 100, 0), distance.sampleColors[3]);
        // The centre colour is read from the red middle of the frame, which is away from all four
        // samples.
        assertEquals(255, Color.red(distance.centerColor), 3);
        assertEquals(0, Color.green(distance.centerColor));
        assertTrue(distance.threshold >= 0 && distance.threshold <= 255);
    }

    private static int keyThreshold(int corner, int cornerAlt, int centre, float multiplier) {
        ColorDistanceKeyEffect key = new ColorDistanceKeyEffect(0, 0, 146, 0, 0, 146, 146, 146, 255, multiplier);
        key.applyEffect(new Canvas(Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888)), cornersAndCentre(corner, cornerAlt, centre));
        return key.threshold;
    }

    @Test
    public void colourDistanceKeyWeighsEveryChannelAlikeAndCapsItsTolerance() {
        // Red-only and blue-only corners at the same levels give the same threshold, so no channel
        // is weighted more than another.
        assertEquals(keyThreshold(Color.rgb(200, 0, 0), Color.rgb(100, 0, 0), Color.BLACK, 1f),
                keyThreshold(Color.rgb(0, 0, 200), Color.rgb(0, 0, 100), Color.BLACK, 1f));
        // White against black with a multiplier of 100 would go far past 255, and the threshold
        // reads back as 255.
        assertEquals(255, keyThreshold(Color.WHITE, Color.BLACK, Color.RED, 100f));
    }

    @Test
    public void textIsAnchoredAsItIsAligned() throws Exception {
        TextLayer text = new TextLayer("Hi", 12, Color.WHITE, "sans-serif", false, false, android.graphics.Paint.Align.CENTER, 0, 2, 64, 36, 2);
        text.prepare();
        Field canvas = TextLayer.class.getDeclaredField("textCanvas");
        canvas.setAccessible(true);
        org.robolectric.shadows.ShadowCanvas drawn = org.robolectric.shadow.api.Shadow.extract(canvas.get(text));
        // Centred text on a 64-pixel-wide layer is drawn at x 32, half of the width.
        assertEquals(32f, drawn.getDrawnTextEvent(0).x, 0f);
    }

    /** Runs the call on its own thread and fails if it has not ended within ten seconds. */
    static Object endsInTime(java.util.concurrent.Callable<Object> call) throws Exception {
        java.util.concurrent.FutureTask<Object> task = new java.util.concurrent.FutureTask<Object>(call);
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        try {
            return task.get(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            // An exception thrown by the call is returned instead of rethrown, so the caller can
            // check its type; a timeout still throws and fails the test.
            return e.getCause();
        }
    }

    @Test
    public void layerIsPreparedAgainWhenPlayedAfterItsEnd() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.png");
        TemplateMaker.png(png, 16, 16, java.awt.Color.RED);
        final StillImageLayer layer = new StillImageLayer(png.getAbsolutePath(), 0, 2, 16, 16, 2);
        assertTrue(layer.getFrame(0, 0) != null);
        // With an in point of 0 and a length of 2, frame 5 is past the end and gives null.
        assertNull(layer.getFrame(5, 0));
        // Asking for frame 0 again after the end has to prepare the layer again and return a
        // bitmap within the time limit.
        assertTrue(endsInTime(() -> layer.getFrame(0, 0)) instanceof Bitmap);
    }

    @Test
    public void layerFramesFollowInPointLengthAndOpacity() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.png");
        TemplateMaker.png(png, 16, 16, java.awt.Color.RED);
        StillImageLayer layer = new StillImageLayer(png.getAbsolutePath(), 2, 3, 16, 16, 2);
        layer.setOpacities(new float[] { 100, 50, 0 });

        // An in point of 2 and a length of 3 make frames 2 to 4 visible, so frame 1 gives null.
        assertNull(layer.getFrame(1, 1));
        assertSame(layer.getFrame(2, 0), layer.getFrame(2, 0));
        Bitmap half = layer.getFrame(3, 1);
        assertEquals(16, half.getWidth());
        // Frame 3 is the layer's second frame, with 50 percent opacity: 255 * 0.5 = 127.5, read
        // back as 127 on the paint for slot 1.
        assertEquals(127, layer.getThreadPaint(1).getAlpha());
        assertNull(layer.getFrame(4, 0));
        assertNull(layer.getFrame(5, 1));
    }
}
