// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognizerOptionsInterface. The real
// options pick a bundled model; here they name the Tesseract languages that stand in for it.
package com.google.mlkit.vision.text;

public interface TextRecognizerOptionsInterface {
    /** Tesseract languages, "+"-joined, tried in this order; those without data are left out. */
    String getTesseractLanguages();
}
