/*
 * On-screen button drawn from a region of a shared bitmap. draw copies the sx, sy, sw, sh region
 * into the w by h box at position, shifting it down by an eighth of its height while pressed;
 * isTouched accepts points beyond the picture.
 */
package com.game.bam.boys.rjl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class GameButton {

    public Bitmap bmp;
    public fPoint position;
    public int w, h, sx, sy, sw, sh;
    public boolean isPressed = false;
    public int value = 0;

    public GameButton(Bitmap b, float x, float y, int theWidth, int theHeight,
            int theSX, int theSY, int theSW, int theSH) {
        bmp = b;
        position = new fPoint(x, y);
        w = theWidth;
        h = theHeight;
        sx = theSX;
        sy = theSY;
        sw = theSW;
        sh = theSH;
    }

    public void draw(Canvas c) {
        Rect src = new Rect(sx, sy, sx + sw, sy + sh);
        Rect dst = new Rect((int) position.x, (int) position.y,
                (int) position.x + w, (int) position.y + h);
        if (isPressed) {
            // For h 64 the pressed image drops 8 pixels.
            dst.top += h / 8;
            dst.bottom += h / 8;
        }
        c.drawBitmap(bmp, src, dst, null);
    }

    public boolean isTouched(float x, float y) {
        // The margin is half the height on each side and a quarter above and below; for h 64 that
        // is 32 and 16 pixels.
        return x >= position.x - h / 2 && x <= position.x + w + h / 2
                && y >= position.y - h / 4 && y <= position.y + h + h / 4;
    }
}
