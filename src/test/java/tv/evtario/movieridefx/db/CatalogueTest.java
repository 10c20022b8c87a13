package tv.evtario.movieridefx.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import tv.evtario.movieridefx.db.dao.ProductStore;
import tv.evtario.movieridefx.download.DownloadListener;
import tv.evtario.movieridefx.download.TemplateDownloader;
import tv.evtario.movieridefx.model.Product;
import tv.evtario.movieridefx.model.TemplateType;
import tv.evtario.movieridefx.testing.TestFiles;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void firstOpenSeedsTheTableAndInstallsExpansionTemplatesAndPosters() throws Exception {
        ShadowEnvironment.addExternalDir("obb-storage");
        byte[] template = TestFiles.zip(Collections.singletonMap("template.xml", "<Project/>".getBytes()));
        File obb = new File(context.getObbDir(), "main.64." + context.getPackageName() + ".obb");
        TestFiles.write(obb, TestFiles.zip(Collections.singletonMap("IronMan.zip", template)));

        List<Product> products = new ProductStore(context).getActiveProducts();

        assertEquals(21, products.size());
        assertEquals("template.iron_man", products.get(0).getSku());
        for (int i = 1; i < products.size(); i++) {
            assertTrue(products.get(i - 1).getSortOrder() < products.get(i).getSortOrder());
        }
        Product splat = new ProductStore(context).getProductBySku("template.transpod_splat");
        assertEquals("template.transpod_giant", splat.getNextEpisodeSku());
        assertEquals(TemplateType.template_body_insert, splat.getType());
        assertEquals(9, new ProductStore(context).getFreeWithAdsProducts().size());
        assertNull(new ProductStore(context).getProductBySku("no.such.sku"));

        File installed = new File(context.getFilesDir(), "templates/IronMan/template.xml");
        assertTrue(installed.isFile());
        assertFalse(new File(context.getFilesDir(), "templates/IronMan.zip").exists());
        assertEquals(installed.getParent(), products.get(0).getTemplate());
        assertTrue(new File(products.get(0).getStorePoster()).isFile());
    }

    private boolean download(Product product) throws Exception {
        final AtomicReference<Boolean> outcome = new AtomicReference<Boolean>();
        new TemplateDownloader().download(context, product, new DownloadListener() {
            @Override
            public void onSuccess() {
                outcome.set(true);
            }

            @Override
            public void onFailure() {
                outcome.set(false);
            }
        });
        TestFiles.waitFor(() -> outcome.get() != null);
        return outcome.get();
    }

    @Test
    public void downloadedTemplateIsExtractedAndRecordedAndAMissingOrBrokenOneFails() throws Exception {
        byte[] zip = TestFiles.zip(Collections.singletonMap("template.xml", "<Project/>".getBytes()));
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        files.put("/t/Unzipped.zip", zip);
        files.put("/t/Page.zip", "<html>not here</html>".getBytes());
        HttpServer server = TestFiles.serve(files);
        try {
            ProductStore store = new ProductStore(context);
            Product splat = store.getProductBySku("template.transpod_splat");
            assertTrue(splat.getNextEpisodeImageResourceId() != 0);
            splat.setTemplate(TestFiles.url(server, "/t/Unzipped.zip"));
            assertTrue(download(splat));

            Product saved = store.getProductBySku("template.transpod_splat");
            File folder = new File(context.getFilesDir(), "templates/Unzipped");
            assertEquals(folder.getAbsolutePath(), saved.getTemplate());
            assertTrue(new File(folder, "template.xml").isFile());
            assertFalse(new File(context.getFilesDir(), "templates/Unzipped.zip").exists());
            assertEquals(splat.getId(), saved.getId());
            assertEquals(splat.getNextEpisodeImageResourceId(), saved.getNextEpisodeImageResourceId());

            for (String path : new String[] { "/t/Missing.zip", "/t/Page.zip" }) {
                Product lazer = store.getProductBySku("template.lazerblade_battle");
                String before = lazer.getTemplate();
                lazer.setTemplate(TestFiles.url(server, path));
                assertFalse(path, download(lazer));
                assertEquals(before, store.getProductBySku("template.lazerblade_battle").getTemplate());
            }
            assertFalse(new File(context.getFilesDir(), "templates/Page").exists());
        } finally {
            server.stop(0);
        }
    }
}
