/*
 * Reports whether either of two marker text files exists in the path from
 * AppUtils.getAppDataPath(). That path is joined directly to the file name with no separator
 * added.
 */
package com.galratix.ColorNo33_dog.marker;

import com.galratix.ColorNo33_dog.util.AppUtils;

import java.io.File;

public class MarkerFiles {
	public static boolean hasFirstMarker() {
		File f = new File(AppUtils.getAppDataPath() + "iamdeveloper.txt");
		if (f.exists()) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean hasSecondMarker() {
		File f = new File(AppUtils.getAppDataPath() + "iamdeveloper2.txt");
		if (f.exists()) {
			return true;
		} else {
			return false;
		}
	}
}
