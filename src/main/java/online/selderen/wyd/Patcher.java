package online.selderen.wyd;

/**
 * Native side of the installer. Progress of a running download is polled.
 */
final class Patcher
{
    static { System.loadLibrary("qofpatcher"); }

    private Patcher() {}

    /**
     * UpdateActivity parses both String results as JSON objects.
     */
    static native String nativeCheck(String gameDir, String base);
    static native void   nativeStart(String gameDir, String base);
    static native String nativePoll();
}
