/*
 * Fills an encoder builder with a fixed table of value types and their encoder objects, and also
 * serves as an s0.d function that passes byte arrays through. TransportLogger takes MODE_ONE and
 * calls registerEncoders on a fresh n2.a_2. It then copies the builder's maps and looks up the
 * encoder for l7 to serialize a log request. Instances differ only in mode, which registerEncoders
 * ignores and apply reads without changing its result. A separate, lazily created mode-0 instance
 * lives in the static instance field.
 */
package app.activity;

public final class EncoderRegistry implements s0.d {
    /**
     * Created with mode 0 by the first ensureInstance call and null until then; it is a different
     * object from every MODE_ constant.
     */
    public static EncoderRegistry instance;

    /**
     * Preset instances for modes 1, 2 and 3, built once when the class loads; TransportLogger uses
     * MODE_ONE as the registry whose table it copies.
     */
    public static final EncoderRegistry MODE_ONE = new EncoderRegistry(1),
            MODE_TWO = new EncoderRegistry(2), MODE_THREE = new EncoderRegistry(3);
    /**
     * Read only by apply; any int is accepted.
     */
    public final int mode;

    public EncoderRegistry(int mode) {
        this.mode = mode;
    }

    /**
     * Synchronized so that concurrent first calls create a single mode-0 instance; later calls
     * find it non-null and return without replacing it.
     */
    public static synchronized void ensureInstance() {
        if (instance == null) {
            instance = new EncoderRegistry(0);
        }
    }

    /**
     * Passes each value class and its encoder to builder.a in a fixed order and keeps no state of
     * its own, so it can fill any number of builders. Reading an encoder's INSTANCE field
     * initializes that class. For the ThrowingEncoder and NestedThrowingEncoder classes, the first
     * call therefore also runs their static AssistUtils.register blocks, once per class per class
     * loader.
     */
    public void registerEncoders(n2.a_2 builder) {
        // TransportLogger later fetches the encoder for l7.class from the builder's copied map and
        // throws MissingEncoderException when that lookup returns null.
        builder.a(l7.class, g3_2.a);
        builder.a(m9.class, m5.a);
        builder.a(FormState.class, h3_2.a);
        builder.a(p7.class, j3_2.a);
        builder.a(n7.class, i3_2.a);
        builder.a(o7.class, k3_2.a);
        builder.a(TransportLog.class, i2_2.a);
        builder.a(o6.class, h2_2.a);
        builder.a(d7.class, ClassChainRegistrar9.INSTANCE);
        builder.a(h9.class, e5_2.a);
        builder.a(CoroutineRunnerKt.class, g2_2.a);
        builder.a(m6.class, f2_2.a);
        builder.a(y7.class, ThrowingHandlerY.INSTANCE);
        builder.a(ga.class, ThrowingHandlerL.INSTANCE);
        builder.a(a7.class, ClassChainRegistrar3B.INSTANCE);
        builder.a(ActivityMoveDialog.class, ThrowingHandlerF.INSTANCE);
        builder.a(z7.class, ClassChainRegistrar1.INSTANCE);
        builder.a(e9.class, b5_2.a);
        builder.a(f9.class, c5_2.a);
        builder.a(d9.class, a5_2.a);
        // NestedThrowingEncoderP's a method always throws a class-cast error built from its input,
        // so encoding a t7 value through this entry fails instead of writing output.
        builder.a(t7.class, NestedThrowingEncoderP.INSTANCE);
        builder.a(fa.class, ThrowingEncoderH.INSTANCE);
        builder.a(u7.class, ThrowingHandlerA.INSTANCE);
        builder.a(h8.class, e4_2.a);
        builder.a(k8.class, h4_2.a);
        builder.a(j8.class, g4_2.a);
        builder.a(i8.class, f4_2.a);
        builder.a(AbstractPlaceholderT8.class, NestedThrowingEncoderQ.INSTANCE);
        builder.a(u8.class, ThrowingHandlerB.INSTANCE);
        builder.a(ActivityPlaceholderW8.class, ThrowingHandlerN.INSTANCE);
        builder.a(v8.class, ThrowingHandlerH.INSTANCE);
        builder.a(s7.class, NestedThrowingEncoderJ.INSTANCE);
        builder.a(x8.class, ThrowingHandlerT.INSTANCE);
        builder.a(y8.class, ClassChainRegistrar4.INSTANCE);
        builder.a(z8.class, ClassChainRegistrar2C.INSTANCE);
        builder.a(a9.class, ClassChainRegistrar2G.INSTANCE);
        builder.a(c9.class, ClassChainRegistrar4B.INSTANCE);
        builder.a(b9.class, ClassChainRegistrar1D.INSTANCE);
        builder.a(s8.class, m4_2.a);
        builder.a(i7.class, e3_2.a);
        builder.a(q8.class, ThrowingEncoderE.INSTANCE);
        builder.a(p8.class, n4_2.a);
        builder.a(r8.class, ThrowingEncoderK.INSTANCE);
        builder.a(g9.class, d5_2.a);
        builder.a(AbstractPlaceholderS9.class, ThrowingHandlerI.INSTANCE);
        builder.a(b6.class, ThrowingHandlerQ.INSTANCE);
        builder.a(DateTimes.class, ThrowingHandlerE.INSTANCE);
        builder.a(MenuAccess.class, NestedThrowingEncoderT.INSTANCE);
        builder.a(DashboardJson.class, ThrowingHandlerK.INSTANCE);
        builder.a(OverlayLayoutParams.class, ClassChainRegistrar2B.INSTANCE);
        builder.a(AttachPickIntents.class, ThrowingHandlerW.INSTANCE);
        builder.a(LocalizedText.class, ClassChainRegistrar2E.INSTANCE);
        builder.a(WorkspaceExporter.class, ClassChainRegistrar2I.INSTANCE);
        builder.a(g6.class, ClassChainRegistrar2L.INSTANCE);
        builder.a(h6.class, a2_2.a);
        builder.a(i6.class, b2_2.a);
        builder.a(h0_2.class, l1_2.a);
        builder.a(CalendarEventKt.class, n1_2.a);
        builder.a(TextJsonKt.class, m1_2.a);
        builder.a(g7.class, c3_2.a);
        builder.a(SliderLayoutKt.class, j2_2.a);
        builder.a(IconBitmapKt.class, l0_2.a);
        builder.a(DefaultShortcuts.class, m0_2.a);
        builder.a(CalendarAccessKt.class, NestedThrowingEncoderI.INSTANCE);
        builder.a(k_2.class, n0_2.a);
        // MathUtils maps to NestedThrowingEncoderA, which follows the same throwing pattern as the
        // t7 entry above.
        builder.a(MathUtils.class, NestedThrowingEncoderA.INSTANCE);
        builder.a(JsonStringListKt.class, ThrowingHandlerJ.INSTANCE);
        builder.a(ServerDataParserKt.class, ThrowingHandlerP.INSTANCE);
        builder.a(ServerProbeKt.class, NestedThrowingEncoderG.INSTANCE);
        builder.a(l_2.class, NestedThrowingEncoderM.INSTANCE);
        builder.a(ParamPutter.class, ClassChainRegistrar2K.INSTANCE);
        builder.a(RecordLoader.class, a1_2.a);
        builder.a(MatchFinder.class, d1.a);
        builder.a(CharFilter.class, e1_2.a);
        builder.a(GoogleCalendarStatus.class, j1_2.a);
        builder.a(FollowUpActions.class, k1_2.a);
        builder.a(c0_2.class, f1_2.a);
        builder.a(b0_2.class, g1_2.a);
        builder.a(ActivityContext.class, h1_2.a);
        builder.a(IconEmoji.class, i1_2.a);
        builder.a(aa.class, h5_2.a);
        builder.a(AbstractPlaceholderT9.class, k2_2.a);
        builder.a(ActivityPlaceholderX9.class, ThrowingEncoderD.INSTANCE);
        builder.a(ActivityPlaceholderW9.class, n3_2.a);
        builder.a(AbstractPlaceholderU9.class, ThrowingHandlerR.INSTANCE);
        builder.a(z9.class, g5_2.a);
        builder.a(y9.class, f5_2.a);
        builder.a(ba.class, i5_2.a);
        builder.a(ActivityPlaceholderV9.class, a3_2.a);
        builder.a(ea.class, ThrowingHandlerU.INSTANCE);
        builder.a(da.class, ClassChainRegistrar2.INSTANCE);
        builder.a(ca.class, ThrowingHandlerO.INSTANCE);
        builder.a(i9.class, j5_2.a);
        builder.a(f7.class, b3_2.a);
        builder.a(j7.class, f3_2.a);
        builder.a(ActivityHolder.class, NestedThrowingEncoderN.INSTANCE);
        builder.a(b7.class, ClassChainRegistrar2F.INSTANCE);
        builder.a(h7.class, d3_2.a);
        builder.a(ActivityScheduler.class, NestedThrowingEncoderO.INSTANCE);
        builder.a(SideRailMessages.class, m2_2.a);
        builder.a(CalendarFormatKt.class, n2_2.a);
        builder.a(JsonOptions.class, l2.a);
        builder.a(u6.class, ThrowingEncoderC.INSTANCE);
        builder.a(r7.class, m3_2.a);
        builder.a(q7.class, l3_2.a);
        builder.a(ShortcutPublisher.class, k0_2.a);
        // AbstractRecordB, and AbstractRecordA further down, are empty abstract types mapped to
        // encoders whose a method only throws.
        builder.a(AbstractRecordB.class, ThrowingEncoderL.INSTANCE);
        builder.a(AbstractPlaceholderR9.class, ThrowingHandlerC.INSTANCE);
        builder.a(q9.class, NestedThrowingEncoderR.INSTANCE);
        builder.a(RecordFilter.class, NestedThrowingEncoderB.INSTANCE);
        builder.a(ProfileParserKt.class, e2.a);
        builder.a(k6.class, d2_2.a);
        builder.a(SetupParserKt.class, c2_2.a);
        builder.a(v7.class, s3_2.a);
        builder.a(x7.class, u3_2.a);
        builder.a(w7.class, t3_2.a);
        builder.a(JsonFieldsKt.class, NestedThrowingEncoderS.INSTANCE);
        builder.a(ServerProfiles.class, ThrowingHandlerD.INSTANCE);
        builder.a(a8.class, ClassChainRegistrar1B.INSTANCE);
        builder.a(d8.class, a4_2.a);
        builder.a(b8.class, ClassChainRegistrar2J.INSTANCE);
        builder.a(c8.class, ClassChainRegistrar4C.INSTANCE);
        builder.a(StringInterleaver.class, ThrowingHandlerV.INSTANCE);
        builder.a(r_2.class, ClassChainRegistrar3.INSTANCE);
        builder.a(k9.class, l5_2.a);
        builder.a(j9.class, k5_2.a);
        builder.a(n9.class, n5_2.a);
        builder.a(AbstractRecordA.class, ThrowingEncoderF.INSTANCE);
        builder.a(l8.class, i4_2.a);
        builder.a(o8.class, l4_2.a);
        builder.a(m8.class, j4_2.a);
        builder.a(n8.class, k4_2.a);
        builder.a(RecordEditor.class, b1_2.a);
        builder.a(RecordValues.class, c1_2.a);
        builder.a(c7.class, ClassChainRegistrar1C.INSTANCE);
        builder.a(y6.class, ThrowingHandlerX.INSTANCE);
        builder.a(e8.class, b4_2.a);
        builder.a(g8.class, d4_2.a);
        builder.a(f8.class, c4_2.a);
        builder.a(JsonStringFieldKt.class, ClassChainRegistrar2D.INSTANCE);
        builder.a(TimeFormatKt.class, ClassChainRegistrar2H.INSTANCE);
    }

    /**
     * Returns the argument cast to byte[] whatever the mode, because both switch branches do the
     * same cast; a non-byte[] argument throws ClassCastException, and null comes back as null.
     */
    @Override
    public Object apply(Object o) {
        return switch (mode) {
            case 2 -> (byte[]) o;
            default -> (byte[]) o;
        };
    }
}
