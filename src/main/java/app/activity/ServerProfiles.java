/*
 * Derives a VersionProfile of API and field-name choices from a server's major and minor version
 * by comparing it against fixed thresholds. createProfileFromInfo builds the id string from the
 * version info and delegates to createProfile.
 */
package app.activity;

import app.domain.ArchDialect;
import app.domain.ExternalApi;
import app.domain.OdooVersion;
import app.domain.OnchangeSpec;
import app.domain.ReadGroupApi;
import app.domain.RecordUrl;
import app.domain.VersionProfile;
import app.domain.ViewApi;
import com.synoria.capture.assist.TextHelpers;

import java.util.Map;
import java.util.Set;

public abstract class ServerProfiles {
    public static VersionProfile createProfile(String id, OdooVersion version,
                                               int major, int minor) {
        // Packs the version into one comparable number: 17.2 becomes 1702. Minor must therefore
        // stay below 100, or it spills into the major (16.100 would equal 17.0).
        int ver = major * 100 + minor;
        ViewApi viewApi = ver >= 1600 ? ViewApi.GET_VIEWS : ViewApi.FIELDS_VIEW_GET;
        ArchDialect arch = ver >= 1700 ? ArchDialect.DIRECT : ArchDialect.ATTRS;
        OnchangeSpec onchange = ver >= 1700 ? OnchangeSpec.SPEC : OnchangeSpec.LEGACY;
        // Applies only from 17.2 up: 17.0 and 17.1 give 1700 and 1701 and keep HASH.
        RecordUrl recordUrl = ver >= 1702 ? RecordUrl.ODOO_PATH : RecordUrl.HASH;
        boolean times = ver < 1700;
        Map<String, Set<String>> absent = ver >= 1900
                ? kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{
                new kotlin.Pair("res.partner", kotlin.collections.SetsKt.setOf("mobile")),
                new kotlin.Pair("crm.lead", kotlin.collections.SetsKt.setOf("mobile"))})
                : kotlin.collections.MapsKt.emptyMap();
        // Uses major alone, so every 14.x gets user_id and 15.0 already gets user_ids.
        String taskAssignee = major <= 14 ? "user_id" : "user_ids";
        boolean hasWebsite = ver >= 1800;
        String groupsField = ver >= 1900 ? "group_ids" : "groups_id";
        // Three bands: below 1900 gives JSONRPC, 1900 to 1999 gives both, and 2000 up gives JSON2
        // only.
        ExternalApi externalApi = ver >= 2000
                ? ExternalApi.JSON2
                : ver >= 1900 ? ExternalApi.JSON2_AND_JSONRPC : ExternalApi.JSONRPC;
        ReadGroupApi readGroupApi = ver >= 2000
                ? ReadGroupApi.FORMATTED_READ_GROUP
                : ReadGroupApi.READ_GROUP;
        boolean writeTracking = ver < 1700;
        boolean readOldFields = (ver < 1700);

        return new VersionProfile(id, version, viewApi, arch, onchange, recordUrl, times, absent,
                taskAssignee, hasWebsite, groupsField,
                externalApi, kotlin.collections.CollectionsKt.emptyList(), readGroupApi, writeTracking, readOldFields);
    }

    public static VersionProfile createProfileFromInfo(OdooVersion info) {
        int minor = info.getMinor();
        String base = TextHelpers.joinNumbers(info.getMajor(), minor, "v", ".");
        // Saas versions get a saas- prefix in front of the joined number string.
        String id = info.getSaas() ? TextHelpers.concat("saas-", base) : base;
        return createProfile(id, info, info.getMajor(), minor);
    }
}
