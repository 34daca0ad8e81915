package com.fenlenix.almasraf.controllers.image;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.fenlenix.dynamicengine.controller.Controller;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * Controller that will display Base64 image to user.
 * Waits for the following parameters:
 * base64Image - String containing Base64 encoded image
 * 
 * The image is written to a temporary file in the cache directory and
 * displayed in {@link ImageActivity}.
 */
public class Base64ImageAction extends Controller {

    private Context context;

    /**
     * Create new action that displays a Base64 encoded image.
     * 
     * @param key - key of this controller
     * @param context - context used to access the cache directory and start the activity
     */
    public Base64ImageAction(String key, Context context) {
        super(key);
        this.context = context;
    }

    @Override
    public Intent buildIntent(final JSONObject map) {
        try {
            final String base64Image = map.getString("base64Image");
            final byte[] rawImageData = Base64.decode(base64Image, Base64.DEFAULT);

            final File tempDir = context.getCacheDir();
            final File tempFile = File.createTempFile(System.currentTimeMillis() + "", ".data", tempDir);

            final FileOutputStream out = new FileOutputStream(tempFile);
            out.write(rawImageData);
            out.close();

            final Intent imageDisplayIntent = new Intent(context, ImageActivity.class);
            imageDisplayIntent.putExtra(ImageActivity.EXTRA_IMAGE_FILE, tempFile.toString());
            return imageDisplayIntent;
        } catch (Exception e) {
            // If invalid base64 string, we will reach here
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void execute(final JSONObject map, final Controller.ResultCallback callback) {}

    @Override
    public JSONObject parseResult(final int resultCode, final Intent data) {
        return null;
    }

}
