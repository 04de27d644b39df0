/*
 * Value object with a message, a next string and a retriable flag. Equality, hashing and toString
 * all cover the three fields.
 */
package app.capture.model;

import app.calls.AssistUtils;

import com.synoria.capture.assist.TextHelpers;

public final class RetriableInfo {
    public final String message;
    public final String next;
    public final boolean retriable;

    public RetriableInfo(String str, String str2, boolean z) {
        this.message = str;
        this.next = str2;
        this.retriable = z;
    }

    /**
     * message and next must be non-null, because both are dereferenced here and in hashCode.
     */
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof RetriableInfo) {
                RetriableInfo retriableInfo = (RetriableInfo) obj;
                if (this.message.equals(retriableInfo.message) && this.next.equals(retriableInfo.next) && this.retriable == retriableInfo.retriable) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        return (this.retriable ? 1231 : 1237) + TextHelpers.hashCombineString(this.message.hashCode() * 31, 31, this.next);
    }

    public final String toString() {
        return AssistUtils.finishWithBoolean(AssistUtils.newBuilder("Info(message=", this.message, ", next=", this.next, ", retriable="), this.retriable, ")");
    }
}
