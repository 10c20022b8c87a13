package tv.evtario.movieridefx.setup;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdRequest;

import tv.evtario.movieridefx.AppConfig;

public class AdLoader {

    /**
     * Helper-Methode, die ein AdMob-Werbebanner lädt, sofern die App nicht werbefrei ist.
     */
    public static final void loadAd2(Context context, View mAdView){

            /*
             * AdMob ist die Werbeplattform, über die wir Werbebanner schalten.
             * So wird ein AdRequest (Werbeanfrage) erzeugt und in die AdView geladen.
             */
        try {
            if(!AppConfig.isAdFree(context)) {
                AdRequest adRequest = new AdRequest.Builder().build();
                ((com.google.android.gms.ads.AdView) mAdView).loadAd(adRequest);
            }
        }catch (Exception e){
            Log.e("ADMOB ERROR: ", e.getMessage() == null ? "Error with Admob" : e.getMessage());
        }
    }
}
