/*
 * Base screen that lets a subclass get an image from any app that serves image content.
 * startSelectingImage sends a GET_CONTENT intent under a private request code. onActivityResult
 * matches that code, opens the returned content URI, decodes it into photo and calls
 * onImageSelected.
 */
package com.synorio.headquarters;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.synorio.headquarters.utils.NoConnectionActivity;

import java.io.IOException;
import java.io.InputStream;

/**
 * A screen that lets the user pick an image: startSelectingImage asks for one, the decoded image
 * is put in photo and onImageSelected is called.
 */
public abstract class UploadImageActivity extends NoConnectionActivity {

    private static final int REQUEST_CODE_SELECT_IMAGE = 659;

    protected Bitmap photo;

    protected abstract void onImageSelected();

    protected void startSelectingImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_SELECT_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes, a cancel, or a result with no URI are left to super alone, so
        // subclasses can still start requests of their own.
        if (requestCode == REQUEST_CODE_SELECT_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                InputStream stream = getContentResolver().openInputStream(data.getData());
                photo = BitmapFactory.decodeStream(stream);
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            // decodeStream returns null for bytes it cannot decode, so a non-image leaves
            // onImageSelected uncalled.
            if (photo != null)
                onImageSelected();
        }
    }
}
