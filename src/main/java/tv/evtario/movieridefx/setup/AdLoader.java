/*
 * Requests an AdMob banner into a view unless the app is configured ad-free.
 */
package tv.evtario.movieridefx.setup;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdRequest;

import tv.evtario.movieridefx.AppConfig;

public class AdLoader {

    /**
     * Loads an AdMob banner into the given view unless the app is ad-free.
     */
    public static final void loadAd(Context context, View adView){

        try {
            // adView must be an AdView; any other view throws ClassCastException, which is caught
            // and only logged.
            if(!AppConfig.isAdFree(context)) {
                AdRequest adRequest = new AdRequest.Builder().build();
                ((com.google.android.gms.ads.AdView) adView).loadAd(adRequest);
            }
        }catch (Exception e){
            Log.e("ADMOB ERROR: ", e.getMessage() == null ? "Error with Admob" : e.getMessage());
        }
    }
}
