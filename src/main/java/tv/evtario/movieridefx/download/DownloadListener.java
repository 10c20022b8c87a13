/*
 * Callback pair through which a template download reports its overall success or failure.
 */
package tv.evtario.movieridefx.download;

public interface DownloadListener {
    public void onSuccess();
    public void onFailure();
}
