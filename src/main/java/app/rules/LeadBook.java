/*
 * Builds an in-memory lead list seeded with four sample leads whose due dates are set relative to
 * the given day, with no lead selected and nextId starting at 100. It also exposes a static list
 * of three sample chats. The constructor fills the list directly, so every new LeadBook starts
 * from the same seed data.
 */
package app.rules;

import app.calls.ValueSupplier;
import common.ListUtils;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

// Lead list seeded with sample leads, plus built-in sample chats.
public final class LeadBook {
  public final LocalDate today;
  public final Function0 clock;

  public final ArrayList leads;
  /**
   * Starts at 100, so ids taken from it stay clear of the sample ids 1 to 4.
   */
  public int nextId;
  public Pair selected;

  public LeadBook(LocalDate today) {
    Function0 clock = new ValueSupplier(27);

    this.today = today;
    this.clock = clock;
    this.leads = new ArrayList();
    this.nextId = 100;
    this.leads.clear();
    this.nextId = 100;
    this.selected = null;
    // Due dates follow today: the first lead is two days overdue, the next two are due today, and
    // the last has a null due date and an empty next step.
    leads.add(new DemoLead(1, "Sample - Kiran Desai", "Kiran Desai", "98000 00001", "kiran@demo.example", "Qualified", "Call to confirm the quotation", today.minusDays(2L), false));
    leads.add(new DemoLead(2, "Sample - Mehul Traders", "Mehul Traders", "98000 00002", "", "New", "Send brochure", today, false));
    leads.add(new DemoLead(3, "Sample - Anita Joshi", "Anita Joshi", "98000 00003", "anita@demo.example", "New", "Site visit", today, false));
    leads.add(new DemoLead(4, "Sample - Dev Industries", "Dev Industries", "98000 00004", "", "Proposition", "", null, false));
  }

  /**
   * Built once in the static block below and shared by all instances.
   */
  public static final List samples;

  // Sample chats, one per language: code, title, language name and the messages as (Boolean, text) pairs.
  static {
    samples = ListUtils.listOf(new DemoChat("gu", "Rajesh Patel (Gujarati)",
        "Gujarati",
        ListUtils.listOf(new Pair(false, "નમસ્તે સાહેબ"),
            new Pair(false, "મારે ઘર માટે 5 kW સોલાર લગાવવો છે. ભાવ જણાવશો?"),
            new Pair(true, "જરૂર, હું તમને વિગત મોકલું છું"),
            new Pair(false, "આવતીકાલે સાંજે 5 વાગ્યે ફોન કરજો"),
            new Pair(false, "Name: Rajesh Patel"),
            new Pair(false, "Company: Patel Solar Traders"),
            new Pair(false, "98250 41234"))),
        new DemoChat("hi", "Amit Shah (Hinglish)",
            "Hinglish",
            ListUtils.listOf(new Pair(false, "Hello sir, mujhe 3 BHK flat ke liye solar chahiye"),
                new Pair(false, "Price bhej do please"),
                new Pair(true, "Ji, brochure bhejta hu"),
                new Pair(false, "Kal 11 baje call karna"),
                new Pair(false, "Amit Shah +91 98765 43210"),
                new Pair(false, "amit@shahtraders.example"))),
        new DemoChat("en", "Priya Mehta (English)",
            "English",
            ListUtils.listOf(new Pair(false, "Hi, I run Sunrise Traders in Surat."),
                new Pair(false, "We need a quotation for a 10 kW rooftop system."),
                new Pair(false, "Can we meet next Monday at 11am?"),
                new Pair(true, "Sure, I will confirm"),
                new Pair(false, "Priya Mehta 99090 11223"),
                new Pair(false, "priya@sunrise.example"))));
  }
}
