/*
 * Calls copyReply on the stored ReplyScreen with the stored callback string and ReplyTemplate, and
 * the int given at construction picks the last argument. Owner 0 passes false and any other value
 * passes true, and a() always returns kotlin.Unit.
 */
package app.action;

import app.rules.ReplyTemplate;

public final class ApplyAction implements o5.a_2 {
    public final int owner;
    public final ReplyScreen item;
    public final String callback;
    public final ReplyTemplate key;

    public ApplyAction(ReplyScreen replyScreen, String str, ReplyTemplate replyTemplate, int i) {
        this.owner = i;
        this.item = replyScreen;
        this.callback = str;
        this.key = replyTemplate;
    }

    @Override
    public final Object a() {
        switch (this.owner) {
            case 0:
                this.item.copyReply(this.callback, this.key, false);
                break;
            default:
                this.item.copyReply(this.callback, this.key, true);
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
