/*
 * Lets the user choose a gallery image, either as is or through a crop step, and shows it in the
 * image view. Taps handled by the click listener launch a gallery pick with request code 1 or 2.
 * onActivityResult uses that code to decide how to load the result: from the returned content URI
 * for a plain pick, or from a JPEG file on external storage for a crop. Both crop paths build
 * their file path from the fileName read from the launching intent in onCreate.
 */
package com.dalmero.parentupp.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PickPhotoActivity extends AppCompatActivity {

    private Button pickButton, cropButton;
    private ImageView photoView;
    private String fileName;
    Uri photoUri;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {                              //method to manage to select photo
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bmp;

        // Request codes match the ones passed to startActivityForResult in clickListener, and any
        // other code is ignored.
        switch (requestCode) {
            case 1:
                if (RESULT_OK == resultCode && null != data) {
                    // A plain pick returns its content URI in the result intent, which is kept in
                    // photoUri and decoded through the content resolver. Load failures are only
                    // printed, so the image view keeps whatever it showed before.
                    if (data.getData() != null) {
                        photoUri = data.getData();

                        try {
                            bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);
                            photoView.setImageBitmap(bmp);

                        } catch (FileNotFoundException fnfE) {
                            fnfE.printStackTrace();
                        } catch (IOException ioE) {
                            ioE.printStackTrace();
                        }
                    }
                }
                break;
            case 2:
                if (RESULT_OK == resultCode) {
                    // A crop result is read back from the file whose path was sent as
                    // EXTRA_OUTPUT, so this path must stay identical to the one built in the crop
                    // branch of clickListener.
                    bmp = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/" + fileName + ".jpg");
                    photoView.setImageBitmap(bmp);
                }
                break;
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {                                  //onClick listener for the pick and crop buttons
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cropButton:
                    // Crop output goes to external storage, so nothing is launched unless it is
                    // mounted, and the tap then does nothing.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        File imageFile = new File(Environment.getExternalStorageDirectory() + "/" + fileName + ".jpg");
                        Uri imageUri = Uri.fromFile(imageFile);

                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        intent.putExtra("crop", "true");
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                        startActivityForResult(intent, 2);
                    }
                    break;
                case R.id.pickButton:
                    Intent j = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(j, 1);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {                                                          //apply parentupp styles, theme
        // Applied before setContentView so the inflated layout uses the app style.
        getTheme().applyStyle(R.style.StyleAppParentUpp, false);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.content_picker);

        photoView = this.findViewById(R.id.imgPicture);

        pickButton = this.findViewById(R.id.pickButton);
        cropButton = this.findViewById(R.id.cropButton);

        pickButton.setOnClickListener(clickListener);
        cropButton.setOnClickListener(clickListener);

        // Read once here and reused by both crop paths to name the output file.
        fileName = getIntent().getStringExtra("filename");
    }
}
