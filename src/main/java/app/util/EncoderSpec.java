package app.util;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoderContext;

/**
 * The encoders of LogTransport's event (configure) and the payload transformer of one mode
 * (apply passes the encoded bytes on as they are). DEFAULT configures the writer; initialize()
 * makes the mode-0 instance once.
 */
public final class EncoderSpec implements s0.d {
    public static EncoderSpec instance;
    public static final EncoderSpec DEFAULT = new EncoderSpec(1);
    private static final FieldDescriptor EVENT = FieldDescriptor.of("event");
    private static final FieldDescriptor DB = FieldDescriptor.of("db");
    private static final FieldDescriptor EXECUTOR = FieldDescriptor.of("executor");
    private static final FieldDescriptor JOB_QUEUE = FieldDescriptor.of("jobQueue");
    private static final FieldDescriptor REPOSITORY = FieldDescriptor.of("repository");
    private static final FieldDescriptor CONFIG = FieldDescriptor.of("config");
    private static final FieldDescriptor METRICS = FieldDescriptor.of("metrics");
    private static final FieldDescriptor HOLDER = FieldDescriptor.of("holder");
    private static final FieldDescriptor CLOCK = FieldDescriptor.of("clock");
    private static final FieldDescriptor RUNNING = FieldDescriptor.of("running");
    private static final FieldDescriptor TICKING = FieldDescriptor.of("ticking");
    public final int mode;

    public EncoderSpec(int mode) {
        this.mode = mode;
    }

    /** The mode-0 (UTF-8 text) instance; LogTransport wraps the encoding error it may give. */
    public static synchronized void initialize() throws java.io.UnsupportedEncodingException {
        if (instance == null) {
            instance = new EncoderSpec(0);
        }
    }

    /** Registers the encoder of each class of the logged event on the writer's builder. */
    public void configure(ChatSender dispatch) {
        dispatch.a(OptionsBlock.class, (value, context) -> ((ObjectEncoderContext) context).add(EVENT, ((OptionsBlock) value).event));
        dispatch.a(FormController.class, (value, context) -> {
            FormController event = (FormController) value;
            ((ObjectEncoderContext) context).add(DB, event.db).add(EXECUTOR, event.executor)
                    .add(JOB_QUEUE, event.jobQueue).add(REPOSITORY, event.repository)
                    .add(CONFIG, event.config).add(METRICS, event.metrics).add(HOLDER, event.holder);
        });
        dispatch.a(ClockHolder.class, (value, context) -> ((ObjectEncoderContext) context).add(CLOCK, ((ClockHolder) value).clock));
        dispatch.a(Clock.class, (value, context) -> ((ObjectEncoderContext) context)
                .add(RUNNING, ((Clock) value).running).add(TICKING, ((Clock) value).ticking));
        // The event's parts with no fields of their own write nothing.
        m2.BiConsumerStub noFields = (value, context) -> { };
        dispatch.a(DatabaseProvider.class, noFields);
        dispatch.a(TaskExecutor.class, noFields);
        dispatch.a(TaskDelete.class, noFields);
        dispatch.a(DataRepository.class, noFields);
        dispatch.a(ActivityPresenter.class, noFields);
    }

    @Override
    public Object apply(Object payload) {
        return (byte[]) payload;
    }
}
