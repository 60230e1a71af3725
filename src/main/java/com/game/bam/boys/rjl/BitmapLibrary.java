/*
 * Caches bitmaps decoded from the images asset folder, keyed by filename, so repeated requests for
 * one sprite sheet reuse a single Bitmap. loadBitmap checks the map first and, on a miss, opens
 * the asset through the view's resources, decodes it and stores it. removeBitmap drops an entry so
 * the next load decodes the file again.
 */
package com.game.bam.boys.rjl;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class BitmapLibrary {

    Map<String, BitmapObject> bitmaps = null;
    private GameView view = null;

    public BitmapLibrary(GameView v) {
        view = v;
        bitmaps = new HashMap<String, BitmapObject>();
    }

    public void removeBitmap(String filename) {
        if (bitmaps.get(filename) != null) bitmaps.remove(filename);
    }

    public Bitmap loadBitmap(String filename) {
        Bitmap bmp = null;

        // If this image is in the buffer, return its bitmap,
        // otherwise add it and return it.
        BitmapObject bo = bitmaps.get(filename);
        if (bo != null && bo.file == filename) {
            return bo.bmp;
        } else {
            try {
                bmp = getBitmapFromAsset(filename);
                if (bmp != null) {
                    // Only successful decodes are cached, so a null decode is not stored and a
                    // later call tries the asset again.
                    bitmaps.put(filename, new BitmapObject(bmp, filename));
                    return bmp;
                }
            } catch (IOException ex) {
                // A missing or unreadable asset is logged and control falls through to return
                // null, so callers must handle null.
                Log.i("gameview.loadbitmap.error", ex.getMessage());
            }
        }
        return null;
    }

    private Bitmap getBitmapFromAsset(String strName) throws IOException {
        AssetManager assetManager = view.getResources().getAssets();
        // Filenames are relative to the images/ subfolder of the assets.
        InputStream istr = assetManager.open("images/" + strName);
        Bitmap bitmap = BitmapFactory.decodeStream(istr);
        istr.close();
        return bitmap;
    }
}
