// Stand-in for tess-two's com.googlecode.tesseract.android.TessBaseAPI (native Android code),
// members the app calls only. It hands the work on to the system Tesseract through tess4j's
// JNA binding, so the recognised text comes from the image.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI;

import java.io.File;
import java.nio.ByteBuffer;

public class TessBaseAPI {
    private ITessAPI.TessBaseAPI handle = TessAPI.INSTANCE.TessBaseAPICreate();

    /** Like tess-two, datapath is the folder that holds tessdata/, not tessdata itself. */
    public boolean init(String datapath, String language) {
        return TessAPI.INSTANCE.TessBaseAPIInit3(handle, new File(datapath, "tessdata").getPath(), language) == 0;
    }

    public void setPageSegMode(int mode) {
        TessAPI.INSTANCE.TessBaseAPISetPageSegMode(handle, mode);
    }

    public void setImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        TessAPI.INSTANCE.TessBaseAPISetImage(handle, rgbBytes(bitmap), width, height, 3, width * 3);
    }

    public String getHOCRText(int page) {
        return takeText(TessAPI.INSTANCE.TessBaseAPIGetHOCRText(handle, page));
    }

    public ResultIterator getResultIterator() {
        ITessAPI.TessResultIterator iterator = TessAPI.INSTANCE.TessBaseAPIGetIterator(handle);
        return iterator == null ? null : new ResultIterator(iterator);
    }

    public void clear() {
        TessAPI.INSTANCE.TessBaseAPIClear(handle);
    }

    public void recycle() {
        if (handle != null) {
            TessAPI.INSTANCE.TessBaseAPIDelete(handle);
            handle = null;
        }
    }

    /** The bitmap's pixels as packed 8-bit R, G, B, the layout Tesseract takes at 3 bytes a pixel. */
    static ByteBuffer rgbBytes(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        ByteBuffer buffer = ByteBuffer.allocateDirect(pixels.length * 3);
        for (int c : pixels) {
            buffer.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c);
        }
        buffer.flip();
        return buffer;
    }

    static String takeText(Pointer text) {
        if (text == null) return null;
        String s = text.getString(0, "UTF-8");
        TessAPI.INSTANCE.TessDeleteText(text);
        return s;
    }
}
