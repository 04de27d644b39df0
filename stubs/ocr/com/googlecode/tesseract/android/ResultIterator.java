// Stand-in for tess-two's com.googlecode.tesseract.android.ResultIterator (native Android code),
// members the app calls only; it walks tess4j's result iterator of the system Tesseract.
package com.googlecode.tesseract.android;

import android.graphics.Rect;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI;

import java.nio.IntBuffer;

public class ResultIterator {
    private final ITessAPI.TessResultIterator iterator;
    private final ITessAPI.TessPageIterator page;

    ResultIterator(ITessAPI.TessResultIterator iterator) {
        this.iterator = iterator;
        this.page = TessAPI.INSTANCE.TessResultIteratorGetPageIterator(iterator);
    }

    public void begin() {
        TessAPI.INSTANCE.TessPageIteratorBegin(page);
    }

    public boolean next(int level) {
        return TessAPI.INSTANCE.TessResultIteratorNext(iterator, level) != 0;
    }

    public String getUTF8Text(int level) {
        return TessBaseAPI.takeText(TessAPI.INSTANCE.TessResultIteratorGetUTF8Text(iterator, level));
    }

    public float confidence(int level) {
        return TessAPI.INSTANCE.TessResultIteratorConfidence(iterator, level);
    }

    public Rect getBoundingRect(int level) {
        IntBuffer left = IntBuffer.allocate(1), top = IntBuffer.allocate(1);
        IntBuffer right = IntBuffer.allocate(1), bottom = IntBuffer.allocate(1);
        TessAPI.INSTANCE.TessPageIteratorBoundingBox(page, level, left, top, right, bottom);
        return new Rect(left.get(0), top.get(0), right.get(0), bottom.get(0));
    }

    public void delete() {
        TessAPI.INSTANCE.TessResultIteratorDelete(iterator);
    }
}
