package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to ClassChainRegistrar2I.
 */
public abstract class WorkspaceExporter {
}
