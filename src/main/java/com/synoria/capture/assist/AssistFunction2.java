package com.synoria.capture.assist;

import app.text2.TextMatch;

import app.functions.Mapper;

/**
 * AssistFunction's modes 5, 6, 8 and 9 (no caller builds AssistFunction; AssistParser.matchText,
 * trimTrailingPunctuation, normalizePathKey, AssistCapture.describeResult and app.text2.TextMatch
 * exist nowhere), moved here unchanged.
 */
public final class AssistFunction2 implements Mapper {
    public final int mode;

    public AssistFunction2(int mode) {
        this.mode = mode;
    }

    @Override
    public Object map(final Object p) {
        switch (mode) {
            case 5: return AssistCapture.describeResult((com.synoria.capture.assist.AssistResult) p);
            case 6: return AssistParser.matchText((TextMatch) p);
            case 8: return AssistParser.trimTrailingPunctuation((TextMatch) p);
            default: return AssistParser.normalizePathKey((String) p);
        }
    }
}
