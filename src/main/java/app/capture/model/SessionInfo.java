/*
 * Value object describing a session: user id, database, login, name, locale, timezone, server
 * version, public and internal flags, and the companies with the current one. equals, hashCode and
 * toString cover all thirteen fields in declaration order. Two instances are therefore equal only
 * when every field matches.
 */
package app.capture.model;

import app.calls.AssistUtils;

import com.synoria.capture.assist.TextHelpers;

import java.util.LinkedHashMap;
import java.util.List;

public final class SessionInfo {
    public final int uid;
    public final String db;
    public final String login;
    public final String name;
    public final String lang;
    public final String tz;
    /**
     * The major version as an int, kept beside the full serverVersion string.
     */
    public final int serverMajor;
    public final String serverVersion;
    public final boolean isPublic;
    public final boolean isInternal;
    /**
     * Company ids for the session. companyNames maps ids to names, and currentCompanyId names the
     * current company.
     */
    public final List<Integer> companyIds;
    public final int currentCompanyId;
    /**
     * A LinkedHashMap, so toString prints entries in insertion order. Map equality and hashing
     * ignore that order.
     */
    public final LinkedHashMap<Integer, String> companyNames;

    /**
     * Stores the arguments as given, with no copying or validation.
     */
    public SessionInfo(int uid, String db, String login, String name, String lang, String tz, int serverMajor,
            String serverVersion, boolean isPublic, boolean isInternal, List<Integer> companyIds, int currentCompanyId,
            LinkedHashMap<Integer, String> companyNames) {
        this.uid = uid;
        this.db = db;
        this.login = login;
        this.name = name;
        this.lang = lang;
        this.tz = tz;
        this.serverMajor = serverMajor;
        this.serverVersion = serverVersion;
        this.isPublic = isPublic;
        this.isInternal = isInternal;
        this.companyIds = companyIds;
        this.currentCompanyId = currentCompanyId;
        this.companyNames = companyNames;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof SessionInfo) {
                SessionInfo sessionInfo = (SessionInfo) obj;
                // String and collection fields are compared with equals, so db, login, name, lang,
                // tz, serverVersion, companyIds and companyNames must be non-null.
                if (this.uid == sessionInfo.uid && this.db.equals(sessionInfo.db)
                        && this.login.equals(sessionInfo.login) && this.name.equals(sessionInfo.name)
                        && this.lang.equals(sessionInfo.lang) && this.tz.equals(sessionInfo.tz)
                        && this.serverMajor == sessionInfo.serverMajor
                        && this.serverVersion.equals(sessionInfo.serverVersion)
                        && this.isPublic == sessionInfo.isPublic && this.isInternal == sessionInfo.isInternal
                        && this.companyIds.equals(sessionInfo.companyIds)
                        && this.currentCompanyId == sessionInfo.currentCompanyId
                        && this.companyNames.equals(sessionInfo.companyNames)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // A chain with multiplier 31 that starts from uid and folds in db, login, name, lang and
        // tz in that order.
        int hash = TextHelpers.hashCombineString(TextHelpers.hashCombineString(TextHelpers.hashCombineString(
                TextHelpers.hashCombineString(TextHelpers.hashCombineString(Integer.hashCode(this.uid) * 31, 31,
                        this.db), 31, this.login), 31, this.name), 31, this.lang), 31, this.tz);
        // Continues the chain with serverMajor, serverVersion, isPublic and isInternal.
        hash = TextHelpers.hashCombineBoolean(TextHelpers.hashCombineBoolean(TextHelpers.hashCombineString(
                TextHelpers.hashCombineInt(this.serverMajor, hash, 31), 31, this.serverVersion), 31, this.isPublic), 31,
                this.isInternal);
        hash = TextHelpers.hashCombineObject(this.companyIds, hash, 31);
        hash = TextHelpers.hashCombineInt(this.currentCompanyId, hash, 31);
        // companyNames is added last. Its hash does not depend on order, which matches equals.
        return this.companyNames.hashCode() + hash;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("SessionInfo(uid=");
        sb.append(this.uid);
        sb.append(", db=");
        sb.append(this.db);
        sb.append(", login=");
        // The helpers append a value and the next label in one call, giving output like
        // SessionInfo(uid=7, db=main, login=..., ...).
        AssistUtils.appendFourInto(sb, this.login, ", name=", this.name, ", lang=");
        AssistUtils.appendFourInto(sb, this.lang, ", tz=", this.tz, ", serverMajor=");
        sb.append(this.serverMajor);
        sb.append(", serverVersion=");
        sb.append(this.serverVersion);
        sb.append(", isPublic=");
        TextHelpers.appendAllParts(sb, this.isPublic, ", isInternal=", this.isInternal, ", companyIds=");
        sb.append(this.companyIds);
        sb.append(", currentCompanyId=");
        sb.append(this.currentCompanyId);
        sb.append(", companyNames=");
        sb.append(this.companyNames);
        sb.append(")");
        return sb.toString();
    }
}
