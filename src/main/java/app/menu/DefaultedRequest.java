/*
 * Builds a request description with about a dozen parameters. Bit flags in the last argument
 * replace individual arguments with fixed defaults.
 */
package app.menu;

import java.util.Collections;

import java.util.List;

public final class DefaultedRequest {
    public final String id;
    public final String refName;
    public final String extras;
    public final String numberField;
    public final String detailField;
    public final List<String> tags;
    public final List<String> filters;
    public final List<String> sorts;
    public final List<String> columns;
    public final List<String> groups;
    public final List<String> rows;
    public final List<String> exactFields;
    public final List<String> partial;
    public final List<kotlin.Triple<String, String, Object>> limits;
    public final boolean idSearch;

    // Bits of i select the default for the matching parameter.
    public DefaultedRequest(String str, List<String> list, List<String> list2, List<String> list3, List<String> list4, List<String> list5, List<String> list6, List<String> list7, boolean z, String str4, List<String> list8, String str2, String str3, String str5, List<kotlin.Triple<String, String, Object>> list9, int i) {
        this.id = str;
        this.tags = list;
        this.filters = (i & 4) != 0 ? null : list2;
        this.sorts = (i & 8) != 0 ? Collections.emptyList() : list3;
        this.columns = (i & 16) != 0 ? Collections.emptyList() : list4;
        this.groups = (i & 32) != 0 ? Collections.emptyList() : list5;
        this.rows = (i & 64) != 0 ? Collections.emptyList() : list6;
        this.exactFields = (i & 128) != 0 ? Collections.emptyList() : list7;
        this.idSearch = (i & 256) == 0 && z;
        this.numberField = (i & 512) != 0 ? null : str4;
        this.partial = (i & 1024) != 0 ? Collections.emptyList() : list8;
        this.refName = (i & 2048) != 0 ? null : str2;
        this.extras = (i & 4096) != 0 ? null : str3;
        this.detailField = (i & 8192) != 0 ? null : str5;
        this.limits = (i & 16384) != 0 ? Collections.emptyList() : list9;
    }
}
