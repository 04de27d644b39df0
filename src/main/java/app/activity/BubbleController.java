package app.activity;

import app.util.ModelCatalog;

import java.io.OutputStream;
import java.util.Map;

/**
 * TransportLogger's protobuf writer (the code names it BubbleController): ModelCatalog's writer.
 */
public final class BubbleController extends ModelCatalog {
    public BubbleController(OutputStream out, Map encoders, Map valueEncoders, Object fallback) {
        super(out, encoders, valueEncoders, fallback);
    }
}
