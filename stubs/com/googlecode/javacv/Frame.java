/*
 * Replacement for the old JavaCV Frame: a grabbed picture or set of audio samples, held as a frame
 * of the served org.bytedeco javacv.
 */
package com.googlecode.javacv;

/**
 * Lacks the old Frame's public fields.
 */
public class Frame {

    final org.bytedeco.javacv.Frame frame;

    Frame(org.bytedeco.javacv.Frame frame) {
        this.frame = frame;
    }
}
