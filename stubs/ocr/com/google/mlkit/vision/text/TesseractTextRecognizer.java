// The stand-in ML Kit client (no class of the real library): runs the system Tesseract through
// tess4j's JNA binding on a background thread, and completes a play-services Task with the
// lines it found, grouped in blocks as Tesseract's page layout gives them.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;
import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class TesseractTextRecognizer implements TextRecognizer {
    private static final int BLOCK = 0;
    private static final int TEXTLINE = 2;
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "mlkit-stand-in");
        t.setDaemon(true);
        return t;
    });

    private final String languages;
    private TessBaseAPI api;

    TesseractTextRecognizer(String languages) {
        this.languages = languages;
    }

    @Override
    public Task<Text> process(InputImage image) {
        TaskCompletionSource<Text> source = new TaskCompletionSource<>();
        WORKER.execute(() -> {
            try {
                source.setResult(recognize(image));
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    private synchronized Text recognize(InputImage image) throws Exception {
        if (api == null) {
            File dataDir = dataDir();
            StringBuilder langs = new StringBuilder();
            for (String lang : languages.split("\\+")) {
                if (new File(new File(dataDir, "tessdata"), lang + ".traineddata").exists()) {
                    langs.append(langs.length() == 0 ? "" : "+").append(lang);
                }
            }
            TessBaseAPI created = new TessBaseAPI();
            if (langs.length() == 0 || !created.init(dataDir.getPath(), langs.toString())) {
                created.recycle();
                throw new Exception("Tesseract has no data for " + languages + " in " + dataDir);
            }
            created.setPageSegMode(3);
            api = created;
        }
        List<Text.TextBlock> blocks = new ArrayList<>();
        api.setImage(image.getBitmapInternal());
        api.getHOCRText(0);
        ResultIterator it = api.getResultIterator();
        if (it != null) {
            List<Text.Line> lines = null;
            Rect block = null;
            it.begin();
            do {
                String text = it.getUTF8Text(TEXTLINE);
                if (text == null) continue;
                Rect lineBlock = it.getBoundingRect(BLOCK);
                if (lines == null || !lineBlock.equals(block)) {
                    block = lineBlock;
                    lines = new ArrayList<>();
                    blocks.add(new Text.TextBlock(lines));
                }
                Rect box = it.getBoundingRect(TEXTLINE);
                lines.add(new Text.Line(text.trim(), box, it.confidence(TEXTLINE) / 100f));
            } while (it.next(TEXTLINE));
            it.delete();
        }
        api.clear();
        return new Text(blocks);
    }

    /** The folder holding tessdata/: TESSDATA_PREFIX's parent, else Debian's. */
    private static File dataDir() {
        String prefix = System.getenv("TESSDATA_PREFIX");
        if (prefix != null && !prefix.isEmpty()) return new File(prefix).getParentFile();
        File[] versions = new File("/usr/share/tesseract-ocr").listFiles();
        if (versions != null) {
            for (File v : versions) {
                if (new File(v, "tessdata").isDirectory()) return v;
            }
        }
        return new File("/usr/share/tesseract-ocr/5");
    }

    @Override
    public synchronized void close() {
        if (api != null) {
            api.recycle();
            api = null;
        }
    }
}
