/*
 * Shows a progress screen while a template-driven video is rendered on a background thread, then
 * opens the player or, on reshoot, returns to the camera. onCreate lays out the screen and either
 * starts rendering at once or, when MemoryUtils reports too little memory, asks the user first.
 * The render thread reads the template's filename prefix from its XML, bumps a per-prefix use
 * count, builds a timestamped output path, loads the project into the SequenceRenderer and renders
 * it, with preview bitmaps reaching the screen through the Handler. The cancelled, renderFailed
 * and renderer fields are shared by the UI thread and the render thread. The reshoot dialog sets
 * cancelled and stops the renderer, so the thread does not open the player afterwards.
 */
package tv.evtario.movieridefx.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.c.video.capture.SequenceRenderer;
import com.googlecode.javacv.FrameGrabber;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import tv.evtario.movieridefx.AppConfig;
import tv.evtario.movieridefx.R;
import tv.evtario.movieridefx.setup.AdLoader;
import tv.evtario.movieridefx.setup.Analytics;
import tv.evtario.movieridefx.setup.MemoryUtils;
import tv.evtario.movieridefx.setup.ScreenScaler;
import tv.evtario.movieridefx.setup.SoundPlayer;
import tv.evtario.movieridefx.setup.TakeCountPreferences;
import tv.evtario.movieridefx.setup.ToastHelper;

public class ProcessingActivity extends Activity implements View.OnClickListener {
	private ProgressBar progressBar;
	private ImageButton reshootButton;
	private String outputPath;
	/**
	 * Written by the reshoot dialog on the UI thread and read by the render thread after render
	 * returns; volatile makes that write visible there.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Set by the render thread when render throws, which suppresses the hand-off to the player.
	 */
	private boolean renderFailed = false;

	/**
	 * Created in startRender, read by the reshoot dialog and set back to null by the render thread
	 * once rendering ends.
	 */
	SequenceRenderer renderer;

    private ImageView previewView;
    /**
     * Passed to the renderer so preview frames, sent as a Bitmap in msg.obj, are shown in
     * previewView.
     */
    Handler handler;
	
	boolean rendering = false;
    /**
     * Wall-clock milliseconds, used only for the performance log lines.
     */
    long startTime;
    long renderDuration;
    /**
     * Stores a use count per template prefix; the count read before incrementing also goes into
     * the output file name.
     */
    private TakeCountPreferences templateCounter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The one-argument form applies to the calling thread, which here is the UI thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the display on for the length of the render.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.processing);

        // Analytics may not be initialised; the NullPointerException is swallowed so the screen
        // still opens.
        try {
            Analytics.getInstance().trackScreen("Processing");
        } catch (NullPointerException e) {
            //ignore
        }

        setupAds();

        templateCounter = new TakeCountPreferences(this);

        SoundPlayer.init(this);

        ImageView backgroundView = (ImageView) findViewById(R.id.imageViewProc);
        previewView = (ImageView) findViewById(R.id.imageViewPreview);
        // Created on the UI thread, so handleMessage runs there and may touch previewView even
        // though messages come from the render thread.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                showPreview((Bitmap) msg.obj);
            }
        };
        previewView.setBackgroundColor(Color.BLACK);

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        reshootButton = (ImageButton) findViewById(R.id.imageButtonReshoot);

        ScreenScaler helper = new ScreenScaler(this);

        helper.setPresetButtonImage(reshootButton, R.drawable.reshoot_big_norm, R.drawable.reshoot_big_pres, 3);

        // Widescreen and other screens use different background art and different placement for
        // the progress bar and preview.
        if(helper.isWidescreen()){
            helper.setImageResource(backgroundView, R.drawable.processing_screen);
            helper.layoutView(progressBar, 438, 545, 389, 13);
            helper.layoutView(previewView, 328, 130, 640, 360);
        }
        else{
            helper.setImageResource(backgroundView, R.drawable.processing_screen43);
            helper.layoutView(progressBar, 446, 564, 389, 13);
            helper.layoutView(previewView, 381, 159, 525, 295);
        }

        reshootButton.setOnClickListener(this);

        if (!rendering) {
           // On low memory the dialog offers only OK, whose click starts the render anyway.
           if(MemoryUtils.hasEnoughMemory()){
                startRender();
            }
            else{
               showMemoryWarning();
            }
        }

    }

    private void setupAds() {
        AdLoader.loadAd(this, findViewById(R.id.adViewProc));
    }


    private void showPreview(Bitmap bmp) {
        previewView.setImageBitmap(bmp);
    }

    @Override
    public void onClick(View v) {
        SoundPlayer.playClick();
        if(v == reshootButton){
            confirmReshoot();
        }
    }

    @Override
    public void onBackPressed(){

        // Back goes through the same confirmation as the reshoot button instead of leaving
        // directly.
        confirmReshoot();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void startRender(){
        String templatePath = getIntent().getExtras().getString("TemplatePath");
        int recWidth = getIntent().getExtras().getInt("recWidth");
        int recHeight = getIntent().getExtras().getInt("recHeight");

        // The renderer must be assigned before the thread starts, because the thread dereferences
        // it without a null check.
        renderer = new SequenceRenderer(templatePath, recWidth, recHeight);
        runRenderThread();

    }

    private void showMemoryWarning(){
       DialogInterface.OnClickListener dialogClickListener =
               new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       startRender();
                   }
               };

       AlertDialog.Builder builder = new AlertDialog.Builder(this);
       builder.setMessage(getString(R.string.mem_limit_warn)).setPositiveButton(getString(R.string.text_ok), dialogClickListener).show();
    }
    private void showError(String errMsg){
        ToastHelper.showToast(this, errMsg);
    }

	/**
	 * On Yes it marks the session cancelled, asks any running renderer to stop and relaunches
	 * CameraActivity with the same template extras, adding FreeWithAds only when it was true; No
	 * just closes the dialog.
	 */
	private void confirmReshoot(){
        DialogInterface.OnClickListener dialogClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SoundPlayer.playClick();
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:

                                cancelled = true;
                                // Read once: the render thread may clear the field at any time.
                                SequenceRenderer running = renderer;
                                if(running != null){
                                    running.setCancelled(true);
                                }

                                Intent myIntent = new Intent(ProcessingActivity.this, CameraActivity.class);

                                Bundle extras = getIntent().getExtras();
                                myIntent.putExtra("TemplateID", extras.getString("TemplateID"));
                                myIntent.putExtra("TemplatePath", extras.getString("TemplatePath"));
                                if(extras.getBoolean("FreeWithAds", false)){
                                    myIntent.putExtra("FreeWithAds", true);
                                }
                                // CLEAR_TOP reuses an existing CameraActivity in the task and
                                // removes the activities above it.
                                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(myIntent);

                                finish();

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                                break;
                        }
                    }
                };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.reshoot)).setPositiveButton(getString(R.string.text_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.text_no), dialogClickListener).show();

    }

	private void runRenderThread(){

		Thread renderThread = new Thread(new Runnable(){
			@Override
			public void run() {

                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

				// The same thread count is passed to both loadProject and render.
				int renderThreads = AppConfig.cpuCount;

				String prefix = null;

				Bundle extras = getIntent().getExtras();

                // readSequencePrefix returns an empty string and calls finish() when the XML
                // cannot be parsed, so the isFinishing check stops here before any count is saved.
                prefix = readSequencePrefix(extras.getString("TemplateID"));
                // A template that cannot be parsed has already closed the screen.
                if (isFinishing()) {
                    return;
                }

                // The stored count ends one ahead of the value embedded in this render's file
                // name.
                int count = templateCounter.getCount(prefix);
                templateCounter.saveCount(prefix, count + 1);

                try {
                    Analytics.getInstance().sendEvent(prefix + " Used");
                }
                catch (NullPointerException e){
                    //ignore
                }

				try {
					Time now = new Time(Time.getCurrentTimezone());
					now.setToNow();
					// The prefix is read from the XML a second time here. Time fields are joined
					// without padding or separators and month is zero-based; for example hour 9,
					// minute 5, second 7 give "_957".
					outputPath = AppConfig.appDir + readSequencePrefix(extras.getString("TemplateID")) + now.year + now.month + now.monthDay + "_" + now.hour + now.minute + now.second + "CT" + count +  ".mp4";
					// Any exception while loading shows a toast on the UI thread, finishes the
					// activity and ends the thread without rendering.
					renderer.loadProject(extras.getString("TemplateID"), extras.getString("pathToOutput"), outputPath, renderThreads);
				}
				catch (Exception ex){
                    Log.e(getClass().getName(), ex.getMessage(), ex);
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "Problem loading Template. Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
						}

					});
					

					finish();
					return;
				}

				Log.i("PERFCHECK", "Starting render with "+renderThreads+" threads");
				
				// Timing starts after loading, so renderDuration covers only the render call.
				startTime = System.currentTimeMillis();
				try{
					// Blocks this thread until rendering completes or is cancelled; the renderer
					// gets the progress bar and handler to report progress and previews.
					renderer.render(renderThreads, progressBar, handler, getApplicationContext());
				}
				catch(FrameGrabber.Exception e){
					Log.e(getClass().getName(), e.getMessage(), e);
					// FrameGrabber and IO failures are handled alike: flag the failure and show
					// the message as a toast on the UI thread.
					renderFailed = true;
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							showError(e.getMessage());
						}
					});
				}
				catch(IOException e){
					Log.e(getClass().getName(), e.getMessage(), e);
					renderFailed = true;
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							showError(e.getMessage());
						}
					});
				}
								
				// Cleared so the reshoot dialog no longer cancels a finished renderer.
				renderer = null;
				renderDuration = System.currentTimeMillis() - startTime;
				
				Log.i("PERFCHECK", "Render took " + renderDuration + "ms");
				
				// The player opens only when rendering succeeded and the user did not cancel;
				// after a cancel the reshoot dialog has already moved to the camera.
				if(!renderFailed) {
                    if (cancelled) {
                        Log.i("Sequence", "Rendering cancelled by user.");
                    } else {
                        Log.i("Sequence", "Took " + renderDuration + " ms to render");

                        Intent myIntent = new Intent(ProcessingActivity.this, VideoPlayerActivity.class);
                        myIntent.putExtra("pathToPlayFile", outputPath);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(myIntent);

                        finish();
                    }
                }
			}
		});


		renderThread.start();
		
		
	}

    /**
     * Parses the XML file at the given path, which callers pass as the TemplateID extra, and
     * returns the filenamePrefix attribute of the first Sequence element. It returns an empty
     * string when there is no such element or attribute. On a parse failure it logs, posts a
     * toast, finishes the activity and still returns an empty string.
     */
    private String readSequencePrefix(String pathToProjectFile){
        //Read project XML file and get prefix

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        Document dom = null;
        String filePrefix = "";

        File fXmlFile = new File(pathToProjectFile);

        try {
            DocumentBuilder dBuilder = dbf.newDocumentBuilder();
            dom = dBuilder.parse(fXmlFile);
        } catch (ParserConfigurationException e) {
            Log.e("ProcessingActivity", e.getMessage());
        } catch (SAXException e) {
            Log.e("ProcessingActivity", e.getMessage());
        } catch (IOException e) {
            Log.e("ProcessingActivity", e.getMessage());
        }
        if(dom != null){
            NodeList nl = dom.getDocumentElement().getElementsByTagName("Sequence");
            // getElementsByTagName matches Sequence elements at any depth below the root, not only
            // direct children.
            if(nl != null && nl.getLength() > 0){
                Element elem = (Element) nl.item(0);
                filePrefix = elem.getAttribute("filenamePrefix");
            }
        }
        else{
            //Template could not be parsed: report it and close
            runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Problem loading Template.", Toast.LENGTH_LONG).show();

                }
            });
            finish();
        }

        return filePrefix;
    }

}
