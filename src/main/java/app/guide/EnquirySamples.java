package app.guide;

import common.ListUtils;
import kotlin.jvm.functions.Function0;

import java.util.ArrayList;
import java.util.List;

/** Sample enquiries in several languages. */
public final class EnquirySamples {

    public final Function0<Long> clock;
    public final ArrayList<ContactCard> leads;

    /**
     * Each instance gets the shared clock and its own empty list of leads; the sample list below
     * is static and shared by all instances.
     */
    public EnquirySamples() {
        clock = TimeSource.INSTANCE;
        leads = new ArrayList<>();
    }

    /**
     * One text per language. Each holds a name, a request and a phone number. The Gujarati text
     * writes its digits in Gujarati script.
     */
    public static final List<EnquirySample> SAMPLES = ListUtils.listOf(
            new EnquirySample(
                    "English enquiry",
                    "English",
                    "Hello, my name is Kiran Mehta from Lotus Fabrics Pvt Ltd. We need a 25 kW rooftop"
                            + " solar quotation for our factory in Rajkot. Please call me on +91 90000 12345"
                            + " or mail kiran@lotusfabrics.example"),
            new EnquirySample(
                    "Hinglish follow-up",
                    "Hinglish",
                    "Namaste, mera naam Nikhil Joshi hai. Mujhe solar water heater ka price chahiye. Kal"
                            + " call karna 90000 67890."),
            new EnquirySample(
                    "Gujarati enquiry",
                    "Gujarati",
                    "નમસ્તે, મારું નામ ગીતા પંડ્યા છે. મને ઘર માટે સોલાર પેનલનો ભાવ જોઈએ છે. ફોન ૯૦૦૦૦ ૫૫૫૫૫"));
}
