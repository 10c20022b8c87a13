/*
 * Builds a small template folder on disk for tests. make writes solid-colour PNGs, an mp4 clip and
 * a one-second WAV tone, then a template.xml that names them by paths relative to the folder, and
 * returns that file. The constants are shared by the media and the XML, so the clip and the image
 * sequence match the sequence's size and length.
 */
package tv.evtario.movieridefx.testing;

import android.graphics.Bitmap;

import com.googlecode.javacv.FFmpegFrameRecorder;
import com.googlecode.javacv.cpp.opencv_core;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Makes a small template folder at run time: template.xml with one layer of each type, a mask, a
 * text layer with drop shadow and stroke, a filter and keyframed transforms; PNG images, a video
 * written with the JavaCV replacement and a WAV sound.
 */
public final class TemplateMaker {

    /**
     * WIDTH and HEIGHT size every image except the 128 by 72 overlays, and are written as both the
     * sequence size and the recording size.
     */
    public static final int WIDTH = 64;
    public static final int HEIGHT = 36;
    /**
     * FRAMES counts the sequence files, the clip frames and the lengthInFrames of the full-length
     * layers; the six opacity values in make are written by hand.
     */
    public static final int FRAMES = 6;
    public static final int FPS = 25;

    private TemplateMaker() {
    }

    /**
     * The image is TYPE_INT_ARGB, so alpha is kept: new Color(255, 0, 0, 128) gives
     * half-transparent red. Parent folders are made first, so a path such as seq/frame0.png works
     * in a fresh folder.
     */
    public static void png(File file, int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    /** A video of solid frames of an Android colour, written through the JavaCV replacement. */
    public static void video(File file, int frames, int argb) throws Exception {
        // An audio channel count of 0 makes a video-only file, always WIDTH by HEIGHT.
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file.getAbsolutePath(), WIDTH, HEIGHT, 0);
        recorder.setFormat("mp4");
        recorder.setFrameRate(FPS);
        recorder.start();
        // One image is filled once and recorded frames times, so every frame is the same colour.
        opencv_core.IplImage image = opencv_core.IplImage.create(WIDTH, HEIGHT, opencv_core.IPL_DEPTH_8U, 4);
        Bitmap solid = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        solid.eraseColor(argb);
        // The bitmap's ARGB_8888 bytes go into the four-channel image, which the recorder reads as
        // a host bitmap.
        solid.copyPixelsToBuffer(image.getByteBuffer());
        for (int i = 0; i < frames; i++) {
            recorder.record(image);
        }
        recorder.stop();
    }

    /** One second of a 440 Hz tone. */
    public static void sound(File file) throws IOException {
        // One second of 16-bit mono sound is 22050 samples, or 44100 bytes.
        int rate = 22050;
        byte[] pcm = new byte[rate * 2];
        for (int i = 0; i < rate; i++) {
            // An amplitude of 8000 stays inside the signed 16-bit range; one 440 Hz cycle spans
            // about 50 samples (22050 / 440).
            short s = (short) (Math.sin(2 * Math.PI * 440 * i / rate) * 8000);
            // The low byte goes first, for the little-endian format: s = 1000 (0x03E8) is stored
            // as 0xE8, then 0x03.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
        // The length counts two-byte frames, not bytes, so 22050 covers all of pcm.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, rate), AudioFileFormat.Type.WAVE, file);
    }

    /**
     * values("0", "4", "8", "12") gives "0,4,8,12"; nothing is escaped, so a value must hold no
     * comma or quote.
     */
    private static String values(String... v) {
        return String.join(",", v);
    }

    /** Writes the template into folder and returns the path of its template.xml. */
    public static File make(File folder, String prefix) throws Exception {
        folder.mkdirs();
        png(new File(folder, "still.png"), WIDTH, HEIGHT, Color.BLUE);
        for (int i = 0; i < FRAMES; i++) {
            png(new File(folder, "seq/frame" + i + ".png"), WIDTH, HEIGHT, new Color(255, 0, 0, 128));
        }
        png(new File(folder, "mask.png"), WIDTH, HEIGHT, Color.WHITE);
        png(new File(folder, "overlay_start.png"), 128, HEIGHT * 2, Color.YELLOW);
        png(new File(folder, "overlay_end.png"), 128, HEIGHT * 2, Color.GREEN);
        video(new File(folder, "clip.mp4"), FRAMES, 0xff00ffff);
        sound(new File(folder, "sound.wav"));
        // prefix goes into filenamePrefix unescaped, so it must hold no quote, ampersand or angle
        // bracket. The text layer starts at frame 1 and lasts 4 frames, which matches the four
        // values of each of its transforms.
        String xml = "<Project>\n"
                + "<Sequence width=\"" + WIDTH + "\" height=\"" + HEIGHT + "\" frameRate=\"" + FPS + "\" recWidth=\"" + WIDTH
                + "\" recHeight=\"" + HEIGHT + "\" lengthInFrames=\"" + FRAMES + "\" recLengthInFrames=\"" + FRAMES
                + "\" audiochannels=\"1\" pathToSoundFile=\"sound.wav\" compressionFormat=\"mp4\" thumbnailFrame=\"2\""
                + " filenamePrefix=\"" + prefix + "\" pathToOverlayStart=\"overlay_start.png\" pathToOverlayEnd=\"overlay_end.png\"/>\n"
                + "<layer type=\"StillImage\" inPoint=\"0\" lengthInFrames=\"" + FRAMES + "\" pathToSourceFile=\"still.png\"/>\n"
                + "<layer type=\"ImageSequence\" inPoint=\"0\" lengthInFrames=\"" + FRAMES + "\" pathToSourceFile=\"seq/frame0.png\" blendingMode=\"SCREEN\"/>\n"
                + "<layer type=\"VideoFile\" inPoint=\"0\" lengthInFrames=\"" + FRAMES + "\" pathToSourceFile=\"clip.mp4\">"
                + "<opacity arrayValues=\"" + values("100", "100", "100", "50", "50", "0") + "\"/></layer>\n"
                + "<layer type=\"recordedLayer\" inPoint=\"0\" lengthInFrames=\"" + FRAMES + "\">"
                + "<mask type=\"StillImage\" inPoint=\"0\" lengthInFrames=\"" + FRAMES + "\" pathToSourceFile=\"mask.png\" transformWithLayer=\"false\"/>"
                + "<filter type=\"chromakey\" params=\"argbVal:#00FF00;threshold:40\"/></layer>\n"
                + "<layer type=\"TextLayer\" inPoint=\"1\" lengthInFrames=\"4\" text=\"Take one\" fontSize=\"12\" color=\"#FFFFFF\""
                + " fontFamily=\"sans-serif\" bold=\"true\" italic=\"false\" align=\"LEFT\">"
                + "<dropShadow radius=\"2\" offsetX=\"1\" offsetY=\"1\" color=\"#000000\"/><strokeEffect width=\"1\" color=\"#FF0000\"/>"
                + "<transformX arrayValues=\"" + values("0", "4", "8", "12") + "\"/><transformY arrayValues=\"" + values("20", "20", "20", "20") + "\"/>"
                + "<anchorX arrayValues=\"" + values("0", "0", "0", "0") + "\"/><anchorY arrayValues=\"" + values("0", "0", "0", "0") + "\"/>"
                + "<rotation arrayValues=\"" + values("0", "5", "10", "15") + "\"/></layer>\n"
                + "</Project>\n";
        File file = new File(folder, "template.xml");
        TestFiles.write(file, xml.getBytes("UTF-8"));
        return file;
    }
}
