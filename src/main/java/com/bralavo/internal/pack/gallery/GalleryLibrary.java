/*
 * Holds one eagerly created GalleryLibrary whose state the static accessors share. initialize
 * stores the application, plugin and key, then sets a temporary initializing flag so that calls
 * made during setup pass checkInitialized. With that flag set, it writes an encrypted
 * package-and-key record to a preference store and runs the GalleryUtils checks. Finally the
 * plugin verifies its config and builds the module returned by getModule. The accessors for the
 * application, module, permissions and preferences throw IllegalStateException until initialize
 * has at least begun.
 */
package com.bralavo.internal.pack.gallery;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class GalleryLibrary {

    private Application application;
    private EntryFactory plugin;
    private boolean initialized;
    /**
     * Lets checkInitialized pass while initialize is still running, because verifyLicense calls it
     * before initialized is set.
     */
    private boolean initializing;
    private Action module;

    private static String packageName;
    /**
     * Set by initialize from apiKey; if that is null or empty, getCachedKey reads a manifest
     * meta-data value instead.
     */
    private static String cachedKey;

    private static final String prefsName = StringPacker.decode(new long[]{-7402733582731267409L, 9086394983072195658L, -8277419613829153945L});
    private static final String defaultLibraryName = StringPacker.decode(new long[]{1028618861369371995L, -5445263868440324983L});
    private static final String hashSource = StringPacker.decode(new long[]{7516644051480496394L, -4393601386454896340L, -6492475864410699873L,
                                                                          -7949458046639198638L, 8114268329558365100L, 9028570251519429265L});

    /**
     * Built during class loading, so its fields start as null and false until initialize fills
     * them.
     */
    private static final GalleryLibrary INSTANCE = new GalleryLibrary();

    /**
     * Static fields initialize in textual order, so this line must stay below defaultLibraryName
     * or it would copy null.
     */
    private static String libraryName = defaultLibraryName;

    private static final String notInitializedMessage = StringPacker.decode(new long[]{8099706732175218540L, -8649334149490411840L, -5063364250009762545L,
                                                                                       8699659746374818817L, 2116573020517156233L, 94261015177639277L,
                                                                                       -7745340990125586403L, 3767149039473360744L});

    public static GalleryLibrary initialize(Application application, EntryFactory plugin, String apiKey) {
        // Later calls return the existing instance unchanged, so any new application, plugin or
        // key passed in is ignored.
        if (INSTANCE.initialized) {
            return INSTANCE;
        }

        // Thrown before the try block and before any state changes, so this exception is not
        // wrapped like the others.
        if (plugin == null) {
            throw new IllegalArgumentException(nullPluginMessage);
        }

        try {
            // Must come before verifyLicense, which calls checkInitialized and would otherwise
            // throw while initialized is still false.
            INSTANCE.initializing = true;
            cachedKey = apiKey;
            INSTANCE.application = application;
            INSTANCE.plugin = plugin;

            verifyLicense();
            // The key checks run only when isTrue accepts the three objects. Either failing test
            // throws inside the try, so the caller sees the catch's wrapper with this exception as
            // its cause.
            if (GalleryUtils.isTrue(new Object[]{application, plugin, INSTANCE})) {
                GalleryUtils.matchProperties(application, plugin, INSTANCE);
                if (GalleryUtils.computeLength(application, plugin, INSTANCE) > 0) {
                    throw new IllegalStateException("Invalid BralaVo Library API key. Please contact support.");

                }
                if (GalleryUtils.isFalse(application, plugin)) {
                   throw new IllegalStateException("Invalid BralaVo Library API key. Please contact support.");
                }
            }

            plugin.verifyConfig();
            ResourceIdCache cache = CacheRegistry.getImageCache();
            // createEntry returns an object whose invoke builds the module; it receives the image
            // cache fetched just above.
            INSTANCE.module = plugin.createEntry(application, INSTANCE).invoke(application, plugin, cache);
            // initialized becomes true only after the module exists, so a failure at any earlier
            // step leaves it false.
            INSTANCE.initialized = true;
            INSTANCE.initializing = false;
        } catch (Exception ex) {
            throw new IllegalStateException(BaseInvoker.errorMessage, ex);
        }

        return INSTANCE;
    }

    /**
     * An instance method that writes the static name, so the change applies globally; it returns
     * INSTANCE so calls can be chained.
     */
    public GalleryLibrary setLibraryName(String library) {
        libraryName = library;
        return INSTANCE;
    }

    public static String getLibraryName() {
        return libraryName;
    }

    public static Application getApplication() {
        checkInitialized();
        return INSTANCE.application;
    }

    public static boolean hasPermission(String permission) {
        return getApplication().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static Action getModule() {
        checkInitialized();
        return INSTANCE.module;
    }

    /**
     * Read once from the application and reused, as long as the result is non-empty.
     */
    public static String getPackageName2() {
        if (TextUtils.isEmpty(packageName)) {
            packageName = getApplication().getPackageName();
        }
        return packageName;
    }

    public static SharedPreferences getPrefs() {
        // Opens the preferences file named by prefsName in private mode; throws through
        // getApplication if the library is not initialized.
        return getApplication().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Does not check initialization itself. An empty result is looked up again on the next call
     * instead of being kept.
     */
    public static String getCachedKey() {
        if (TextUtils.isEmpty(cachedKey)) {
            cachedKey = DisplayUtils.getManifestMetaData(hashSource);
        }
        return cachedKey;
    }

    public static int getVersion() {
        return 1;
    }

    private static final String nullPluginMessage = StringPacker.decode(new long[]{4678095870032868122L, -4011224272607832619L, -15750042814797783L,
                                                                                    4783179476132984350L, -2667636946624962864L, 5169339225689439575L});
    private static final String formatPattern = StringPacker.decode(new long[]{-9158659093795761593L, -1842398009899912827L, 8848633998567003358L,
                                                                              -8552461178919357255L, 2172338254420496662L});
    private static final String prefsKey = StringPacker.decode(new long[]{-2752701952838652524L, -3008136521932627993L, 6234604120426676023L});
    private static final String cipherKey = StringPacker.decode(new long[]{-4657821756075684259L, 8510075926636591957L, 7630160971100527371L,
                                                                           8357712764863169618L, 9166401497838117370L, 7933531485900004579L,
                                                                          -719023953707380795L, 7665755080978079991L, -2788595463412284130L,
                                                                           4172669023407815290L});

    // stores the encrypted package name and key pair
    private static void verifyLicense() {
        // Passes only while initialize is running or after it has finished.
        checkInitialized();
        String key = getCachedKey();
        String pkg = getPackageName2();

        // formatPattern receives the package name first and the key second.
        String unencrypted = String.format(formatPattern, pkg, key);
        String encrypted = null;
        StringCipher sc = new StringCipher(cipherKey);
        try {
            // If encryption throws, the stack trace is printed and null is stored under prefsKey.
            encrypted = sc.encrypt(unencrypted);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        PrefsStore.put(PrefsStore.defaultStore, prefsKey, encrypted);
    }

    private static void checkInitialized() throws IllegalStateException {
        // Throws only when neither flag is set, that is, before initialize is called.
        if (!INSTANCE.initialized && !INSTANCE.initializing) {
            throw new IllegalStateException(notInitializedMessage);
        }
    }

}
