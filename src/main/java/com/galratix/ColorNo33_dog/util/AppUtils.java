/*
 * Helpers for the app's file paths, sharing text, network and storage checks, date and number
 * formatting, and sending email. getAppDataPath probes three storage locations once and caches the
 * one chosen in the static storageMode, so later calls return the same folder without probing
 * again. getExternalFilesPath and the third probe read the static appContext, so it must be
 * assigned before they run. sendMail falls through a chain of email intents until an installed app
 * accepts one.
 */
package com.galratix.ColorNo33_dog.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.galratix.ColorNo33_dog.R;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class AppUtils {

    /**
     * Must be assigned before getExternalFilesPath is called, because it is passed straight to
     * getExternalFilesDirs.
     */
    public static Context appContext;

    /**
     * Takes the last dot-separated segment of the package string, giving "ColorNo33_dog", which
     * names the app's folder in the first two storage locations.
     */
    private static String getAppDirName() {
        String pkgName = "com.galratix.ColorNo33_dog";
        String[] pkgNameSplit = pkgName.split("\\.");
        return pkgNameSplit[pkgNameSplit.length -1];
    }
    /**
     * Holds the cached result of getAppDataPath. Once it is nonzero, later calls skip probing and
     * return that location directly.
     */
    public static int storageMode = 0;   //0:Unknown 1:rootPath 2: Documents/appName 3: appscopefield

    /**
     * Tries the three locations in order, creating each directory if needed and keeping the first
     * that is both readable and writable. If all three fail, storageMode stays 0 and the path from
     * the last probe, the external files path, is returned, so the next call probes again.
     */
    public static String getAppDataPath() {
        String tmpPath = "";
        if(storageMode == 0){
            tmpPath = getExternalRootPath();
            File f = new File(tmpPath);
            if(!f.exists()) f.mkdirs();
            if(f.canRead() && f.canWrite()){
                storageMode = 1;
            }
        }
        if(storageMode == 0){
            tmpPath = getDocumentsAppPath();
            File f = new File(tmpPath);
            if(!f.exists()) f.mkdirs();
            if(f.canRead() && f.canWrite()){
                storageMode = 2;
            }
        }
        if(storageMode == 0){
            tmpPath = getExternalFilesPath();
            File f = new File(tmpPath);
            if(!f.exists()) f.mkdirs();
            if(f.canRead() && f.canWrite()){
                storageMode = 3;
            }
        }

        Log.i("hoge","iCheckSdAppPath:" + storageMode);

        if(storageMode == 1) return getExternalRootPath();
        if(storageMode == 2) return getDocumentsAppPath();
        if(storageMode == 3) return getExternalFilesPath();
        return tmpPath;
    }

    public static String getExternalRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getAppDirName() +"/";
    }

    public static String getDocumentsAppPath() {
        // Environment.DIRECTORY_DOCUMENTS exists only from KitKat (API 19), so older devices use
        // the Downloads folder instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/mitsu3maAppData/" + getAppDirName() +"/";
        } else {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/mitsu3maAppData/" + getAppDirName() +"/";
        }
    }

    public static String getExternalFilesPath() {
        // Index 0 is the app-specific directory on the primary external volume.
        return ContextCompat.getExternalFilesDirs(appContext, null)[0].getAbsolutePath() + "/";
    }

    /**
     * Splits app_name at its first underscore into two hashtags. For example, "ColorNo33_dog"
     * gives "#ColorNo33 #dog #Coloring". The name must contain an underscore, since an indexOf of
     * -1 makes substring throw.
     */
    public static String buildShareHashtags(Context c){
        String appName = c.getResources().getString(R.string.app_name);
        int underBarIndex = appName.indexOf("_");
        String subStr1 = appName.substring(0,underBarIndex);
        String subStr2 = appName.substring(underBarIndex+1);
        String hashtag1 = "#" + subStr1;
        String hashtag2 = "#" + subStr2;
        // Names whose first part contains "Color" get only the English tag. Others also get the
        // Japanese coloring tags.
        if(subStr1.contains("Color")){
            return hashtag1 + " " + hashtag2 + " #Coloring";
        }else{
            return hashtag1 + " " + hashtag2 + " #塗り絵 #ぬりえ #ColorNo33 #Coloring";
        }
    }


    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so the null check must come
        // before isConnected.
        return ((activeNetworkInfo != null) && activeNetworkInfo.isConnected());
    }


    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as writable; a read-only mount returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Builds a yyyy-MM-dd string in the device's default time zone. Locale.US keeps the digits
     * ASCII whatever the user's locale.
     */
    public static String getTodayDate() {
        Calendar cl = Calendar.getInstance(TimeZone.getDefault());
        String yearStr  =String.format(Locale.US,"%04d", cl.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so adding 1 turns January's 0 into "01".
        String monthStr =String.format(Locale.US,"%02d", cl.get(Calendar.MONTH) + 1);
        String dateStr  =String.format(Locale.US,"%02d", cl.get(Calendar.DAY_OF_MONTH));
        return yearStr+ "-" + monthStr +"-" + dateStr;
    }

    public static float dpToPx(float dp, Context context){
        // density is the dp-to-pixel scale; for example, 16dp at density 2.0 gives 32px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Returns the parsed value, or defaultValue when parsing throws NumberFormatException, as for
     * "12a".
     */
    public static int parseIntOr(String intString, int defaultValue){
        try{
            defaultValue = Integer.parseInt(intString);
        }catch(NumberFormatException e){
        }
        return defaultValue;
    }

    /**
     * Same pattern for floats: "1.5" gives 1.5, while "abc" gives defaultValue.
     */
    public static Float parseFloatOr(String floatString, Float defaultValue){
        try{
            defaultValue = Float.parseFloat(floatString);
        }catch(NumberFormatException e){
        }
        return defaultValue;
    }
    /**
     * Tries four intents in turn, each after the previous throws ActivityNotFoundException. The
     * order is ACTION_VIEW with a mailto URI, ACTION_SENDTO with the same URI, ACTION_SEND as
     * text/plain with extras, then ACTION_SEND as message/rfc822. The last attempt is not caught,
     * so the exception reaches the caller if no app handles any of them.
     */
    public static void sendMail(final Activity activity,final String to,final String subject,final String body, final Uri uri) {

        Intent intent = new Intent();
        intent.setType("text/plain");
        intent.setAction(Intent.ACTION_VIEW);
        if(uri!=null) intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Subject and body are URI-encoded so that spaces, ampersands and newlines survive inside
        // the mailto query.
        intent.setData(Uri.parse("mailto:"+to+"?"+ "subject="+Uri.encode(subject) +"&"+ "body="+Uri.encode(body)));

        try{
            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            intent.setType("text/plain");
            intent.setAction(Intent.ACTION_SENDTO);
            if(uri!=null) intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setData(Uri.parse("mailto:"+to+"?"+ "subject="+Uri.encode(subject) +"&"+ "body="+Uri.encode(body)));
            try{
                activity.startActivity(intent);
            } catch (android.content.ActivityNotFoundException ex2) {
                // A new Intent drops the mailto data, so the recipient, subject and body are
                // carried as extras instead.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {to});
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                if(uri!=null) intent.putExtra(Intent.EXTRA_STREAM, uri);
                try{
                    activity.startActivity(intent);
                } catch (android.content.ActivityNotFoundException ex3) {
                    intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("message/rfc822");
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {to});
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                    if(uri!=null) intent.putExtra(Intent.EXTRA_STREAM, uri);
                    activity.startActivity(intent);
                }
            }
        }
    }
}
