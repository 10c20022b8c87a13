/*
 * Runs the landscape camera screen that records one take against a project template. loadTemplate
 * reads the template XML for recording size, frame rate, length and overlay images, and crops the
 * overlays to the screen's aspect ratio. surfaceCreated calls openCamera, which configures the
 * camera, sizes the preview and either starts the preview or, under the alternative method, a
 * muted warm-up recording. The record button drives startRecording and stopRecording; these share
 * one camera, one recorder and the previewing and recording flags. The recorder's max-duration
 * callback and a 100 ms timer drive the countdown label and the end overlay, and an accepted take
 * is handed to the processing screen.
 */
package tv.evtario.movieridefx.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import tv.evtario.movieridefx.AppConfig;
import tv.evtario.movieridefx.R;
import tv.evtario.movieridefx.setup.Analytics;
import tv.evtario.movieridefx.setup.CameraUtils;
import tv.evtario.movieridefx.setup.UsageTracker;
import tv.evtario.movieridefx.setup.ToastHelper;
import tv.evtario.movieridefx.setup.ScreenScaler;
import tv.evtario.movieridefx.setup.SoundPlayer;

/**
 * Acts as its own click listener, surface callback and MediaRecorder info and error listener, so
 * every camera and recorder event lands in the methods below. Both sensor callbacks are empty.
 */
public class CameraActivity extends Activity implements  
    View.OnClickListener, SurfaceHolder.Callback, SensorEventListener, MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {

    // Preview
    private SurfaceView surfaceView;
    /**
     * Holder of the current preview surface. setupSurface replaces it whenever the SurfaceView is
     * rebuilt after a pause, and startRecording, startFakeRecording, stopRecording and toggleFlash
     * read it.
     */
    private SurfaceHolder surfaceHolder;
     
    // Camera
    private Camera camera;
    /**
     * True only while camera.startPreview is in effect. startPreview sets it, and stopPreview and
     * the recording paths clear it, so callers check it before stopping or restarting the preview.
     */
    private boolean previewing;
    /**
     * A new recorder is created for each take, real or warm-up, and is released by stopRecording,
     * onError or a failed prepare.
     */
    private MediaRecorder recorder;
    
    // UI Controls
    private ImageButton recordButton;
    private ImageButton flipButton;
    private ImageButton lightButton;
    private ImageButton layersButton;
    private ImageButton backButton;
    /**
     * Length of a take in milliseconds, computed in loadTemplate from the template's frame count
     * plus 20 frames. It is passed to setMaxDuration and counted down in the label.
     */
    private int maxDurationMs;
    
    // We need to switch background image for preview
    private ImageView backgroundView;
    
    // Full path to the output video
    private String outputPath;
    
    /**
     * Timer created in startTimer and cancelled in stopTimer. Its task only posts work to
     * uiHandler and never touches views itself.
     */
    private Timer timer;
    /**
     * Rebuilt by createTimerTask each time the timer starts, because a TimerTask cannot be
     * scheduled on a second Timer.
     */
    private TimerTask timerTask;
    
    // Whether the ringer mode needs restoring
    private boolean ringerMuted;
    
    // The loading graphic
    private View progressView;
    
    /**
     * Absolute path of the template's sound file, built by resolvePath in loadTemplate.
     */
    private String soundPath;

    /**
     * Start image cut by loadTemplate to the screen's aspect ratio. It is shown behind the preview
     * while waiting and recording, and is restored by resetTimer and toggleBackground.
     */
    protected Bitmap startOverlay;
    /**
     * End image cut with the same offsets and size as startOverlay. showEndOverlay shows it once a
     * take reaches full length.
     */
    protected Bitmap endOverlay;
    /**
     * Countdown label in seconds:frames form, written by formatTime from updateTimer and
     * resetTimer.
     */
    protected TextView timeLabel;
    
    /**
     * Each Norm/Pressed pair is decoded once in onCreate and swapped into its button to show the
     * off and on state without decoding again.
     */
    protected Bitmap lightNormBitmap;
    protected Bitmap lightPressedBitmap;
    
    protected Bitmap flipNormBitmap;
    protected Bitmap flipPressedBitmap;
    
    protected Bitmap layersNormBitmap;
    protected Bitmap layersPressedBitmap;
    
    /**
     * Images swapped into the record button: recordBitmap while idle, stopBitmap while a real take
     * runs.
     */
    protected Bitmap recordBitmap;
    protected Bitmap stopBitmap;
    
    // Camera parameters from project file
    private int recWidth;
    /**
     * The rec fields and frameRate come from the template and are the size and rate requested from
     * the camera. lengthInFrames is the take length in frames.
     */
    private int recHeight;
    private int frameRate;
    private int profileId;
    /**
     * Video size and rate actually used, set by configureCamera either from a camcorder profile or
     * from the camera's own size and fps lists. These, not recWidth and recHeight, are passed on
     * to processing.
     */
    private int videoWidth;
    private int videoHeight;
    private int videoFps;
    /**
     * Preview size chosen by configureCamera. It is set on the camera and also passed to
     * resizePreview to shape the SurfaceView.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * Frame count of the template's recording. Together with frameRate it fixes maxDurationMs.
     */
    private int lengthInFrames;
    
    // recording start time stamp in milliseconds
    private long recordStartMillis;
    
    /**
     * Set only by showEndOverlay and cleared by resetTimer. The stop branch of onClick uses it to
     * choose between the finish dialog and the record-longer dialog.
     */
    private boolean endOverlayShown = false;
    /**
     * False while the user has hidden the overlay with the layers button. In that state
     * setBackgroundImage does nothing, so timer and dialog updates do not bring the overlay back.
     */
    private boolean backgroundVisible = true;
    /**
     * Index of the open camera. switchCamera flips it between 0 and 1, and surfaceCreated reopens
     * this same index after a pause.
     */
    private int cameraId = 0;

    private String label = "";
    
    /**
     * True while a real take runs. The timer task posted to uiHandler reads it to decide whether
     * to update the countdown.
     */
    public volatile boolean recording = false;
    
    private float previewScale = -1;
    
    /**
     * Read from AppConfig in onCreate. When true, openCamera starts a short muted warm-up
     * recording instead of a plain preview, and startRecording leaves the running preview alone.
     */
    private boolean altCamMethod = false; 
    private boolean recordingFlag = false;
    
    /**
     * Created while the activity is being constructed, so it is bound to the main thread's looper.
     * Timer ticks posted here can therefore touch views.
     */
    final Handler uiHandler = new Handler(); 
    
    /**
     * Ringer mode read by saveRingerMode before muting. restoreRingerMode writes it back.
     */
    private int savedRingerMode = 0;
    
    /**
     * True while the warm-up recording runs. startFakeRecording sets it, and endFakeRecording or a
     * successful stopFakeRecording clears it.
     */
    public boolean fakePreview = false;
    
    /**
     * Starts true so the first onResume does not rebuild the surface. onPause clears it, so the
     * next onResume rebuilds the SurfaceView, and surfaceCreated sets it again.
     */
    private boolean surfaceReady = true;
    
    private MediaPlayer soundPlayer = new MediaPlayer();
          
    /**
     * Builds the full-screen landscape UI and places the controls with separate coordinates for
     * widescreen and 4:3 artwork. It then loads the template and registers the surface callback;
     * the camera itself is opened later, from surfaceCreated.
     */
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature below must come before setContentView, or Android rejects it.
        super.onCreate(savedInstanceState);
        
        // Application Title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Android Full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The fixed landscape orientation matches the landscape camera parameter set in
        // configureCamera.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.camera);
        
        // A NullPointerException from the analytics tracker is swallowed so the camera screen
        // still opens.
        try {
            Analytics.getInstance().trackScreen("Camera");            
        } catch (NullPointerException e) {
        }
        
        // Fixed for the life of the activity. openCamera and startRecording both branch on it.
        altCamMethod = AppConfig.isAltCamMethod(this);
        
        // backgroundView is normally null here. setBackgroundImage repeats this lookup if it is
        // called while the field is still unset.
        if (backgroundView == null) {
            backgroundView = (ImageView) this.findViewById(R.id.imageViewCamBackground);
        }
        
        // Every view lookup must follow setContentView, or findViewById returns null.
        timeLabel = (TextView)findViewById(R.id.textView1);
        
        backButton = (ImageButton)findViewById(R.id.imageButtonBack);
        recordButton = (ImageButton)this.findViewById(R.id.imageButton1);
        lightButton = (ImageButton)this.findViewById(R.id.imageButtonLight);
        flipButton = (ImageButton)this.findViewById(R.id.imageButtonFlip);
        layersButton = (ImageButton)this.findViewById(R.id.imageButtonLayers);
        // Spinner shown by openCamera while the camera opens, and hidden when the preview or
        // warm-up recording is settled.
        progressView = findViewById(R.id.progressCam);
        
        // fetch bitmaps to use
        ScreenScaler helper = new ScreenScaler(this);
        
        // Decoded through ScreenScaler after the helper above is created, so the button images
        // match the scale used for layout.
        lightNormBitmap = ScreenScaler.decodeScaledBitmap(R.drawable.light_small_norm);
        lightPressedBitmap = ScreenScaler.decodeScaledBitmap(R.drawable.light_small_pressed);
        flipNormBitmap = ScreenScaler.decodeScaledBitmap(R.drawable.camera_swop_norm);
        flipPressedBitmap = ScreenScaler.decodeScaledBitmap(R.drawable.camera_swop_pressed);
        layersNormBitmap = ScreenScaler.decodeScaledBitmap(R.drawable.layers_small_norm);
        layersPressedBitmap = ScreenScaler.decodeScaledBitmap(R.drawable.layer_small_pressed);
        recordBitmap = ScreenScaler.decodeScaledBitmap(R.drawable.rec_big_norm);
        stopBitmap = ScreenScaler.decodeScaledBitmap(R.drawable.stop_big_norm);
        
        // Each branch pairs a background artwork with its own positions and sizes for the buttons
        // and the countdown label. The two sets of numbers must stay consistent with their
        // artwork.
        if (helper.isWidescreen()) {
            
            helper.setImageResource(backgroundView, R.drawable.camera_screen);
            
            helper.setPressableImage(backButton, R.drawable.back_button_norm, R.drawable.back_button_pres, 57, 622, 96, 98);
            helper.setImageBitmapAt(layersButton, layersNormBitmap, 201, 622, 96, 99);
            helper.setImageBitmapAt(lightButton, lightNormBitmap, 351, 622, 96, 99);
            helper.setImageBitmapAt(flipButton, flipNormBitmap, 502, 622, 96, 99);
            helper.setImageBitmapAt(recordButton, recordBitmap, 1048, 506, 190, 190);
            
            helper.setViewPosition(timeLabel, 176, 104);
            
        } else {
        
            helper.setImageResource(backgroundView, R.drawable.camera_screen43);
            
            helper.setPressableImage(backButton, R.drawable.back_button_norm, R.drawable.back_button_pres, 127, 692, 96, 98);
            helper.setImageBitmapAt(layersButton, layersNormBitmap, 271, 692, 96, 99);
            helper.setImageBitmapAt(lightButton, lightNormBitmap, 421, 692, 96, 99);
            helper.setImageBitmapAt(flipButton, flipNormBitmap, 572, 692, 96, 99);
            helper.setImageBitmapAt(recordButton, recordBitmap, 969, 601, 190, 190);
            
            helper.setViewPosition(timeLabel, 175, 107);
        }
        
        // Text size is scaled through the same helper as the layout, so the label fits the artwork
        // on both screen shapes.
        helper.setScaledTextSize(timeLabel, 30);
        
        // hook up our listeners
        backButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        lightButton.setOnClickListener(this);
        flipButton.setOnClickListener(this);
        layersButton.setOnClickListener(this);

        // System click sounds are off. onClick plays SoundPlayer's click for every button except
        // record.
        backButton.setSoundEffectsEnabled(false);
        recordButton.setSoundEffectsEnabled(false);
        lightButton.setSoundEffectsEnabled(false);
        flipButton.setSoundEffectsEnabled(false);
        layersButton.setSoundEffectsEnabled(false);
        
        // Does this device have more than one camera?
        if (android.os.Build.VERSION.SDK_INT >= 9 && Camera.getNumberOfCameras() > 1) {
            // then show the flip button
            flipButton.setVisibility(View.VISIBLE);
        }
        
        // get path to output file
        outputPath = AppConfig.getTempVideoPath(getApplicationContext());
        
        // TemplateID carries the full path of the template file. TemplatePath, read later by
        // resolvePath, is the folder its relative asset paths are joined to.
        Bundle extras = getIntent().getExtras();    
        String templatePath = extras.getString("TemplateID"); // the full path to the project template file        
        // loadTemplate fills recWidth, recHeight, frameRate and maxDurationMs, which openCamera
        // reads once the surface exists. If parsing fails these stay 0.
        loadTemplate(templatePath);
        
        // Init the sound assets
        SoundPlayer.init(this);
         
        // The surface callback registered by setupSurface is what eventually opens the camera.
        surfaceView = (SurfaceView)findViewById(R.id.surface_camera);
        setupSurface();
    }
    
    /*
     * Surface setup shared between onCreate and recreateSurface (used by onResume)
     */
    private void setupSurface() {
        
        // Each new SurfaceView gets this activity as its callback, so its surfaceCreated reopens
        // the camera.
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Before API 11, a camera preview surface had to be declared as push-buffer type.
        if (android.os.Build.VERSION.SDK_INT < 11) {
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }
     
    /**
     * Routes each button. Record toggles a take and needs an open camera; light, flip and layers
     * are ignored while a take runs; back leaves the screen.
     */
    @Override
    public void onClick(View v) {
        
        // Without a camera (it could not be opened) there is nothing to record with.
        if (v == recordButton && camera != null) {
           // Stopping a take: stopRecording frees the recorder and restarts the preview, then the
           // button goes back to the record image and one of the two dialogs is shown.
           if (recording) {
              stopRecording();
              // Repeats what stopRecording does in its finally block, so the flag is false even if
              // stopRecording returned early.
              recording = false;
           
              recordButton.setImageBitmap(recordBitmap);
              
              // A take stopped after the end overlay went up is offered for processing. An earlier
              // stop asks the user to record for longer.
              if (endOverlayShown) {
                  showFinishDialog();    
              } else {
                  showLongRecordingDialog();
              }
              
           } else {
              
              // A warm-up recording still running is ended first, so its recorder is released and
              // the camera locked before the real recorder takes the camera.
              if (recording || fakePreview){
                  endFakeRecording(); 
              }

              // recording holds the real outcome of startRecording. The button shows the stop
              // image only when the take really started.
              recording = startRecording();
              // On failure the button keeps the record image and the flag stays false, so the next
              // press tries to start again.
              if (recording) {
                  recordButton.setImageBitmap(stopBitmap);
              }

           }
           
        } else if (v == lightButton) {
           
            // The click sound plays even when the toggle is refused during a take.
            SoundPlayer.playClick();
            
            // can't toggle if recording
            if (!recording) {
                //check flash is supported;
                try {
                    // Any exception here, including from a camera that is not open, is swallowed.
                    // In that case the light does not change.
                    Camera.Parameters p = camera.getParameters();
                    if (p.getSupportedFlashModes() != null) {
                        toggleFlash();
                    }
                } catch (Exception e) {
                    // not supported
                }
            }
           
        } else if (v == flipButton) {
            
            SoundPlayer.playClick();
              
            // can't toggle if recording
            if (!recording) {
                // switchCamera reopens the other camera, which also restarts the preview or
                // warm-up.
                switchCamera();
            }
           
        } else if (v == layersButton) {
           
            SoundPlayer.playClick();
              
            // can't toggle if recording
            if (!recording) {
                // Only hides or shows the overlay image; the preview is unaffected.
                toggleBackground();
            }
        } else if (v == backButton) {
            
            SoundPlayer.playClick();
            
            // goBack finishes this activity. The camera is released by onPause as the activity
            // leaves the screen.
            goBack();
        }
     }
     
     @Override
     public void surfaceCreated(SurfaceHolder holder) {
        // A new surface means the previous pause is over. The camera is reopened with the last
        // chosen index, so a flip survives a pause.
        surfaceReady = true;
        openCamera(cameraId, holder);
     }
     
     /**
      * Size changes are ignored. The preview size is fixed by configureCamera and resizePreview
      * when the camera opens.
      */
     @Override
     public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
     }

     /**
      * The camera is released in onPause, which runs before the surface goes away, so nothing is
      * needed here.
      */
     @Override
     public void surfaceDestroyed(SurfaceHolder holder) {
     }

     /**
      * All camera, recorder and ringer cleanup happens in onPause.
      */
     @Override
     protected void onDestroy() {
    
        super.onDestroy();
     }
     
     /**
      * The countdown is reset and the timer restarted on every resume. The surface is rebuilt only
      * after onPause has released the camera.
      */
     @Override
     protected void onResume() {
         // super.onResume must be called first, as Activity requires.
         super.onResume();

         // resetTimer also puts the start overlay back and clears endOverlayShown, so a take
         // interrupted by a pause starts over.
         resetTimer();
         startTimer();

         // On the first resume surfaceReady is still true, and the surface created by onCreate
         // opens the camera itself.
         if (!surfaceReady){
             recreateSurface();
         }

     }
     /*
      * Tear down and replace the surface view after onPause,
      * so that a new surface created event re-opens the camera
      */
     private void recreateSurface() {
        
        // Parent of the SurfaceView. The new view has to go into this same container.
        ViewGroup baseLayout = (ViewGroup) findViewById(R.id.cam_base_surface);
        
        // Removing the old view destroys its surface; its callback is never used again.
        baseLayout.removeView(surfaceView);
        
        // The new view gets its own surface. Once it is attached, surfaceCreated fires and calls
        // openCamera.
        surfaceView = new SurfaceView(baseLayout.getContext());
        // These parameters are temporary. openCamera calls resizePreview, which sets the final
        // size and centering.
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // Index 0 makes it the first child drawn, so the background image and buttons stay on top
        // of the preview.
        baseLayout.addView(surfaceView, 0, layout);
        
        
        // Registers this activity on the new holder and replaces the surfaceHolder field.
        setupSurface();
        
     }
     
     /**
      * Order matters: both recorders are stopped while the camera is still held, then the camera
      * is released, then the ringer and timer are restored. super.onPause runs last.
      */
     @Override
     protected void onPause() {

         // Handle case where preview is running for timed duration
         surfaceReady = false; // set this flag ASAP.
         // A warm-up cut short by the pause is stopped here. stopFakeRecording also restores the
         // ringer and hides the spinner, but only when the stop succeeds.
         if (fakePreview) {
             stopFakeRecording();
         }
         if (recording) {
            stopRecording();
         }
         // After this the camera is null, so onClick ignores the record button until
         // surfaceCreated reopens it.
         releaseCamera();
         
         // ringerMuted is never set to true anywhere in this class, so this branch does not run.
         if (ringerMuted) {
             restoreRingerMode();
         }

         // Timer threads would otherwise keep posting to uiHandler while the screen is paused.
         stopTimer();

         super.onPause();
     }
     
     // Stop the camera preview and release the camera
     public void releaseCamera() {
         
        // Does nothing when no camera is open, so it can be called more than once.
        if (camera != null) {
           if (previewing){
              stopPreview();
              previewing = false;
           }
           // lock reclaims the camera in case a recorder still holds it after unlock. release then
           // frees it for other apps.
           camera.lock();
           camera.release();
           camera = null;
        }
     }
     
    @Override
    public void onSensorChanged(SensorEvent event) {
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    
    /**
     * Flips the overlay off and on. Turning it back on always shows startOverlay, even if the end
     * image was showing before.
     */
    private void toggleBackground() {
        
        // Hiding works by dropping the view's background drawable; the layers button shows its
        // pressed image while the overlay is hidden.
        if (backgroundVisible) {
            backgroundView.setBackgroundDrawable(null);
            backgroundVisible = false;

            layersButton.setImageBitmap(layersPressedBitmap);
            
        } else {
            BitmapDrawable img = new BitmapDrawable(getResources(), startOverlay);
            backgroundView.setBackgroundDrawable(img);
            
            layersButton.setImageBitmap(layersNormBitmap);
            
            backgroundVisible = true;
        }
    }
    
    /**
     * Shows the given bitmap as the background of backgroundView, but only while the overlay is
     * visible. Passing null, as goBack and the finish dialog do, installs a drawable with no
     * bitmap.
     */
    public synchronized void setBackgroundImage(Bitmap bmp) {
        
        if (backgroundVisible) {

            // Looks the view up again and reapplies the artwork if onCreate has not set it yet.
            if (backgroundView == null) {
            
                ScreenScaler helper = new ScreenScaler(this);
                backgroundView = (ImageView) this.findViewById(R.id.imageViewCamBackground);
                
                if (helper.isWidescreen()) {                
                    helper.setImageResource(backgroundView, R.drawable.camera_screen);
                } else {
                    helper.setImageResource(backgroundView, R.drawable.camera_screen43);
                }
            }
            
            // Wraps the bitmap with the activity's resources so the drawable uses the screen's
            // density.
            BitmapDrawable img = new BitmapDrawable(getResources(), bmp);
            backgroundView.setBackgroundDrawable(img);
        }
    }
    
    /**
     * Switch to front or back camera
     */
    private void switchCamera() {
        
        // switch to other camera
        if (cameraId == 0) {
            // Camera indices are assumed to be only 0 and 1. The flip button is shown in onCreate
            // only when the device reports more than one camera.
            cameraId = 1;
            flipButton.setImageBitmap(flipPressedBitmap);
            // The light image is reset on both branches because openCamera does not carry the
            // torch setting over to the newly opened camera.
            lightButton.setImageBitmap(lightNormBitmap);
            
        } else {
            cameraId = 0;
            flipButton.setImageBitmap(flipNormBitmap);
            lightButton.setImageBitmap(lightNormBitmap);
        }
        
        // A running warm-up recording is ended first, so its recorder is freed and the ringer
        // restored before the new camera starts its own.
        if (fakePreview) {
            // Without this, the old warm-up recorder would still hold the camera that openCamera
            // is about to release.
            endFakeRecording();
        }
        // re-open with the other camera on the current surface holder
        openCamera(cameraId, surfaceHolder);
    }
    
    /**
     * Load the project template file.
     */
    private void loadTemplate(String pathToProjectFile){
        
        // Parses the template's first Sequence element. It sets the recording size, frame rate,
        // length and sound path, crops both overlays to the screen, and shows the start overlay
        // and full countdown. Each failure is reported with a toast and leaves the later fields
        // unset.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        Document dom = null;
        
        File fXmlFile = new File(pathToProjectFile);
          
        try {
               DocumentBuilder dBuilder = dbf.newDocumentBuilder();
               // Any of the three exceptions below leaves dom null, so after its own toast the
               // method also shows the null-document toast.
               dom = dBuilder.parse(fXmlFile);

        }catch (ParserConfigurationException pce) {
            Log.e("DroidVFX Camera Module", pce.getMessage());
            ToastHelper.show(this, getString(R.string.templatefile_failure) + pce.getMessage()); 
            
        }catch (SAXException se) {
            Log.e("DroidVFX Camera Module", se.getMessage());
            ToastHelper.show(this, getString(R.string.templatefile_failure) + se.getMessage()); 
            
       }catch (IOException ioe) {
            Log.e("DroidVFX Camera Module", ioe.getMessage());
            ToastHelper.show(this, getString(R.string.templatefile_failure) + ioe.getMessage()); 
       }
       
       // Only the document element's Sequence descendants are used, and of those only the first.
       if(dom != null) {
           
           Element docEle = dom.getDocumentElement();   
          
           //get a nodelist of elements
           NodeList nl = docEle.getElementsByTagName("Sequence");   
           
           // getLength is 0 when the template has no Sequence element.
           if (nl != null && nl.getLength() > 0) {
             
               try {
               
                   // Get the template's fps, recording size and frame count
                   Element el = (Element)nl.item(0);
                   // A non-numeric attribute throws, and the catch below reports it. Fields after
                   // that attribute keep their previous values.
                   recWidth = Integer.parseInt(el.getAttribute("recWidth"));
                   recHeight = Integer.parseInt(el.getAttribute("recHeight"));
                   frameRate = Integer.parseInt(el.getAttribute("frameRate"));
                   
                   lengthInFrames = Integer.parseInt(el.getAttribute("recLengthInFrames"));
                   
                   // Built here but used nowhere else in this class.
                   soundPath = resolvePath(el.getAttribute("pathToSoundFile"));
                   
                   // Recording length plus 20 extra frames
                   double vidLengthInSeconds = (double)(lengthInFrames +20)/frameRate;
                   
                   // Total record time in milliseconds
                   maxDurationMs = (int) Math.ceil(vidLengthInSeconds * 1000);
                    
                   // Overlay paths in the template are relative to TemplatePath. The full paths
                   // are logged for checking.
                   String overlayStart = resolvePath(el.getAttribute("pathToOverlayStart"));
                   Log.d(this.getClass().getName(), "overlayStart: " + overlayStart);
                   String overlayEnd = resolvePath(el.getAttribute("pathToOverlayEnd"));
                   Log.d(this.getClass().getName(), "overlayEnd: " + overlayEnd);
                   
                   // decodeFile returns null for a missing or unreadable file. The getHeight call
                   // below then throws and is reported by the catch.
                   Bitmap bmpStart = BitmapFactory.decodeFile(overlayStart);
                   Bitmap bmpEnd = BitmapFactory.decodeFile(overlayEnd);
                   
                   DisplayMetrics displaymetrics = new DisplayMetrics();
                   getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                   int x = displaymetrics.widthPixels;
                   int y = displaymetrics.heightPixels;
                   
                   // Screen aspect ratio. With the screen locked to landscape, this is normally
                   // width over height.
                   float aspectRatio = (float)x / (float)y;
                   
                   // Take center strip for this screens size
                   int h1 = bmpStart.getHeight();
                   // Cuts a centered strip with the screen's aspect ratio at the image's full
                   // height. For example, a 1280x720 screen gives 1.777; a 1080-high image then
                   // gives w = 1919 after rounding 1919.5.
                   int w = Math.round(h1 * aspectRatio);
                   
                   // The subtraction and division are done in integers before rounding. A
                   // 2400-wide image with w = 1919 gives (2400 - 1919) / 2 = 240, so the strip
                   // runs from 240 to 2159.
                   int topLeft = Math.round((bmpStart.getWidth() - w) / 2);

                   startOverlay = Bitmap.createBitmap(bmpStart, topLeft, 0, w, h1);
                   // The end image is cut with the start image's offsets and size, so it needs at
                   // least those dimensions; otherwise createBitmap throws.
                   endOverlay = Bitmap.createBitmap(bmpEnd, topLeft, 0, w, h1);

                   setBackgroundImage(startOverlay);
                  
                   // Shows the full length before any take. For example, maxDurationMs 4800 at 25
                   // fps shows "4:00".
                   timeLabel.setText(formatTime(maxDurationMs));

               } catch (Exception e) {
                   ToastHelper.show(this, getString(R.string.templatefile_failure) + e.getMessage());   
               }
               
           } else {
               ToastHelper.show(this, getString(R.string.templatefile_failure) + getString(R.string.null_xmlnodes));
           }
           
       } else {
           ToastHelper.show(this, getString(R.string.templatefile_failure) + getString(R.string.null_dom));
       }
    }   
    
    /**
     * Set the layout to match the aspect ratio of the recording and fit within bounds.
     * @param width recording width
     * @param height recording height
     */
    private void resizePreview(int width, int height) {

        // Fills the screen height and sets the width from the given size's aspect ratio. For
        // example, 640x480 on a 720-high screen gives a 960x720 view, centered by the rule below,
        // so the preview is not stretched.
        int a = width;
        int b = height;
        
        double aspectRatio = (double)a/(double)b;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int x = displaymetrics.widthPixels;
        int y = displaymetrics.heightPixels;
        
        int wt = (int) ((double)y * aspectRatio);
        
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(wt, y);
        // Centering leaves equal bars on both sides when the computed width is narrower than the
        // screen.
        layout.addRule(RelativeLayout.CENTER_IN_PARENT);
        
        surfaceView.setLayoutParams(layout);

        // apply the new layout before setting parameters too
        surfaceView.invalidate();
    }
    
    /**
     * Switches the torch on or off. The preview is stopped around setParameters and always
     * restarted at the end, even when the device has no flash.
     */
    private void toggleFlash() {
        
        if (previewing) {
            stopPreview();
        }
        
        try {
            Camera.Parameters p = camera.getParameters();
            if (p.getSupportedFlashModes() != null) {

                // Only the torch and off modes are used. Any mode other than torch is treated as
                // off and turns the torch on.
                if (p.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                    // Each change is applied only when the target mode is supported, and the
                    // button image changes with it.
                    if (p.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_OFF)) {
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        lightButton.setImageBitmap(lightNormBitmap);                   
                    }
                } else {
                    if (p.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        lightButton.setImageBitmap(lightPressedBitmap);
                    }
                }  
            }
            // Applied even when nothing changed. A failure here is swallowed and the old mode
            // stays.
            camera.setParameters(p);
        } catch (Exception e) {
            // not supported
        }
        
        // Restarts the preview that was stopped at the top of the method.
        startPreview(surfaceHolder);
    }
    
    /**
     * Apply the recording parameters after opening camera
     */
    @SuppressLint("NewApi")
    private Camera.Parameters configureCamera(Camera cam, int camID, int desiredWidth, int desiredHeight, int desiredFps) {
        
        StringBuilder msg = new StringBuilder();
      
        // Starts from the camera's current parameters, so settings not touched below keep their
        // values.
        Camera.Parameters mParameters = cam.getParameters();

        // Find a camcorder profile for the desired height
        profileId = CameraUtils.getCamcorderProfile(camID, desiredHeight);
        
        // Was CamcorderProfile supported?
        if (profileId == -1) {
            
            // Picks from the list of recording sizes; for older devices
            Camera.Size recSize = CameraUtils.pickPreviewSize(cam, desiredWidth, desiredHeight);          
            // Fallback when CameraUtils reports no matching profile (-1). The size comes from the
            // camera's own list, and startRecording then sets up the encoders by hand with this
            // size.
            videoWidth = recSize.width;
            videoHeight = recSize.height;
            
            if (android.os.Build.VERSION.SDK_INT >= 9) {
                // Use the lower bound of the selected preview fps range
                videoFps = CameraUtils.findFpsRange(cam, desiredFps)[0];
            } else {
                videoFps = CameraUtils.findPreviewFrameRate(cam, desiredFps);
            }
               
        } else {      
            // From API 9, profiles are looked up per camera, so front and back cameras can report
            // different sizes.
            if (android.os.Build.VERSION.SDK_INT >= 9) {
                CamcorderProfile cp = CamcorderProfile.get(camID, profileId);
                videoWidth = cp.videoFrameWidth;
                videoHeight = cp.videoFrameHeight;
                videoFps = cp.videoFrameRate;
            } else {
                CamcorderProfile cp = CamcorderProfile.get(profileId);
                videoWidth = cp.videoFrameWidth;
                videoHeight = cp.videoFrameHeight;
                videoFps = cp.videoFrameRate;
            }
        }
        
        // Determine best size for preview to balance performance + WYSIWYG framing
         if(AppConfig.WYSIWYG_PREVIEW) {
             
            // When the camera lists no separate video sizes, the preview uses the video size
            // directly.
            if (mParameters.getSupportedVideoSizes() == null) {
                // No separate video sizes reported: preview at video size
                previewWidth = videoWidth;
                previewHeight = videoHeight;
                
            } else {

                // Video sizes reported
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int x = displaymetrics.widthPixels;
                int y = displaymetrics.heightPixels;

                // Use the video aspect ratio to help select a preview size
                double aspectRatio = (double)videoWidth/(double)videoHeight;                    
                // The largest area with the video's aspect ratio at full screen height. For
                // example, 1280x720 video on a 720-high screen gives 1280x720, whose short side is
                // 720.
                Point previewScreenSize = new Point((int) ((double)y * aspectRatio), y);
     
                // The point of this is to try and use the screen real estate where possible while still being WYSIWYG;
                int previewScreenShortSide = previewScreenSize.x < previewScreenSize.y ? previewScreenSize.x : previewScreenSize.y;

                boolean exactSize = false;
                List<Camera.Size> sizes = mParameters.getSupportedPreviewSizes();
                Camera.Size preferred = mParameters.getPreferredPreviewSizeForVideo();

                // A preferred size whose short side is under half the screen's short side is
                // dropped in favour of the video size. For example, 320x240 gives 480 < 720, so
                // 1280x720 is used.
                int preferredPreviewSizeShortSide = preferred.width < preferred.height ? preferred.width : preferred.height;
                if (preferredPreviewSizeShortSide*2 < previewScreenShortSide){
                    // if the preferred preview size is less than 50% of the shorter side of the screen, then ignore it.
                    preferred.width = videoWidth;
                    preferred.height = videoHeight;
                }
                // Preview sizes with more pixels than this are removed from the list below. A
                // 1280x720 cap keeps 1280x720 and 960x720 but drops 1920x1080.
                int product = preferred.width * preferred.height; // Upper bound for the preview area
                Iterator<Camera.Size> it = sizes.iterator();
                // Remove the sizes that are larger than the preferred one
                while (it.hasNext()) {
                    Camera.Size size = it.next();
                    if (size.width * size.height > product){
                        // Removal goes through the iterator so the list can be changed while it is
                        // being walked.
                        it.remove();
                    }
                }
                
                // Find video size in list to be compatible with WYSIWYG
                for (Camera.Size size : sizes) {
                    
                    // An exact match keeps the preview framing identical to the recorded frame.
                    if (size.width == videoWidth && size.height == videoHeight) {
                        Log.v("DroidVFX Camera Module", "Selected =" + size.width + "x" + size.height + " on WYSIWYG Priority");
                        previewWidth = videoWidth;
                        previewHeight = videoHeight;
                        exactSize = true;
                    }
                }
                if (!exactSize) {
                    // Otherwise let CameraUtils choose a preview size from the remaining ones
                    Camera.Size optimalSize = CameraUtils.getOptimalPreviewSize(this, sizes, videoWidth, videoHeight);
                    previewWidth = optimalSize.width;
                    previewHeight = optimalSize.height;
                }
            }
        } else {
            // WYSIWYG off
            previewWidth = videoWidth;
            previewHeight = videoHeight;
        }
        // Preview size and rate are set here, and openCamera applies them with setParameters.
        mParameters.setPreviewSize(previewWidth, previewHeight);
        mParameters.setPreviewFrameRate(videoFps);

        // Use continuous video focus where supported
        List<String> supportedFocus = mParameters.getSupportedFocusModes();
        // Continuous video focus is set only when the camera lists it; otherwise the focus mode is
        // left as it was.
        if (CameraUtils.listContains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, supportedFocus)) {
            mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        
        // Hint that the camera is used for recording
        mParameters.set("recording-hint", "true");
        
        // Stabilisation is turned on only when the camera reports the string "true" for this key.
        String vstabSupported = mParameters.get("video-stabilization-supported");
        if ("true".equals(vstabSupported)) {
                mParameters.set("video-stabilization", "true");
        }
        
        // Force landscape orientation
        mParameters.set("orientation", "landscape");

        // Reset zoom
        if (mParameters.isZoomSupported()) {
            // Zoom is set back to 0, the unzoomed level, each time a camera opens.
            mParameters.setZoom(0);
        }

        return mParameters;
    }
    
    /**
     * Shown after a take stopped early. OK calls resetTimer, which restores the full countdown and
     * the start overlay for another try.
     */
    private void showLongRecordingDialog() {
        
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetTimer();
            }
        };
    
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false); // Don't allow user to suppress dialog and leave recording state open
        builder.setMessage(getString(R.string.record_longer_duration))
                    .setPositiveButton(getString(R.string.text_ok), dialogClickListener)
                    .show();
    }

    /*
     *   ask user if they are happy with the recording
     */
    private void showFinishDialog() {
        
        
        // One listener serves both buttons and tells them apart by the which argument.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            
                Intent myIntent = null;
                Bundle extras;
                UsageTracker freeHelper;
                
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        
                        myIntent = new Intent(CameraActivity.this, ProcessingActivity.class);
                     
                        extras = getIntent().getExtras();
                        // CLEAR_TOP removes any activities above an existing processing screen in
                        // the back stack.
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);                    
                        myIntent.putExtra("TemplateID", extras.getString("TemplateID"));
                        myIntent.putExtra("TemplatePath", extras.getString("TemplatePath"));
                        // Passes the size actually used for recording, not the size requested by
                        // the template.
                        myIntent.putExtra("recWidth", videoWidth);
                        myIntent.putExtra("recHeight", videoHeight);
                        myIntent.putExtra("pathToOutput", outputPath);
                        
                        // If ads are being displayed then increment the usage count
                        if (extras.getBoolean("FreeWithAds", false)){
                            // Counts one more use only for the ad-supported build, and passes that
                            // flag on.
                            freeHelper = new UsageTracker(CameraActivity.this);
                            freeHelper.incrementUsage();
                            myIntent.putExtra("FreeWithAds", true);
                        }
                        
                        // clear background to free memory
                        setBackgroundImage(null);
                        finish();

                        // now invoke processing activity
                        startActivity(myIntent);
                        
                        break;
                        
                    // Keeps the camera and the recorded file. The next take records over the same
                    // output path.
                    case DialogInterface.BUTTON_NEGATIVE:
                        // play again
                        resetTimer();
                        break;
                }
            }
        };
    
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false); // Don't allow user to suppress dialog and leave recording state open
        builder.setMessage(getString(R.string.hapy_take))
                    .setPositiveButton(getString(R.string.text_yes), dialogClickListener)
                    .setNegativeButton(getString(R.string.text_no), dialogClickListener).show();
    }
    
    /**
     * Closes any open camera and opens the requested one, falling back to the default camera. It
     * applies configureCamera's settings after sizing the view, then starts either the preview or
     * the timed warm-up. The spinner stays up until one of them is settled.
     */
    @SuppressLint("NewApi")
    private void openCamera(int cameraId, SurfaceHolder holder) {
     
        showProgress();

        // Stop any running preview before releasing the camera
        if (previewing){
           stopPreview();
           previewing = false;
        }
        // Released without lock; this path runs when switching cameras or reopening on a new
        // surface.
        if (camera != null) {
           camera.release();
           camera = null;
        }
        
        try {
 
            // Obtain a camera resource
            if (android.os.Build.VERSION.SDK_INT >= 9) {
                // If opening by index returns null, the default camera is tried instead.
                camera = Camera.open(cameraId);
                if (camera == null) {
                    camera = Camera.open();
                }
            } else {
                camera = Camera.open();
            }
            
           // A null camera leaves the screen without a preview. onClick then ignores the record
           // button.
           if (camera != null) {
              // Apply recording settings
              Camera.Parameters p = configureCamera(camera, cameraId, recWidth, recHeight, frameRate);
              // The view is resized before setParameters, so the surface has the preview's aspect
              // ratio when the preview starts.
              resizePreview(previewWidth, previewHeight);
              
              camera.setParameters(p);
              
              // The alternative method starts a short fake recording first
              if (altCamMethod) {
                  // The recorder draws on surfaceHolder, so the field must refer to this surface
                  // before the warm-up starts.
                  surfaceHolder = holder;
                  // The spinner stays up on success; the warm-up's stop calls hide it.
                  if (!startTimedFakePreview()) {
                      // Start the normal preview if the fake one could not be started
                      startPreview(holder);
                      hideProgress();
                  }
                  
              } else {
                  // The plain method hides the spinner as soon as the preview is started.
                  startPreview(holder);
                  hideProgress();
              }
              
           } else {
              ToastHelper.show(this, getString(R.string.cam_unlock_null));
           }
        }
        catch (Exception e) {
           String message = e.getMessage();
           Log.e("DroidVFX Camera Module", e.getMessage(), e);
           ToastHelper.show(this, getString(R.string.cam_preview_error) + message);
           hideProgress();
        }
     }
    
    /*
     *  Run a muted fake recording and stop it from a background thread after 3 seconds
     */
    private boolean startTimedFakePreview() {
        
        // Must run before muteRinger, or the silent mode would be the one saved.
        saveRingerMode();
        muteRinger();
        boolean isPreviewStarted = startFakeRecording();
        
        if (isPreviewStarted) {
            // The thread waits on itself. Nothing in this class calls notify on it, so it normally
            // waits the full 3000 ms.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        synchronized (this) {
                            this.wait(3000);
                            // The recorder's 1800 ms limit usually fires first through onInfo,
                            // which clears fakePreview. The thread then does nothing.
                            if (fakePreview) {
                                // endFakeRecording touches views, so it is posted to the UI
                                // thread.
                                runOnUiThread(new Runnable() { 
                                    @Override
                                    public void run() {
                                        endFakeRecording(); 
                                    }
                                }); 
                            }
                        }
                    } catch (InterruptedException e) {
                        Log.d("FAKE", "error on thread timeout to stop fake preview.");
                    }
                }
            };
            // Not kept anywhere, so it cannot be interrupted or cancelled; it ends on its own
            // after the wait.
            thread.start();
            
        } else {
            // If cannot start fake preview, revert settings
            stopRecording();
            // Puts back the mode saved at the top of this method.
            restoreRingerMode();
        }
        
        return isPreviewStarted;
    }
    
    /**
     * Writes back whatever saveRingerMode stored last. Before any save, that is the field's
     * initial 0.
     */
    private void restoreRingerMode() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setRingerMode(savedRingerMode);
    }
    
    private void muteRinger() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
    }
    
    private void saveRingerMode() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        savedRingerMode = audioManager.getRingerMode();
    }
    
    /**
     * Stops any running preview, attaches the holder and starts the preview again. Each step's
     * failure is shown as a toast, and previewing is set to true only if startPreview succeeds.
     */
    private void startPreview(SurfaceHolder holder) {

        if (camera != null) {
            
           // Try to stop the current preview:
           try {
              if (previewing) {
                 camera.stopPreview();
                 previewing = false;
              }
           }
           catch (Exception e) {
              Log.e("DroidVFX Camera Module", e.getMessage(), e);
              ToastHelper.show(this, getString(R.string.cam_preview_stop_error) + e.getMessage());
           }
           
           // Now, try and start the new settings preview:
           try {
              // The holder must be attached before startPreview, or the camera has no surface to
              // draw on.
              camera.setPreviewDisplay(holder);
              camera.startPreview();
              previewing = true;
              Log.d("Cam", "Camera preview started");
           }
           catch (Exception e) {
              Log.e("DroidVFX Camera Module", e.getMessage(), e);
              ToastHelper.show(this, getString(R.string.cam_preview_start_error) + e.getMessage());
           }
        }
     }
    
    /**
     * Clearing the preview callback first stops frame callbacks before the preview halts.
     */
    private void stopPreview() {
        
       if (camera != null) {
          camera.setPreviewCallback(null);
          camera.stopPreview();
          Log.d("DroidVFX Camera Module", "Camera preview stopped");
          previewing = false;
       }
    }
    
    /**
     * Prepare and start recording
     */
    @SuppressLint("NewApi")
    public boolean startRecording() {
       
        boolean success = false;
        StringBuilder msg =  new StringBuilder();

        recorder = new MediaRecorder();
        
        // Under the alternative method the preview is left running and the recorder takes it over.
        // Otherwise it is stopped here first.
        if (!altCamMethod) {
            try {
                if (previewing) {
                    camera.stopPreview();
                    previewing = false;
                }
            } catch (Exception e) {
                // Ignore this error
            }
        }

        // The camera must be unlocked before setCamera so the recorder can use it; stopRecording
        // locks it again.
        camera.unlock();
        recorder.setCamera(camera);

        // Both sources must be set before setOutputFormat or setProfile.
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        
    
        // Has a qualityLevel been selected and available;
        if (profileId == -1) {
            // Otherwise set parameters for manual profile
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // Manual setup for devices with no matching profile. The encoders may only be set
            // after the output format, and the size comes from configureCamera.
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
            recorder.setVideoSize(videoWidth, videoHeight);

        } else {
            CamcorderProfile p;
            
            if (android.os.Build.VERSION.SDK_INT >= 9) {
                p = CamcorderProfile.get(cameraId, profileId);
            } else {
                p = CamcorderProfile.get(profileId);
            }            
            // setProfile sets the format, encoders, size and rate in one call. It uses the same
            // profile index that configureCamera used for videoWidth and videoHeight.
            recorder.setProfile(p);
        }
        
        recorder.setOnInfoListener(this);
        recorder.setOnErrorListener(this);
        
        // Each take records over the same temporary path, which is passed on to processing.
        recorder.setOutputFile(outputPath);
        try {
            // The limit makes the recorder call onInfo with MAX_DURATION_REACHED, which runs
            // checkMaxDuration.
            recorder.setMaxDuration(maxDurationMs);
        } catch (Exception e) {
        }

        // The preview must be attached to the recorder before prepare.
        recorder.setPreviewDisplay(surfaceHolder.getSurface());

        try {
           recorder.prepare();
           success = true;
        }
        catch (Exception e) {
           
           e.printStackTrace();
     
           // retry prepare once after stopping the preview
           try {
               // Second attempt, made after stopping the camera's preview. If it also fails, the
               // recorder is released and the camera locked again.
               camera.stopPreview();
               recorder.prepare();
               success = true;
            } catch (Exception exc) {
                exc.printStackTrace();
                ToastHelper.show(this, getString(R.string.mediarecorder_failure) + e.getMessage());
                recorder.reset();
                recorder.release();
                camera.lock();
                success = false;
            }
        } finally {
            // start is always attempted; recording only succeeds if prepare and start both succeed
            try {
                recorder.start();
                // Set only when start returns. updateTimer and checkMaxDuration measure elapsed
                // time from this.
                recordStartMillis = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
                ToastHelper.show(this, getString(R.string.mediarecorder_failure) + e.getMessage());
                success = false;
            }
        }
        
        return success;
    }
    
    /**
     * Begin a dummy recording for a short period
     */
    @SuppressLint("NewApi")
    public boolean startFakeRecording() {
    	
        boolean success = false;
        fakePreview = true;
        StringBuilder msg =  new StringBuilder();
    	recorder = new MediaRecorder();
    	camera.stopPreview();
        camera.unlock();
        recorder.setCamera(camera);
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Has a qualityLevel been selected and available;
        if (profileId == -1) {
            // Otherwise set parameters for manual profile
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
            recorder.setVideoSize(videoWidth, videoHeight);
        } else {
            CamcorderProfile p;
            
            if (android.os.Build.VERSION.SDK_INT >= 9) {
                p = CamcorderProfile.get(cameraId, profileId);
            } else {
                p = CamcorderProfile.get(profileId);
            }
            
            recorder.setProfile(p);
        }
        recorder.setOnInfoListener(this);
        
        try {
            // Shorter than the 3000 ms wait in startTimedFakePreview, so onInfo normally ends the
            // warm-up before the thread does.
            recorder.setMaxDuration(1800); // ms
        } catch (Exception e) {
        }
        
        // The warm-up writes to the same path that the real take later overwrites.
        recorder.setOutputFile(outputPath);
        recorder.setPreviewDisplay(surfaceHolder.getSurface());

        try {
            recorder.prepare();
            success = true;
        } catch (Exception e) {
     
            e.printStackTrace();
     
            // retry prepare once after stopping the preview
            try {
            	camera.stopPreview();
                recorder.prepare();
        		success = true;
     
            } catch (Exception e2) {
                e2.printStackTrace();
                ToastHelper.show(this, getString(R.string.mediarecorder_failure) + e.getMessage());
                recorder.reset();
                recorder.release();
                camera.lock();
                success = false;
            }
        } finally {
        	
			try {
	            recorder.start();
		    } catch (Exception e) {
		 
		        e.printStackTrace();
	            ToastHelper.show(this, getString(R.string.mediarecorder_failure) + e.getMessage());
	            success = false;
		    }
		}
        
        return success;
    }
    
    /**
     * Stop recording and lock the camera again
     */
    public boolean stopRecording() {

        boolean success = false;

          try {
              // Even when stop throws, the recorder is freed and the camera locked again.
              try {
                  // MediaRecorder.stop throws a RuntimeException when no valid data was recorded.
                  // The inner finally still frees the recorder and locks the camera, and the outer
                  // catch turns the failure into false.
                  recorder.stop();
              } finally {
                  recorder.reset();
                  recorder.release();
                  camera.lock();
                  recording = false;
              }
              // Reached only when stop, reset, release and lock all returned without throwing.
              success = true;
          }
          catch (Exception e) {
              Log.e("DroidVFX Camera Module", e.getMessage(), e);
          }
          // Runs whether the stop succeeded or not, so the user sees the camera again.
          if (!previewing) {
              startPreview(surfaceHolder);
          }
        
        return success;
     }
    
    /**
     * Shows the time left in the take. A recordStartMillis of 0, left by resetTimer, is replaced
     * with now so the count starts at the first tick. For example, with 4800 ms set, 1300 ms
     * elapsed and 25 fps, the label reads "3:12".
     */
    protected void updateTimer() {
        
        if (recordStartMillis == 0) {
            recordStartMillis = System.currentTimeMillis();
        }
        
        long currentLengthTime = System.currentTimeMillis() - recordStartMillis;
        
        // Clamps at zero instead of showing a negative time once the take runs past its length.
        if ((maxDurationMs - currentLengthTime) <= 0) {
            timeLabel.setText("0:00");
            
        } else {
            timeLabel.setText(formatTime(maxDurationMs - currentLengthTime));
        }
    }
    
    /**
     * Formats as whole seconds, then the leftover fraction as a frame count at the template's
     * frame rate. For example, 3500 ms at 25 fps gives 3 s and 0.5 x 25 = 12 frames, shown as
     * "3:12".
     */
    private String formatTime(long time) {
        
        double sec = (double)time / 1000;
        int seconds = (int)sec;
        // The fraction is truncated, so the frame part runs from 0 to frameRate - 1.
        int remainder = (int)((sec - seconds) * frameRate); 
        String txt = seconds + ":" + padTwoDigits(String.valueOf(remainder));
        return txt;
    }
    
    private String padTwoDigits(String value){
        
        // Pads single digits, so 7 becomes "07". Values of two or more digits are left as they
        // are.
        return value.length() < 2 ? "0" + value : value;
    }
    
    /**
     * Marks the take as complete for onClick, changes the label colour and swaps in the end image.
     * The image stays hidden if the user has turned the overlay off.
     */
    protected void showEndOverlay() {
        
        endOverlayShown = true;
        timeLabel.setTextColor(Color.parseColor("#1ab800"));
        setBackgroundImage(endOverlay);
    }

    /**
     * Prepares for a new take: the start time is cleared, the label gets its waiting colour and
     * full length, and the start overlay returns.
     */
    private void resetTimer() {
        
        recordStartMillis = 0;
        endOverlayShown = false;
        timeLabel.setTextColor(Color.parseColor("#b80000"));
        timeLabel.setText( formatTime(maxDurationMs));
        setBackgroundImage(startOverlay);
    }
    
    /**
     * Joins the intent's TemplatePath folder and a template-relative path with "/". For example,
     * folder "t" and "a.png" give "t/a.png".
     */
    private String resolvePath(String relativePath) {
        
        String templatePath = getIntent().getExtras().getString("TemplatePath");
        final String FILE_SEPARATOR = "/";
        String path = templatePath + FILE_SEPARATOR + relativePath;
        return path;
    }
    
    /**
     * Back does the same as the on-screen back button, so the press goes through goBack instead of
     * the default finish.
     */
    @Override
    public void onBackPressed() {
        
        goBack();
        return;
    }
    
    /**
     * Returns the ad-supported build to its movie list, and other builds to the instructions for
     * the same template. It then drops the overlay and finishes this screen.
     */
    public void goBack() {
        
        Intent myIntent = null;
        Bundle extras = getIntent().getExtras();
        
        // The instruction screen needs the template extras passed back, while the ad-supported
        // target gets none.
        if (extras.getBoolean("FreeWithAds", false)){
            myIntent = new Intent(this, FreeMovieActivity.class);
            
        } else {
            myIntent = new Intent(this, InstructionActivity.class);
            myIntent.putExtra("TemplateID", extras.getString("TemplateID"));
            myIntent.putExtra("TemplatePath", extras.getString("TemplatePath"));
        }
        
        startActivity(myIntent);
        
        // Runs after startActivity, so the overlay bitmap's drawable is dropped before finish.
        setBackgroundImage(null); // release the background bitmap
        
        finish();
    }
    
    /*
     *  Stop the fake recording; only on success hide the spinner and restore the ringer
     */
    private void stopFakeRecording() {
        if (stopRecording()) {
            fakePreview = false;

            // Kill Spinner, and return ringer
            hideProgress();
            restoreRingerMode();
        }
    }

    /**   
     *   Stop the fake recording, hide the spinner and restore the ringer.
     */
    private void endFakeRecording() {
        
        stopRecording();
        hideProgress();
        restoreRingerMode();
        
        fakePreview = false;
    }
    
    /**
     * Only the max-duration notice is handled. Other info codes from the recorder are ignored.
     */
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            checkMaxDuration();
        }
    }
    
    /**
     * A warm-up is stopped at once. For a real take, the end overlay, finish dialog and stop run
     * only once the wall clock also shows the full length has passed. For example, with 4800 ms
     * set, a notice at 4790 ms elapsed is ignored and the recorder keeps its state.
     */
    private void checkMaxDuration() {
        
        if (fakePreview) {
            stopFakeRecording();
            
        } else {
            // recordStartMillis was set when start returned in startRecording.
            long currentLengthTime = System.currentTimeMillis() - recordStartMillis;
            
            if (currentLengthTime >= maxDurationMs) {
            
                // The UI work is posted with runOnUiThread, so the views change on the main
                // thread.
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        // showEndOverlay runs before showFinishDialog and the stop, so the end
                        // image and colour are in place when the dialog appears.
                        showEndOverlay();
                        showFinishDialog();
                        recordButton.setImageBitmap(recordBitmap);
                        recording = false;
                        stopRecording();
                    }
                });
            }
        }
    }
    
    /**
     * For an unknown error or a dead media server, the take is torn down as in stopRecording, the
     * button reset and the error code shown. The max-duration branch below is handled the same way
     * as in onInfo.
     */
    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        
        // Unknown error or media server died
        if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN || 
            what == MediaRecorder.MEDIA_ERROR_SERVER_DIED){
            // stop may throw on a recorder in an error state. That is ignored so the release below
            // still runs.
            try {
                recorder.stop();
                
            } catch (Exception e){
            }
            
            try {
                recorder.reset();
                
            } finally {
                // Released even if reset throws. The recorder field then refers to a released
                // object until the next start creates a new one.
                recorder.release();
            }
            // The take has ended: the camera is locked again and the preview restarted.
            camera.lock();
            recording = false;
            recordButton.setImageBitmap(recordBitmap);
            if (!previewing) {
                startPreview(surfaceHolder);
            }
            
            // Shows the recorder's extra code next to the error message.
            ToastHelper.show(this, getString(R.string.mediarecorder_error) + Integer.toString(extra));
            
        } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            checkMaxDuration();
        }
    }
    
    /**
     * progressView is the spinner found in onCreate; these two helpers only change its visibility.
     */
    private void showProgress(){
        progressView.setVisibility(View.VISIBLE);
    }
    
    private void hideProgress(){
        progressView.setVisibility(View.GONE);
    }
    
    /**
     * Start the timer, updates the timer text every 100ms
     */
    public void startTimer() {
        
        timer = new Timer();
        createTimerTask();
        timer.schedule(timerTask, 100, 100); // start after 100ms, then every 100ms
    }
    
    public void stopTimer() {
        
        // cancel ends the timer's thread. Nulling the field lets the next startTimer create a new
        // one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    
    /**
     * Builds the task for startTimer. Each tick runs on the timer's thread and only posts to
     * uiHandler, because updateTimer changes a view and must run on the main thread.
     */
    public void createTimerTask() {
        
        timerTask = new TimerTask() {
            @Override
            public void run() {
    
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The countdown moves only during a real take. While waiting, the label
                        // keeps the text resetTimer set.
                        if (recording) {
                            updateTimer();
                        }
                    }
                });
            }
        };
    }
}
