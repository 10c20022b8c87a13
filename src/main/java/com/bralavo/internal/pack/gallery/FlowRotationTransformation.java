/*
 * For each child the gallery transforms, measures its distance from centerX in item widths, capped
 * at 1, and turns that amount into a Y rotation, a push along z and a scaled effect strength. The
 * camera and centerX come from ReflectionFlowGallery; the setters only store a value and redraw.
 */
package com.bralavo.internal.pack.gallery;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.animation.Transformation;

/**
 * Cover-flow transform: an item turns about its vertical axis by up to the maximum rotation
 * angle, in proportion to its distance from the centre (reached one item width away), and moves
 * away from the camera by up to the camera z. The centred item stays flat.
 */
public class FlowRotationTransformation extends ReflectionFlowGallery {

    private int maxRotationAngle = 60;
    private int cameraZ = 150;

    public FlowRotationTransformation(Context context) {
        this(context, null);
    }

    public FlowRotationTransformation(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.galleryStyle);
    }

    public FlowRotationTransformation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMaxRotationAngle(int maxRotationAngle) {
        this.maxRotationAngle = maxRotationAngle;
        invalidate();
    }


    public void setCameraZ(int cameraZ) {
        this.cameraZ = cameraZ;
        invalidate();
    }


    /**
     * Which side of the centre an x lies on: -1 left, 1 right, 0 on it.
     */
    protected int signOf(float value) {
        return value < centerX ? -1 : value > centerX ? 1 : 0;
    }

    @Override
    protected void applyChildTransform(ReflectiveFlowFrame child, Transformation t) {
        int childCenter = ViewUtils.getCenterX(child);
        int width = child.getWidth();
        // A child not yet laid out (width 0) counts as centred instead of dividing by zero.
        // Example: width 200 with its centre 100 px left of centerX gives 0.5, so 30° and z 75
        // with the defaults.
        float distance = width <= 0 ? 0f : Math.abs(childCenter - centerX) / (float) width;
        float amount = MathUtils.clampFloat(distance, 0f, 1f);
        // Left items face right and right items face left.
        float angle = -signOf(childCenter) * amount * maxRotationAngle;

        Matrix matrix = t.getMatrix();
        // save and restore keep one child's translation and rotation from adding to the next
        // child's.
        camera.save();
        camera.translate(0, 0, amount * cameraZ);
        camera.rotateY(angle);
        camera.getMatrix(matrix);
        camera.restore();

        // Turn about the item's vertical centre line, on the floor line.
        float halfWidth = width * 0.5f;
        float pivotY = child.getReflectionTop();
        // The camera turns about the origin, so the pivot is moved there first and back
        // afterwards; without this the item would swing about its top-left corner.
        matrix.preTranslate(-halfWidth, -pivotY);
        matrix.postTranslate(halfWidth, pivotY);

        child.setEffectType(getEffectType());
        if (getEffectType() != 0) {
            // The centred item gets no effect, and items a width or more away get the full
            // strength.
            child.setEffectStrength(getEffectStrength() * amount);
        }
    }
}
