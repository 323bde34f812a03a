/*
 * Receives each ffmpeg output line that the native Controller reports.
 */
package com.galratix.galratixLib.ffmpeg;

public interface FfmpegCallback {
    void onLine(String s);
}
