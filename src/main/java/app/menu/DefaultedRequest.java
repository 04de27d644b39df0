/*
 * Builds a request description with about a dozen parameters. Bit flags in the last argument
 * replace individual arguments with fixed defaults.
 */
package app.menu;

import kotlin.collections.EmptyList;

import java.util.List;

public final class DefaultedRequest {
    public final String id;
    public final String title;
    public final String subtitle;
    public final String refName;
    public final String partnerField;
    public final List tags;
    public final List filters;
    public final List sorts;
    public final List columns;
    public final List groups;
    public final List rows;
    public final List totals;
    public final List extras;
    public final List limits;
    public final boolean partial;

    // Bits of i select the default for the matching parameter.
    public DefaultedRequest(String str, List list, List list2, List list3, List list4, List list5, List list6, List list7, List list8, String str2, String str3, List list9, int i) {
        this.id = str;
        this.tags = list;
        this.filters = (i & 4) != 0 ? null : list2;
        this.sorts = (i & 8) != 0 ? EmptyList.EMPTY : list3;
        this.columns = (i & 16) != 0 ? EmptyList.EMPTY : list4;
        this.groups = (i & 32) != 0 ? EmptyList.EMPTY : list5;
        this.rows = (i & 64) != 0 ? EmptyList.EMPTY : list6;
        this.totals = (i & 128) != 0 ? EmptyList.EMPTY : list7;
        this.partial = (i & 256) == 0;
        this.refName = (i & 512) != 0 ? null : "ticket_ref";
        this.extras = (i & 1024) != 0 ? EmptyList.EMPTY : list8;
        this.title = (i & 2048) != 0 ? null : str2;
        this.subtitle = (i & 4096) != 0 ? null : str3;
        this.partnerField = (i & 8192) == 0 ? "partner_id" : null;
        this.limits = (i & 16384) == 0 ? list9 : EmptyList.EMPTY;
    }
}
