package app.ui3

/**
 * Text styles of the kit. [size] is in sp before density scaling (see TextStyles' tables),
 * [weight] the font weight, [lineScale] the line height in dp at that size, and [maxScale] the
 * largest system font scale the style follows.
 */
enum class TextStyle2(val size: Float, val weight: Int, val lineScale: Float, val maxScale: Float) {
    Title1(28f, 700, 34f, 1.3f),
    Title2(22f, 700, 28f, 1.3f),
    Title3(20f, 600, 25f, 1.4f),
    Headline(17f, 600, 22f, 1.6f),
    Body(17f, 400, 22f, 1.6f),
    Callout(16f, 400, 21f, 1.6f),
    Subhead(15f, 400, 20f, 1.8f),
    SubheadStrong(15f, 600, 20f, 1.8f),
    Button(15f, 600, 20f, 1.4f),
    Footnote(13f, 400, 18f, 2.0f),
    Caption(12f, 400, 16f, 2.0f),
    CaptionStrong(12f, 600, 16f, 2.0f),
}

/** The same styles under their shorter name. */
typealias TextStyle = TextStyle2
