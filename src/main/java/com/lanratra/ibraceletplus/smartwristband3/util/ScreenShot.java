/*
 * Renders the activity's whole window into a bitmap, saves it to the media store and sends it with
 * optional text through the system share chooser; when the capture or save fails, only the text is
 * shared.
 */
package com.lanratra.ibraceletplus.smartwristband3.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

/** Shares a picture of the screen. */
public class ScreenShot {

    /** Captures the activity's window and opens the share chooser with it and the text (if any). */
    public static void share(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        View view = activity.getWindow().getDecorView();
        // Before layout the decor view is 0 wide, and createBitmap would throw on a zero size, so
        // capture is skipped.
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            String uri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, "screenshot",
                    text);
            // insertImage returns null when it can't store the picture; the intent then stays
            // text/plain.
            if (uri != null) {
                intent.setType("image/png");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
            }
        }
        if (text != null && text.length() > 0) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        // A null chooser title leaves the system's default heading.
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
