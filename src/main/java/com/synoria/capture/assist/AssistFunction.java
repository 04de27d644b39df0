package com.synoria.capture.assist;

import kotlin.text.MatchResult;

import app.functions.Mapper;

public final class AssistFunction implements Mapper {
    public final int mode;

    public AssistFunction(int mode) {
        this.mode = mode;
    }

    @Override
    public Object map(final Object p) {
        // The mode fixes both the function and the input type, and a mismatched p throws
        // ClassCastException. Any mode outside 0–9, negatives included, uses toLowerRoot.
        switch (mode) {
            case 0: return AssistParser.topSortKeyAlt((AssistParser.Item) p);
            case 1: return AssistParser.leftSortKey((AssistParser.Item) p);
            case 2: return AssistParser.topSortKey((AssistParser.Item) p);
            case 3: return AssistParser.leftSortKeyAlt((AssistParser.Item) p);
            case 4: return AssistParser.itemText((AssistParser.Item) p);
            case 5: return AssistCapture.describeResult((com.synoria.capture.assist.AssistResult) p);
            case 6: return AssistParser.matchText((MatchResult) p);
            case 7: return AssistParser.toLowerKey((String) p);
            case 8: return AssistParser.trimTrailingPunctuation((MatchResult) p);
            case 9: return AssistParser.normalizePathKey((String) p);
            default: return AssistParser.toLowerRoot((String) p);
        }
    }
}
