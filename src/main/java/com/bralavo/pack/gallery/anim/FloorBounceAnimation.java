/*
 * Translate animation that holds X at 0 and moves Y from absolute 0 to -toY, measured in the given
 * dimension type (absolute pixels by default), with a BounceInterpolator easing the motion.
 */
package com.bralavo.pack.gallery.anim;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.bralavo.internal.pack.gallery.BounceInterpolator;

public class FloorBounceAnimation extends TranslateAnimation {

    public FloorBounceAnimation(float toY) {
        this(toY, Animation.ABSOLUTE);
    }

    public FloorBounceAnimation(float toY, int type) {
        super(Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f,
                type, -toY
        );
        setInterpolator(new BounceInterpolator());
    }

}
