package app.capture.model;

public abstract class FeatureTypeSwitchMap {
    public static final int[] FeatureTypeSwitchMap$0;

    static {
        // Indexed by FeatureType ordinal. Only slot 3 is set to 1, and every other slot stays 0.
        int[] iArr = new int[FeatureType.values().length];
        try {
            FeatureType activity = FeatureType.ACTIVITY;
            iArr[3] = 1;
        } catch (NoSuchFieldError unused) {
        }
        FeatureTypeSwitchMap$0 = iArr;
    }
}
