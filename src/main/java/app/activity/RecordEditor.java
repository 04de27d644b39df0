package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to b1_2. (RecordEditor.kt's functions
 * live in RecordEditorKt.)
 */
public abstract class RecordEditor {
}
