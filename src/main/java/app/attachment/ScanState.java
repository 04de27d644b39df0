/*
 * Pairs a parsed source line with a mutable StringBuilder, both fixed at construction.
 */
package app.attachment;

public final class ScanState {
    public final ParsedLine source;
    public final StringBuilder buffer;

    public ScanState(ParsedLine parsedLine, StringBuilder sb) {
        this.source = parsedLine;
        this.buffer = sb;
    }
}
