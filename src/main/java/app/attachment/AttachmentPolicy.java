package app.attachment;

import common.ArrayUtils;
import common.MapUtils;
import error.Pair2;

import java.util.Set;

/**
 * Attachment rules: refused extensions, extension-to-MIME lookup, and per-attachment size and
 * count caps.
 */
public final class AttachmentPolicy {
    /**
     * Entries are lowercase with no leading dot. A lookup only matches an extension in that exact
     * form.
     */
    public static final Set blockedExtensions = ArrayUtils.setOf(new String[]{"apk", "xapk", "exe", "bat", "cmd", "com", "scr", "msi", "jar", "vbs", "ps1", "sh", "dll", "so", "dex", "lnk", "js"});
    /**
     * Both "jpg" and "jpeg" map to image/jpeg. An extension missing here has no MIME type.
     */
    public static final Object mimeTypeMap = MapUtils.mapOf(new Pair2("pdf", "application/pdf"), new Pair2("png", "image/png"), new Pair2("jpg", "image/jpeg"), new Pair2("jpeg", "image/jpeg"), new Pair2("gif", "image/gif"), new Pair2("webp", "image/webp"), new Pair2("heic", "image/heic"), new Pair2("txt", "text/plain"), new Pair2("csv", "text/csv"), new Pair2("vcf", "text/vcard"), new Pair2("zip", "application/zip"), new Pair2("doc", "application/msword"), new Pair2("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"), new Pair2("xls", "application/vnd.ms-excel"), new Pair2("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"), new Pair2("ppt", "application/vnd.ms-powerpoint"), new Pair2("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"), new Pair2("mp3", "audio/mpeg"), new Pair2("opus", "audio/ogg"), new Pair2("mp4", "video/mp4"));
    public final long maxAttachmentBytes;
    public final int maxAttachments;

    public AttachmentPolicy() {
        // 10485760 = 10 × 1024 × 1024, so each attachment may be at most 10 MiB.
        this.maxAttachmentBytes = 10485760L;
        this.maxAttachments = 10;
    }
}
