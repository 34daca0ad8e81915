/*
 * Full-screen capture screen that returns one JPEG to its caller. Each resume reads the requested
 * longest side from the "pictureSize" extra and opens a camera on a background task. onCameraReady
 * then adds a CameraPreview surface and arms the shutter, and onPause tears both down again. A
 * shutter tap calls takePicture with this activity as the callback. onPictureTaken decodes the
 * picture at a reduced sample size, rotates it by the sensor orientation minus the display
 * rotation, scales it to the target, compresses it and finishes with the bytes in the "picture"
 * extra; Back or a missing camera finishes with RESULT_CANCELED.
 */
package com.fenlenix.dynamicengine.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.fenlenix.dynamicengine.R;
import com.fenlenix.dynamicengine.utils.AppLogger;

import java.io.ByteArrayOutputStream;

public class CameraActivity extends Activity implements Camera.PictureCallback, CameraOpenTask.CameraOpenListener {

    /**
     * Set only in onCameraReady and cleared in onPause; while it is non-null this activity holds
     * an open camera that has to be released.
     */
    private Camera camera;
    private CameraPreview preview;
    /**
     * Sensor orientation in degrees from CameraResult; it is 0 when the camera came without
     * CameraInfo.
     */
    private int cameraOrientation = 0;
    /**
     * Display rotation in degrees (0, 90, 180 or 270), read once in onCreate and subtracted from
     * cameraOrientation when the picture is turned.
     */
    private int rotation;
    /**
     * Target length in pixels of the output's longest side; it is 100 unless the intent asks for
     * another non-zero size.
     */
    private int pictureSize;
    /**
     * Lets onCameraReady tell whether the activity is still in front when a camera finishes
     * opening.
     */
    private boolean resumed;
    
    private Button shutterButton;

    /**
     * Returns a power of two for BitmapFactory.inSampleSize that is never below 2. It halves the
     * original sides once and keeps doubling while both halved sides divided by the result stay
     * above the targets, comparing width with smallerHeight and height with smallerWidth as
     * passed. Example: a 4000x3000 JPEG at pictureSize 100 arrives here as (3000, 4000, 100, 75).
     * The halves are 1500 and 2000, and the loop doubles 2, 4, 8, 16, 32, stopping when 1500 / 32
     * = 46 is no longer above 75.
     */
    private int calculateInSampleSize(int originalWidth, int originalHeight, int smallerWidth, int smallerHeight) {
        int result = 2;
        
        if (originalWidth > smallerHeight || originalHeight > smallerWidth) {
            int halfWidth = originalWidth / 2;
            int halfHeight = originalHeight / 2;
            
            while (((halfWidth / result) > smallerHeight) && ((halfHeight / result) > smallerWidth)) { 
                result *= 2;
            }
        }
        
        return result;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        AppLogger.applySecureFlag(this);
        
        setContentView(R.layout.activity_camera);
        
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        
        // Converted to degrees so onPictureTaken can do arithmetic with the sensor orientation;
        // any other value counts as 0.
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
            default:    
                rotation = 0;
        }
    }
    
    @Override
    protected void onPause() {
        resumed = false;
        // Dropping the listener keeps a tap that comes during the pause from reaching a camera
        // that is about to be released.
        if (shutterButton != null) {
            shutterButton.setOnClickListener(null);
        }
        
        if (camera != null) {
            // The preview is stopped, the camera released and its surface taken out of the layout
            // here, so the camera is reopened, with a new surface, on every resume.
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            ((FrameLayout) findViewById(R.id.camera_preview)).removeView(preview);
        }
        
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        
        Intent origin = getIntent();
        Bundle extras = origin.getExtras();

        // Recomputed on every resume. Bundle.getInt gives 0 for a missing key, so a missing size
        // and a zero size both keep the default of 100.
        pictureSize = 100;
        if (null != extras) {
            int requestPictureSize = extras.getInt("pictureSize");
            
            if (requestPictureSize != 0) {
                pictureSize = requestPictureSize;
            }
        }
        
        // Results arrive on the main thread through onNoCamera or onCameraReady. A new task runs
        // on each resume because onPause released the previous camera.
        new CameraOpenTask(this).execute();
    }

    @Override
    public void onNoCamera() {
        Toast.makeText(this, "No camera available", Toast.LENGTH_SHORT).show();
        // The result intent is empty; CameraPlugin reports the result code as the error and reads
        // no extras.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public void onCameraReady(CameraResult result) {
        if (!resumed) {
            // Opened after the user left: let go at once, the next resume opens it again.
            result.getCamera().release();
            return;
        }
        cameraOrientation = result.getOrientation();
        camera = result.getCamera();
        
        preview = new CameraPreview(this, camera);
        // This local FrameLayout shadows the field, so this.preview below is the CameraPreview
        // surface that gets added to the container.
        FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
        shutterButton = (Button)findViewById(R.id.camera_activity_shutter);
        
        shutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One picture at a time: a second tap during the capture takes none.
                shutterButton.setOnClickListener(null);
                camera.takePicture(null, null, CameraActivity.this);
            }
        });

        // Attaching the surface to the layout is what leads to surfaceCreated, where CameraPreview
        // starts the preview.
        preview.addView(this.preview);
    }
    
    @Override
    public void onBackPressed() {
        // The result is set before finishing, so the caller receives RESULT_CANCELED with an empty
        // intent.
        setResult(RESULT_CANCELED, new Intent());
        finish();
        
        super.onBackPressed();
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This bounds-only pass reads the JPEG's dimensions without allocating pixels.
        options.inJustDecodeBounds = true;
        
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        
        // Width and height are taken swapped, so the sides below are those of the picture after a
        // quarter turn; the sample-size arguments follow the same swap.
        int width = options.outHeight;
        int height = options.outWidth;

        // Adding 360 keeps the angle positive, and angles above 360 rotate the same as their
        // remainder. For example, a sensor at 90 with the display at 0 gives 450, which is a
        // 90-degree turn.
        int correctOrientation = cameraOrientation - rotation + 360;
        
        int longestSide = height >= width ? height : width;
        
        // Factor that maps the longest side to pictureSize, e.g. 100 / 4000 = 0.025.
        float ratio = (float)pictureSize / longestSide;

        int sampleSize = calculateInSampleSize(width, height, (int) (height * ratio), (int) (width * ratio));
        
        BitmapFactory.Options optionsDecodeImage = new BitmapFactory.Options();
        optionsDecodeImage.inSampleSize = sampleSize;

        Bitmap decodedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, optionsDecodeImage);

        Matrix mat = new Matrix();
        // The rotation is set about the bitmap centre and the scale is applied after it. ratio
        // times sampleSize is the factor still needed after subsampling: 0.025 × 32 = 0.8 turns a
        // decode of about 125x94 into a picture about 100 pixels on its longest side.
        mat.setRotate(correctOrientation, decodedBitmap.getWidth() / 2, decodedBitmap.getHeight() / 2);

        mat.postScale(ratio * sampleSize, ratio * sampleSize);
        bitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), mat, false);
        
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality is fixed at 60 whatever size was asked for.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
        byte[] byteArray = stream.toByteArray();
        
        // Both bitmaps are recycled once the bytes are copied out, since only byteArray leaves
        // this method.
        decodedBitmap.recycle();
        bitmap.recycle();

        Intent result = new Intent();
        // Read back under the same key by CameraPlugin.onActivityResult.
        result.putExtra("picture", byteArray);
        
        setResult(RESULT_OK, result);
        finish();
    }
}
