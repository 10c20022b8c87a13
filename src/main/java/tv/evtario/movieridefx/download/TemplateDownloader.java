/*
 * Downloads a product's zipped template over HTTP, extracts it, deletes the archive and saves the
 * product pointing at the extracted folder, all off the UI thread. download stores the context and
 * listener in fields and starts a DownloadTask. Its background step runs each product through
 * downloadProduct, ZipUtils extraction and updateDatabase, then onPostExecute hands the result to
 * the listener. The product's template field carries state between steps: a URL on entry, the
 * local zip path after download, the folder path when saved.
 */
package tv.evtario.movieridefx.download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tv.evtario.movieridefx.model.Product;
import tv.evtario.movieridefx.db.dao.ProductStore;
import tv.evtario.movieridefx.setup.ZipUtils;

/**
 * TemplateDownloader - used to download zipped templates from the web,
 * extract them and store them in a local directory
 */
public class TemplateDownloader {

    private static final String logTag = TemplateDownloader.class.getName();
    /**
     * The task reads these fields when it runs, so they hold whatever the latest download call
     * set.
     */
    private Context context;
    private DownloadListener listener;
    /**
     * Private methods
     */
    private class DownloadTask extends AsyncTask<Product, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Product... params) {
            return processProducts(params);
        }

        @Override
        protected void onPostExecute( Boolean success ) {
            notifyListener(success);
        }

        /**
         * Process a series of templates in the background and return a success or failure
         * @param params
         * @return true success
         */
        protected Boolean processProducts(Product... params){
            // Stays false when no products are passed; otherwise the returned value is the outcome
            // of the last product handled, and a failed extraction leaves it as the previous
            // product set it.
            boolean success = false;
            for (Product product : params) {
                boolean downloaded = downloadProduct(product);

                if(downloaded){
                    ZipUtils unzipper = new ZipUtils();
                    // getTemplate now holds the local zip path written by downloadProduct, not the
                    // original URL.
                    boolean unzipped = unzipper.extractZip(product.getTemplate());

                    if(unzipped) {
                        // Only an all-lowercase or all-uppercase suffix is stripped:
                        // .../templates/theme.zip becomes .../templates/theme, while theme.Zip
                        // stays unchanged.
                        String zipPath = product.getTemplate();
                        ZipUtils.deleteFile(zipPath);
                        //Point the product at the extracted folder named after the zip
                        String newName = zipPath.replaceAll("\\.zip$","").replaceAll("\\.ZIP$", "");
                        product.setTemplate( newName );

                        // Reported as a success only once the product row is stored.
                        success = updateDatabase(product);
                    }
                } else {
                    success = false;
                }
            }
            return success;
        }

        protected void notifyListener( Boolean success ){
            // Called on the UI thread; listener is used without a null check, so download must be
            // given one.
            if( success ) {
                listener.onSuccess();
            } else {
                listener.onFailure();
            }
        }

        private boolean updateDatabase(Product product) {
            Log.d(logTag, "Updating db for product "+product.getName());
            ProductStore dao = new ProductStore(context);
            return dao.saveProduct(product);
        }

        private boolean downloadProduct(Product product) {
            boolean success = true;
            // On success this field is overwritten with the local file path that extraction later
            // reads.
            String strURL = product.getTemplate();
            Log.d(logTag, "Downloading template: " + strURL);
            try {
                URL url = new URL(strURL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(10000 /* milliseconds */);
                urlConnection.setConnectTimeout(15000 /* milliseconds */);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);
                // Sends the request; a connect over 15 s or a read stall over 10 s throws and is
                // caught below.
                int statusCode = urlConnection.getResponseCode();

                if (statusCode == 200) {
                    BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());

                    //determine the filename
                    String filename = url.getFile();
                    // Keeps only the last path segment, e.g. /files/a/theme.zip gives theme.zip.
                    filename = filename.substring(filename.lastIndexOf('/') + 1);

                    //Store in a "templates" folder
                    String pathStr = context.getFilesDir() + "/templates/";
                    File file = new File(pathStr);
                    file.mkdirs();
                    file = new File(file, filename);
                    product.setTemplate(file.getAbsolutePath());
                    Log.d(logTag, file.getAbsolutePath());
                    ZipUtils.deleteFile(file.getAbsolutePath());//remove any previous file
                    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));

                    byte buffer[] = new byte[1024];
                    int dataSize = 0;
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while ((dataSize = in.read(buffer)) != -1) {
                        out.write(buffer, 0, dataSize);
                    }
                    out.flush();
                    out.close();
                    in.close();
                } else {
                    // Any status other than 200 counts as failure and leaves the template field as
                    // the URL.
                    success = false;
                    Log.w(logTag, "Response code was " + statusCode);
                }
            } catch (Exception e) {
                // Malformed URLs, I/O and timeout errors all end here as a false result.
                success = false;
                Log.e(logTag, "downloadProduct failed", e);
            }

            return success;
        }
    }


    /**
     * Public methods
     */
    public void download(Context context, Product product, DownloadListener listener){
        this.context = context;
        this.listener = listener;
        DownloadTask task = new DownloadTask();
        // Returns at once; the outcome reaches the caller only through the listener.
        task.execute(product);
    }
}
