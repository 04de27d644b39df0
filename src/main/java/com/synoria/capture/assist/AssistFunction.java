package com.synoria.capture.assist;

import app.functions.Mapper;

public final class AssistFunction implements Mapper {
    public final int mode;

    public AssistFunction(int mode) {
        this.mode = mode;
    }

    @Override
    public Object map(final Object p) {
        // The mode fixes both the function and the input type, and a mismatched p throws
        // ClassCastException. Any mode outside 0–4 and 7, negatives included, uses toLowerRoot
        // (modes 5, 6, 8 and 9 are AssistFunction2's).
        switch (mode) {
            case 0: return AssistParser.topSortKeyAlt((AssistParser.Item) p);
            case 1: return AssistParser.leftSortKey((AssistParser.Item) p);
            case 2: return AssistParser.topSortKey((AssistParser.Item) p);
            case 3: return AssistParser.leftSortKeyAlt((AssistParser.Item) p);
            case 4: return AssistParser.itemText((AssistParser.Item) p);
            case 7: return AssistParser.toLowerKey((String) p);
            default: return AssistParser.toLowerRoot((String) p);
        }
    }
}
