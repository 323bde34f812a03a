/*
 * Gets a picture from either a gallery picker (request 101) or a camera capture written to a DCIM
 * file (request 100), then hands the decoded, EXIF-rotated bitmap to a preview view. onCreate
 * picks the source from the "REQUEST_IMAGE" extra. onActivityResult loads the picture.
 * onSaveInstanceState keeps the camera target and the shown picture's Uri, so a recreated activity
 * reloads the picture by calling onActivityResult itself. While resumed, the mask view's worker
 * runs and a help dialog and a toggle between preview and mask view are wired; onPause stops both
 * views' work.
 */
package com.galratix.ColorNo33_dog.galratixCameraFolder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import com.galratix.ColorNo33_dog.R;
import com.galratix.ColorNo33_dog.marker.MarkerFiles;
import com.galratix.ColorNo33_dog.viewer.ImageViewerDialog;
import com.galratix.ColorNo33_dog.viewer.ViewerHost;

import java.io.File;
import java.util.ArrayList;

public class CameraFolderActivity extends AppCompatActivity implements ViewerHost {
    /**
     * Output Uri handed to the camera; onActivityResult also falls back to it whenever a result
     * carries no data Uri.
     */
    private Uri photoUri;
    /**
     * File path of the camera target, given to the media scanner because photoUri may be a
     * FileProvider content Uri with no usable file path.
     */
    private String photoPath;
    private Zoom_preview preview;
    private Zoom_view_mask ivMask;
    /**
     * Help dialog most recently shown, returned through getViewerDialog; it stays null until the
     * help button is first pressed.
     */
    private ImageViewerDialog hintDialog;

    @Override
    public ImageViewerDialog getViewerDialog() {
        return hintDialog;
    }
    /**
     * The null check lets this be called before onCreate has looked up the mask view.
     */
    public void resetMask(){
        if(ivMask != null){
            ivMask.resetMask();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_folder);
        preview = findViewById(R.id.iv);
        ivMask = findViewById(R.id.ivMask);

        // 要求に応じてギャラリーかカメラを開く
        int request = getIntent().getIntExtra("REQUEST_IMAGE", 101);
        // A request value other than 101 opens the camera; a missing extra counts as 101.
        if (savedInstanceState != null) {
            // Recreated: an awaited answer of the picker or camera comes to this instance, and a
            // picture already shown is loaded again from its Uri.
            photoUri = savedInstanceState.getParcelable("photoUri");
            photoPath = savedInstanceState.getString("photoPath");
            Uri imageUri = savedInstanceState.getParcelable("imageUri");
            // The picture already shown is replayed as a successful gallery result with request
            // 101. It is therefore scanned with its own Uri path and decoded and rotated again
            // from the source.
            if (imageUri != null) onActivityResult(101, Activity.RESULT_OK, new Intent().setData(imageUri));
        } else if (101 == request) {
            // A picker or camera is launched only on a fresh start. On recreation the earlier one
            // is still open and its answer comes to this instance.
            startImagePick();
        }else{
            startCameraCapture();
        }
    }

    private void startImagePick(){
        // ギャラリー選択のIntent
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        // ギャラリーの写真リストを開く
        galleryIntent.setAction(Intent.ACTION_PICK);
        // Request code 101 is the value onActivityResult and the restore path treat as a gallery
        // result.
        startActivityForResult(Intent.createChooser(galleryIntent, "Select picture"), 101);
    }
    private void startCameraCapture(){
        // The file is named after the current time in milliseconds, so captures taken in different
        // milliseconds get distinct names in the public DCIM folder.
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        long timestamp = System.currentTimeMillis();
        String fileName= timestamp + ".jpg";

        // ここからカメラの設定
        File photoFile = new File(folder, fileName);
        // The path is set before the camera starts so that onSaveInstanceState can keep it if the
        // activity is recreated while the camera is open.
        photoPath = photoFile.getPath();
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Android 7.0 以上は FileProvider を使う
        // URI も変わるので注意
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority string must equal the FileProvider authority the app declares, or
            // getUriForFile throws IllegalArgumentException.
            photoUri = FileProvider.getUriForFile(this, "com.galratix.ColorNo33_dog.fileprovider", photoFile);
            // 一時的な読み書き権限を与える
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            photoUri = Uri.fromFile(photoFile);
        }
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);//撮影データの格納場所を定義
        // Request code 100 makes onActivityResult scan photoPath and allows the thumbnail
        // fallback.
        startActivityForResult(cameraIntent, 100);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result other than RESULT_OK, including a cancelled pick or capture, closes the
        // activity.
        if (Activity.RESULT_OK != resultCode) {
            finish();
        } else {
            Uri imgUri = null;
            Bitmap image = null;

            // A result with a data Uri is used as the picture. Without one, the camera target
            // photoUri is used.
            if( data != null && data.getData() != null ){
                imgUri = data.getData();/* Galleryを選択してきた場合 */
            }else{
                imgUri = photoUri;/* Cameraを選択してきた場合 */
            }

            // imgUri is null only when there is no data Uri and no camera target; for camera
            // results the small bitmap in the "data" extra is then shown.
            if(imgUri == null){
                if (100 == requestCode) {
                    image = (Bitmap) data.getExtras().get("data");
                }
            }else{
                // メディアスキャナに登録する (the camera's Uri may be the file provider's, so its file path is used)
                MediaScannerConnection.scanFile(this, new String[]{100 == requestCode ? photoPath : imgUri.getPath()}, new String[]{"image/jpeg"}, null);
                // The bitmap is decoded down-sampled. It is then rotated by the EXIF angle, for
                // example 90 degrees turns an 800x600 bitmap into a 600x800 one, with filtering
                // enabled.
                image = ImageUtils.loadSampledBitmap(this, imgUri);
                int rotation= ImageUtils.readExifRotation(this, imgUri);
                if (0 != rotation) { // 回転が必要
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
                }
            }
            if (image != null)
            {
                preview.setBmpArt_org(image);
                // The Uri is kept on the preview so that onSaveInstanceState can store it for the
                // restore path.
                preview.imageUri = imgUri;
            }

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoUri", photoUri);
        outState.putString("photoPath", photoPath);
        // preview.imageUri stays null until a picture has been shown, in which case a recreated
        // activity reloads nothing.
        outState.putParcelable("imageUri", preview.imageUri);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The mask worker is started on every resume and released in onPause, so it runs only
        // while the activity is in the foreground.
        ivMask.startWorkerThread();

        //ヘルプ
        Button btnHelp = findViewById( R.id.btnHatena );
        // The listener is set again on each resume and replaces the one set before.
        btnHelp.setOnClickListener( new View.OnClickListener(){
            public void onClick(View view){
                // Help is ignored while the preview reports that it is running.
                if(preview.getFlagrunning())
                    return;

                hintDialog = new com.galratix.ColorNo33_dog.viewer.ImageViewerDialog();
                // 表示するイメージの設定
                ArrayList<Integer> imgList = new ArrayList<>();
                // Mesh mode shows the three creation pages; otherwise the four cleaning pages are
                // shown.
                if(preview.getFlagModeMesh()){
                    imgList.add(R.drawable.explain004_create1);
                    imgList.add(R.drawable.explain004_create2);
                    imgList.add(R.drawable.explain004_create3);
                }else{
                    imgList.add(R.drawable.explain005_clean1);
                    imgList.add(R.drawable.explain005_clean2);
                    imgList.add(R.drawable.explain005_clean3);
                    imgList.add(R.drawable.explain005_clean4);
                }

                Bundle imgArgs = new Bundle();
                imgArgs.putIntegerArrayList("imageIdArray", imgList);
                hintDialog.setArguments(imgArgs);
                hintDialog.show(getSupportFragmentManager(), "");
            }
        });

        // The preview/mask toggle is wired only once MarkerFiles reports a first marker. Otherwise
        // the mask layouts tl11 and tl10 and the mask view are hidden and the toggle gets no
        // listener here.
        if(MarkerFiles.hasFirstMarker()) {
            findViewById(R.id.tl11).setVisibility(View.INVISIBLE);
            findViewById(R.id.ivMask).setVisibility(View.INVISIBLE);

            // The screen starts in preview layout, with the mask row tl11 and the mask view
            // hidden.
            findViewById(R.id.tl10).setVisibility(View.VISIBLE);
            findViewById(R.id.tl0).setVisibility(View.VISIBLE);
            findViewById(R.id.tl1).setVisibility(View.VISIBLE);
            findViewById(R.id.tl2).setVisibility(View.VISIBLE);
            findViewById(R.id.iv).setVisibility(View.VISIBLE);

            // Row tl10 stays hidden unless the preview is in mesh mode.
            if (!preview.getFlagModeMesh()) {
                findViewById(R.id.tl10).setVisibility(View.INVISIBLE);
            }
            ToggleButton btnMeshMakeMode = findViewById(R.id.togModeMeshMask);
            btnMeshMakeMode.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // While the preview is running, toggling back undoes the click, so the
                            // checked state keeps matching the shown layout.
                            if (preview.getFlagrunning()) {
                                ((ToggleButton) v).toggle();
                                return;
                            }

                            if (((ToggleButton) v).isChecked()) {
                                //press
                                findViewById(R.id.tl11).setVisibility(View.VISIBLE);
                                findViewById(R.id.tl10).setVisibility(View.VISIBLE);
                                findViewById(R.id.ivMask).setVisibility(View.VISIBLE);

                                findViewById(R.id.tl0).setVisibility(View.INVISIBLE);
                                findViewById(R.id.tl1).setVisibility(View.INVISIBLE);
                                findViewById(R.id.tl2).setVisibility(View.INVISIBLE);
                                findViewById(R.id.iv).setVisibility(View.INVISIBLE);

                                // Switching to the mask layout gives the mask view the preview's
                                // current bitmap.
                                ivMask.setBmpArt_org(preview.getBmpArt());
                            } else {
                                findViewById(R.id.tl11).setVisibility(View.INVISIBLE);
                                findViewById(R.id.tl10).setVisibility(View.VISIBLE);
                                findViewById(R.id.ivMask).setVisibility(View.INVISIBLE);

                                findViewById(R.id.tl0).setVisibility(View.VISIBLE);
                                findViewById(R.id.tl1).setVisibility(View.VISIBLE);
                                findViewById(R.id.tl2).setVisibility(View.VISIBLE);
                                findViewById(R.id.iv).setVisibility(View.VISIBLE);

                                // Switching back hands the mask view's coloured-state array to the
                                // preview.
                                preview.setArrIsColored(ivMask.getArrIsColored());
                            }
                        }
                    }
            );
        }else{
            findViewById(R.id.tl11).setVisibility(View.INVISIBLE);
            findViewById(R.id.tl10).setVisibility(View.INVISIBLE);
            findViewById(R.id.ivMask).setVisibility(View.INVISIBLE);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Stops the preview worker and releases the mask view, paired with startWorkerThread in
        // onResume.
        preview.stopWorker();
        ivMask.release();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        // The back key goes to both views and super.onKeyDown is not called, so the activity's
        // default back handling for the key press is skipped.
        if (keycode == KeyEvent.KEYCODE_BACK) {
            preview.onKeyDown(keycode, event);
            ivMask.onKeyDown(keycode, event);
            return false;
        }
        return super.onKeyDown(keycode, event);
    }
}
