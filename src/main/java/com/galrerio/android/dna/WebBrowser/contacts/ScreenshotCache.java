/*
 * Process-wide holder for the latest screenshot: a bitmap, a byte buffer and their width and
 * height, each set and read on its own. getInstance creates the single instance on first call.
 * ReportConcernFragment reads only the bitmap, which is null until setBitmap is called.
 */
package com.galrerio.android.dna.WebBrowser.contacts;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class ScreenshotCache {
    private static ScreenshotCache instance;
    
    private Bitmap bitmap;
    private ByteBuffer buffer;
    private int width;
    private int height;

    private ScreenshotCache(){}

    public static ScreenshotCache getInstance(){
        if (instance == null)
            instance = new ScreenshotCache();
        return instance;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setBitmap(Bitmap bitmap) {
        // Stores the reference as given; the bitmap is not copied.
        this.bitmap = bitmap;
    }

    public void setBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public int getHeight() {
        return height;
    }
}
