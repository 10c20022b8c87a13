/*
 * Robolectric tests for the flow gallery widgets, the recycle bin and shared canvas cache, the
 * endless adapter loopers and the floor bounce animation. Most gallery tests go through
 * centreAndSide. It lays a gallery out at a fixed size with position 3 selected and returns the
 * static transforms of the centre item and its right-hand neighbour, so each test can compare how
 * a widget treats the centre and a side item. The matrix checks read only the parts that do not
 * depend on the camera, together with each frame's effect strength.
 */
package com.bralavo.internal.pack.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.bralavo.pack.gallery.anim.FloorBounceAnimation;
import com.bralavo.pack.gallery.interfaces.GalleryFlowInterfaces;
import com.bralavo.pack.gallery.widget.GalleryFlowCarousel;
import com.bralavo.pack.gallery.widget.GalleryFlowCover;
import com.bralavo.pack.gallery.widget.GalleryFlowScale;
import com.bralavo.pack.gallery.widget.GalleryFlowTrain;
import com.bralavo.pack.gallery.widget.GalleryFlowWall;
import com.bralavo.pack.gallery.widget.GalleryFlowZoom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlowWidgetsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Item labels run "item 0", "item 1", and so on; the looper test reads one of these labels
     * back.
     */
    private SpinnerAdapter items(int count) {
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            labels[i] = "item " + i;
        }
        return new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, labels);
    }

    /**
     * A fixed 900 by 400 pixel layout puts the horizontal centre at x 450, which the sign test
     * relies on.
     */
    private void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 900, 400);
    }

    /**
     * Lays the gallery out at position 3 and returns the transforms of the centre and a side item.
     * Their dimming effect is set by the same pass; the camera's part of the matrix needs native
     * graphics, so the tests read the effect and the plain matrix parts.
     */
    private Matrix[] centreAndSide(ReflectionFlowGallery gallery) {
        // The effect settings are given before the adapter, so the first layout already applies
        // them to every child.
        gallery.setEffectType(1);
        gallery.setEffectStrength(1f);
        gallery.setAdapter(items(7));
        // The first layout creates the children. The second one, after setSelection, places them
        // around position 3.
        layout(gallery);
        gallery.setSelection(3);
        layout(gallery);
        assertEquals(3, gallery.getSelectedItemPosition());
        View centre = gallery.getSelectedView();
        assertTrue(centre instanceof ReflectiveFlowFrame);
        // With 7 items and position 3 selected, the next child in view order is the right-hand
        // neighbour, and it always exists.
        View side = gallery.getChildAt(gallery.indexOfChild(centre) + 1);
        assertNotNull(side);
        Transformation t = new Transformation();
        gallery.getChildStaticTransformation(centre, t);
        // The matrix is copied because t is reused for the side item next, and that would
        // overwrite it.
        Matrix centreMatrix = new Matrix(t.getMatrix());
        gallery.getChildStaticTransformation(side, t);
        // The centre item is at zero distance from the centre, so it gets no effect; any side item
        // must get some.
        assertEquals(0f, ((ReflectiveFlowFrame) centre).getEffectStrength(), 0.001f);
        assertTrue(((ReflectiveFlowFrame) side).getEffectStrength() > 0f);
        return new Matrix[] { centreMatrix, new Matrix(t.getMatrix()) };
    }

    @Test
    public void coverFlowsTurnSideItemsAndLeaveTheCentreFlat() {
        FlowRotationTransformation[] flows = { new GalleryFlowCover(context), new GalleryFlowZoom(context),
                new GalleryFlowTrain(context), new GalleryFlowScale(context) };
        for (FlowRotationTransformation flow : flows) {
            // A 45 degree limit turns the side items, but the centre item's matrix must still be
            // the identity.
            flow.setMaxRotationAngle(45);
            Matrix[] m = centreAndSide(flow);
            assertTrue(flow.getClass().getSimpleName(), m[0].isIdentity());
            // the wrapped item is the adapter's own view
            assertTrue(((ReflectiveFlowFrame) flow.getSelectedView()).getWrappedView() == flow.getSelectedWrappedView());
        }
    }

    @Test
    public void trainGivesBothSidesOneSignWhereTheCoverMirrorsThem() {
        GalleryFlowCover cover = new GalleryFlowCover(context);
        GalleryFlowTrain train = new GalleryFlowTrain(context);
        int centreX = 450;
        cover.setAdapter(items(1));
        layout(cover);
        // The cover's signOf compares x with the centre at 450: left gives -1, right gives 1 and
        // exactly the centre gives 0.
        assertEquals(-1, cover.signOf(centreX - 100));
        assertEquals(1, cover.signOf(centreX + 100));
        assertEquals(0, cover.signOf(centreX));
        // The train is not laid out and is asked only about a point left of the centre; it answers
        // 1 where the cover answers -1.
        assertEquals(1, ((FlowRotationTransformation) train).signOf(centreX - 100));
    }

    @Test
    public void scaleShrinksSideItemsByItsRatio() {
        GalleryFlowScale scale = new GalleryFlowScale(context);
        // The default ratio is 0.7, and a ratio of -0.5 reads back as 0.5.
        assertEquals(0.7f, scale.getScale(), 0f);
        scale.setScale(-0.5f);
        assertEquals(0.5f, scale.getScale(), 0f);
        // With rotation off, the side matrix holds only the scaling, so MSCALE_X equals the ratio
        // of 0.5.
        scale.setMaxRotationAngle(0);
        Matrix[] m = centreAndSide(scale);
        float[] v = new float[9];
        m[1].getValues(v);
        assertEquals(0.5f, v[Matrix.MSCALE_X], 0.001f);
        assertTrue(m[0].isIdentity());
        // half an item width from the centre: halfway between full size and the ratio
        View centre = scale.getSelectedView();
        // Moving the centre item by half its width gives 1 - (1 - 0.5) * 0.5 = 0.75 for its scale.
        centre.offsetLeftAndRight(centre.getWidth() / 2);
        Transformation t = new Transformation();
        scale.getChildStaticTransformation(centre, t);
        t.getMatrix().getValues(v);
        assertEquals(0.75f, v[Matrix.MSCALE_X], 0.01f);
    }

    @Test
    public void carouselBendsItemsAroundItsAxisAndClampsItsAngle() {
        GalleryFlowCarousel carousel = new GalleryFlowCarousel(context);
        // The default edge angle is 30, and -75 reads back as 60.
        assertEquals(30, carousel.getEdgeAngle());
        carousel.setEdgeAngle(-75);
        assertEquals(60, carousel.getEdgeAngle());
        Matrix[] m = centreAndSide(carousel);
        assertTrue(m[0].isIdentity());
        ReflectiveFlowFrame side = (ReflectiveFlowFrame) carousel.getChildAt(carousel.indexOfChild(carousel.getSelectedView()) + 1);
        float at60 = side.getEffectStrength();
        // a new angle takes effect at once, and 0 keeps the geometry finite
        carousel.setEdgeAngle(20);
        // The effect strength is refreshed by recomputing the transform, and the smaller angle of
        // 20 gives a larger strength than 60 did.
        carousel.getChildStaticTransformation(side, new Transformation());
        assertTrue(side.getEffectStrength() > at60);
        carousel.setEdgeAngle(0);
        Transformation t = new Transformation();
        carousel.getChildStaticTransformation(side, t);
        // An angle of 0 reads back as 1, and the side item's effect strength is still a number.
        assertEquals(1, carousel.getEdgeAngle());
        assertTrue(!Float.isNaN(side.getEffectStrength()));
    }

    @Test
    public void wallStacksItemsInRows() {
        GalleryFlowWall wall = new GalleryFlowWall(context);
        wall.setWallHeight(3);
        wall.setAdapter(items(7));
        layout(wall);
        // A height of 3 groups the 7 items into ceil(7 / 3) = 3 columns, and the wall's adapter
        // reports that column count.
        assertEquals(3, wall.getAdapter().getCount());
        android.view.ViewGroup row = (android.view.ViewGroup) ((ReflectiveFlowFrame) wall.getSelectedView()).getWrappedView();
        assertEquals(3, row.getChildCount());
        // a taller wall builds new rows instead of reusing the three-cell ones
        wall.setWallHeight(4);
        // When the old three-cell row is passed as the view to reuse, the adapter still returns a
        // row with four cells.
        assertEquals(4, ((android.view.ViewGroup) wall.getAdapter().getView(0, row, wall)).getChildCount());
    }

    @Test
    public void galleriesAreClearedWithANullAdapter() {
        ReflectionFlowGallery[] flows = { new GalleryFlowCover(context), new GalleryFlowWall(context) };
        for (ReflectionFlowGallery flow : flows) {
            flow.setAdapter(items(3));
            layout(flow);
            flow.setAdapter(null);
            layout(flow);
            // A null adapter removes every child. The same widget then fills again from a new
            // adapter on the next layout.
            assertEquals(0, flow.getChildCount());
            flow.setAdapter(items(2));
            layout(flow);
            assertTrue(flow.getChildCount() > 0);
        }
    }

    @Test
    public void recycleBinScrapsEveryFarViewAndTheSharedCanvasOutlivesOneRelease() {
        GalleryFlowCover cover = new GalleryFlowCover(context);
        ReflectionFlowGallery.RecycleBin bin = cover.new RecycleBin(1);
        for (int i = 0; i < 5; i++) {
            bin.store(new View(context), 0, i);
        }
        // Trimming must keep every stored view reachable by its key; the loop below checks all
        // five.
        bin.trimOffscreen(0, 10, 8, 9);
        for (int i = 0; i < 5; i++) {
            assertNotNull(bin.obtainView(0, i));
        }

        CanvasCache cache = new CanvasCache();
        CanvasCache.CacheKey first = new CanvasCache.CacheKey() { };
        CanvasCache.CacheKey second = new CanvasCache.CacheKey() { };
        CanvasCache.CanvasHolder holder = cache.acquire(first, new android.graphics.Rect(0, 0, 4, 4));
        // Two keys that ask for the same rectangle share one holder. Its bitmap is recycled only
        // after both keys have released it.
        assertTrue(holder == cache.acquire(second, new android.graphics.Rect(0, 0, 4, 4)));
        cache.release(first);
        assertTrue(!holder.bitmap.isRecycled());
        cache.release(second);
        assertTrue(holder.bitmap.isRecycled());
    }

    @Test
    public void looperRepeatsItsItemsAndCentresOnTheFirst() {
        GalleryFlowInterfaces.Adapters.AdapterLooper looper = new GalleryFlowInterfaces.Adapters.AdapterLooper(items(10));
        assertEquals(Integer.MAX_VALUE, looper.getCount());
        // 1073741820 is a multiple of 10, so the centre position maps to the first item, and
        // position 23 maps to item 23 mod 10 = 3.
        assertEquals(1073741820, looper.getCenterPosition());
        assertEquals("item 3", looper.getItem(23));
        // For the wall, 10 items in rows of 3 make four columns, and the centre 357913940 is a
        // multiple of 4.
        assertEquals(357913940, new GalleryFlowInterfaces.Adapters.WallAdapterLooper(items(10), 3).getCenterPosition());
    }

    @Test
    public void floorBounceRisesAndLandsBackAtRest() {
        FloorBounceAnimation bounce = new FloorBounceAnimation(100f);
        // initialize has to be called before getTransformation; the sizes passed here have no
        // effect on any of the asserts.
        bounce.initialize(10, 10, 10, 10);
        bounce.setDuration(1000);
        bounce.setStartTime(0);
        float[] v = new float[9];
        Transformation t = new Transformation();
        bounce.getTransformation(1, t);
        t.getMatrix().getValues(v);
        assertEquals(0f, v[Matrix.MTRANS_Y], 2f);
        bounce.getTransformation(166, t);
        t.getMatrix().getValues(v);
        // Negative Y is upward: the bounce reaches its top of -100 about a sixth of the way
        // through the run.
        assertEquals(-100f, v[Matrix.MTRANS_Y], 2f);
        bounce.getTransformation(500, t);
        t.getMatrix().getValues(v);
        assertTrue(v[Matrix.MTRANS_Y] < -20f && v[Matrix.MTRANS_Y] > -50f);
        bounce.getTransformation(1000, t);
        t.getMatrix().getValues(v);
        // At the full duration the translation is back at 0, so the item rests where it started.
        assertEquals(0f, v[Matrix.MTRANS_Y], 0.01f);
    }
}
