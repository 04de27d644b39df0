// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognition, members the app calls only:
// its clients recognise with the system Tesseract (through tess4j) instead of the native model.
package com.google.mlkit.vision.text;

public final class TextRecognition {
    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new TesseractTextRecognizer(options.getTesseractLanguages());
    }
}
