/*
 * Base of the invoker chain: invoke reports process info for the stored config and hands back an
 * action that always fails, which subclasses keep unless their own checks substitute another.
 */
package com.bralavo.internal.pack.gallery;

public abstract class BaseInvoker {
    /**
     * Shared failing action; executing it throws IllegalAccessError with errorMessage, which is
     * read at execute time, after class initialisation has set it.
     */
    public static final Action UNAVAILABLE = new Action() {
        @Override
        public void execute() {
            throw new IllegalAccessError(BaseInvoker.errorMessage);
        }
    };
    public static final String PAYLOAD_KEY = StringPacker.decode(new long[]{-6100150595641305827L, 3242535260737784104L, 2595183909341688020L, -4426148306968624614L});
    /**
     * Formatted once, with the app's package name from GalleryLibrary.
     */
    public static final String errorMessage = String.format(StringPacker.decode(new long[]{8659855605547542166L, 1005543682429104316L, 5270437526474884122L, 7453396829644821867L, -1228992982575285452L, 4263794736639936546L, -57607343934514244L, -6083555672531784642L, 5312240169272138073L, -3926716674414731999L, -2140798838351122407L, -7300926121947264578L, -4745635754600651052L}), GalleryLibrary.getPackageName2());
    public static final String TAG = StringPacker.decode(new long[]{3449074752148882589L, -3805131400749900952L});
    private final ConfigSource config;

    public BaseInvoker(ConfigSource config) {
        this.config = config;
    }

    /**
     * Every subclass calls this first and returns UNAVAILABLE unless one of its own branches
     * assigns a different action.
     */
    public Action invoke(Object... arguments) throws IllegalAccessException {
        ReportService.getProcessInfo(this.config, null, TAG, null);
        return UNAVAILABLE;
    }
}
