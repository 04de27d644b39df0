package app.activity;

import app.calls.AssistUtils;
import app.util.ChainStep;
import callbacks.BiConsumerStub;
import com.synoria.capture.assist.TextHelpers;

public final class ClassChainRegistrar9 implements BiConsumerStub {
    public static final ClassChainRegistrar9 INSTANCE = new ClassChainRegistrar9();

    @Override
    public final void accept(Object obj, Object obj2) {
        // Never completes normally; the exception is built from obj and obj2 is never read.
        throw TextHelpers.classCastFor(obj);
    }

    static {
        Class<ThrowingRegistrarKey> key1 = ThrowingRegistrarKey.class;
        Class<ThrowingRegistrarKey> key2 = ThrowingRegistrarKey.class;
        Class<ThrowingRegistrarKey> key3 = ThrowingRegistrarKey.class;
        Class<ThrowingRegistrarKey> key4 = ThrowingRegistrarKey.class;
        Class<ThrowingRegistrarKey> key5 = ThrowingRegistrarKey.class;
        Class<ThrowingRegistrarKey> key6 = ThrowingRegistrarKey.class;
        Class<ThrowingRegistrarKey> key7 = ThrowingRegistrarKey.class;
        Class<ThrowingRegistrarKey> key8 = ThrowingRegistrarKey.class;
        Class<ThrowingRegistrarKey> key9 = ThrowingRegistrarKey.class;

        // Nine nested levels built once at class load: key1's ChainStep(1) map sits in holder 2,
        // and each next key's map adds a holder numbered one higher, ending with key9 in holder
        // 10. Every key is the same class, so only the nesting depth differs; the result is
        // discarded.
        AssistUtils.discardCopy(AssistUtils.newClassMap(ThrowingRegistrarKey.class,
                AssistUtils.createHolder(AssistUtils.newClassMap(key9,
                AssistUtils.createHolder(AssistUtils.newClassMap(key8,
                AssistUtils.createHolder(AssistUtils.newClassMap(key7,
                AssistUtils.createHolder(AssistUtils.newClassMap(key6,
                AssistUtils.createHolder(AssistUtils.newClassMap(key5,
                AssistUtils.createHolder(AssistUtils.newClassMap(key4,
                AssistUtils.createHolder(AssistUtils.newClassMap(key3,
                AssistUtils.createHolder(AssistUtils.newClassMap(key2,
                AssistUtils.createHolder(AssistUtils.newClassMap(key1, new ChainStep(1)), 2)), 3)), 4)), 5)), 6)),
                7)), 8)), 9)), 10)));
    }
}
