/*
 * Holds fixed attachment rules: a set of refused file extensions, a table from extension to MIME
 * type, and per-instance limits on attachment size and count set in the constructor.
 */
package app.attachment;

import common.ArrayUtils;
import common.MapUtils;
import kotlin.Pair;

import java.util.Set;

public final class AttachmentPolicy {
    /**
     * Entries are lowercase with no leading dot, so a name given as "EXE" or ".exe" matches
     * nothing unless normalised first.
     */
    public static final Set blockedExtensions = ArrayUtils.setOf(new String[]{"apk", "xapk", "exe", "bat", "cmd", "com", "scr", "msi", "jar", "vbs", "ps1", "sh", "dll", "so", "dex", "lnk", "js"});
    /**
     * Several extensions share one type, e.g. jpg and jpeg both map to image/jpeg, and an unlisted
     * extension has no entry.
     */
    public static final java.util.Map<String, String> mimeTypeMap = MapUtils.mapOf(new Pair("pdf", "application/pdf"), new Pair("png", "image/png"), new Pair("jpg", "image/jpeg"), new Pair("jpeg", "image/jpeg"), new Pair("gif", "image/gif"), new Pair("webp", "image/webp"), new Pair("heic", "image/heic"), new Pair("txt", "text/plain"), new Pair("csv", "text/csv"), new Pair("vcf", "text/vcard"), new Pair("zip", "application/zip"), new Pair("doc", "application/msword"), new Pair("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"), new Pair("xls", "application/vnd.ms-excel"), new Pair("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"), new Pair("ppt", "application/vnd.ms-powerpoint"), new Pair("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"), new Pair("mp3", "audio/mpeg"), new Pair("opus", "audio/ogg"), new Pair("mp4", "video/mp4"));
    public final long maxAttachmentBytes;
    public final int maxAttachments;

    public AttachmentPolicy() {
        // 10485760 is 10 × 1024 × 1024 bytes, i.e. 10 MiB.
        this.maxAttachmentBytes = 10485760L;
        this.maxAttachments = 10;
    }
}
