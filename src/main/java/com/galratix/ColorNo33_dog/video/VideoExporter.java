/*
 * Turns numbered PNG frames in the app's files/tmp folder into an H.264 MP4 through the native
 * ffmpeg Controller. exportVideo first sets the shared statics and prepares the share folder, then
 * runFfmpeg parses ffmpeg's progress lines and deletes the temporary frames afterwards. Encoding
 * progress is reported as 50–100 percent.
 */
package com.galratix.ColorNo33_dog.video;

import android.content.Context;
import android.util.Log;

import com.galratix.ColorNo33_dog.marker.MarkerFiles;
import com.galratix.ColorNo33_dog.progress.ProgressTask;
import com.galratix.ColorNo33_dog.util.AppUtils;
import com.galratix.galratixLib.ffmpeg.Controller;
import com.galratix.galratixLib.ffmpeg.FfmpegCallback;

import java.io.File;

public class VideoExporter {

    /**
     * These statics are set by exportVideo and read from the ffmpeg callback, so they must be
     * assigned before runFfmpeg starts.
     */
    private static int logLineCount = 0;
    private static ProgressTask progressListener;
    private static int totalFrames;
    private static int processedFrames;

    public static void exportVideo(String pngFileName, Context c, ProgressTask inProgressListener, int frameCount, String ext) {
        progressListener = inProgressListener;
        totalFrames = frameCount;

        File shareDirectory = new File(AppUtils.getAppDataPath() + "share/");
        if(!shareDirectory.exists()) shareDirectory.mkdir();
        File[] shareFiles = shareDirectory.listFiles();
        // Old .mp4 files in the share folder are removed only when MarkerFiles.hasFirstMarker
        // returns false.
        if(!MarkerFiles.hasFirstMarker()) {
            for (int i = 0; i < shareFiles.length; i++) {
                if (shareFiles[i].getName().contains(".mp4")) {
                    shareFiles[i].delete();
                }
            }
        }
        // The output keeps the PNG's base name with ext substituted, and any existing file with
        // that name is deleted first.
        File outfile = new File(shareDirectory, pngFileName.replace(".png", ext));
        if(outfile.exists()) outfile.delete();

        String[] cmd;

        // Exports of more than 150 frames play at 15 fps, and shorter ones at 7 fps. The input
        // pattern expects frames named like "name_001.png".
        if(totalFrames > 150) {
            cmd = new String[]{"hoge", "-framerate", "15", "-i", c.getFilesDir().getPath() + "/tmp/" + pngFileName.replace(".png", "_%03d.png"), "-vcodec", "libx264", "-pix_fmt", "yuv420p", "-profile:v", "baseline", "-s", "480x480", "-crf", "18", outfile.getAbsolutePath()};
        } else {
            cmd = new String[]{"hoge", "-framerate", "7", "-i", c.getFilesDir().getPath() + "/tmp/" + pngFileName.replace(".png", "_%03d.png"), "-vcodec", "libx264", "-pix_fmt", "yuv420p", "-profile:v", "baseline", "-s", "480x480", "-crf", "18", outfile.getAbsolutePath()};
        }
        runFfmpeg(cmd,pngFileName,c);
    }

    private static void runFfmpeg(String[] cmd, String pngFileName, Context c) {
        logLineCount = 0;
        new Controller(new FfmpegCallback() {
            @Override
            public void onLine(String s) {
                logLineCount = logLineCount + 1;
                Log.i("hogehoge:", logLineCount + "###:" + s);
                // Only progress lines with " fps=" are parsed. For example, "frame=  120 fps= 30
                // ..." splits to "frame=  120", then to ["", "  120"], giving 120.
                if(!s.contains(" fps=")) return;
                String[] frameSplit1 = s.split(" fps=");
                String[] frameSplit2 = frameSplit1[0].split("frame=");
                if(frameSplit2 == null || frameSplit2.length != 2) return;
                Log.i("hogehoge:", logLineCount + "######:" + s);
                processedFrames = AppUtils.parseIntOr(frameSplit2[1].trim(),99);
                // Maps encoded frames onto 50–100 percent. For example, 100 of 200 frames gives
                // 50*100/200+50 = 75; multiplying before dividing avoids integer truncation to 0.
                progressListener.reportProgress(50 * processedFrames / totalFrames + 50);
            }
        }).executeFFMPEG(cmd);
        // Runs after executeFFMPEG returns and removes every .png in files/tmp, not only this
        // export's frames.
        deleteTempFrames(pngFileName,c);
    }

    private static void deleteTempFrames(String pngFileName, Context c) {
        File[] tmpFiles = new File(c.getFilesDir().getPath() + "/tmp").listFiles();
        for(int i = 0; i < tmpFiles.length; i++){
            if(tmpFiles[i].getName().contains(".png")) tmpFiles[i].delete();
        }
    }
}
