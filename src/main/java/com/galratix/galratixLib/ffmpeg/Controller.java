/*
 * Java bridge to a bundled native ffmpeg build. Native code runs the command line, and each output
 * line is passed back to the FfmpegCallback given at construction.
 */
package com.galratix.galratixLib.ffmpeg;

public class Controller {
    private FfmpegCallback iCallback;

    static {
        // Loads the native library when the class is first used, before naInit or naRun can be
        // called.
        System.loadLibrary("mitsuffmpeg");
    }

    public Controller(FfmpegCallback callback) {
        naInit();
        this.iCallback = callback;
    }

    public native void naInit();
    public static native void naRun(String[] argv);

    public void executeFFMPEG(String[] argv) {
        naRun(argv);
    }

    // Invoked from the native library for each line of ffmpeg output
    private void callbackJni2Java(String line) {
        if(this.iCallback != null) {
            this.iCallback.onLine(line);
        }
    }

}
