/*
 * Shows an image file in a zoomable photo view with a close button. The file's path comes from the
 * launching intent, and the activity finishes at once when that path is absent or the file does
 * not exist.
 */
package com.fenlenix.almasraf.controllers.image;

import ae.almasraf.mobileapp.R;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;

/**
 * Activity that displays an image file.
 */
public class ImageActivity extends AppCompatActivity {

  /**
   * Intent parameter holding path of the file that will be displayed.
   */
  public static final String EXTRA_IMAGE_FILE = "imageFile";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_image);
    final PhotoView imageView = (PhotoView) findViewById(R.id.photo_view);

    // Both checks return right after finish, so the close button is never wired up for an activity
    // that is already closing.
    String imagePath = getIntent().getStringExtra(EXTRA_IMAGE_FILE);
    if (imagePath == null) {
      finish();
      return;
    }

    File imageFile = new File(imagePath);
    if (!imageFile.exists()) {
      finish();
      return;
    }

    imageView.setImageURI(Uri.fromFile(imageFile));

    Button closeButton = (Button) findViewById(R.id.close_button);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
  }
}
