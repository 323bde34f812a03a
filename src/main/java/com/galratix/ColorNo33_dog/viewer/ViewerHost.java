/*
 * Implemented by an activity that returns its open image viewer dialog.
 */
package com.galratix.ColorNo33_dog.viewer;

public interface ViewerHost {

    ImageViewerDialog getViewerDialog();

}
