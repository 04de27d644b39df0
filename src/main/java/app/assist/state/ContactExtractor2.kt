/*
 * Turns a list of raw page lines into one ContactDetails record. The first pass rewrites each
 * recognised line as "CanonicalLabel: value". A line is recognised by a known keyword before a
 * colon, a bare keyword line followed by a value line, or a leading code point found in
 * emojiTypes. A second pass re-parses the rewritten lines into a per-type map. The joined
 * rewritten text then feeds phone, email, link, social-handle, GSTIN and address detection. Links
 * all pass through one local filter that separates social profiles from plain websites and drops
 * duplicates. The canonical labels in labelTypes must map back through findContactType, because
 * the second pass looks the labels up again.
 */
package app.assist.state

import app.address.AddressParser
import app.address.ContactExtractor
import app.address.LeadExtractor
import app.address.LineJoiner
import app.address.PhoneExtractor
import app.dispatch.ContactDetails
import app.rules.Gstin
import app.rules.TaxIdScanner
import java.util.regex.Pattern

/**
 * Detects contact details in page text and infers their type from labels
 * ("Phone:", "Email:" ...) and leading emoji.
 */
object ContactExtractor2 {

  /**
   * Keys are lowercase labels in English, Gujarati and Hindi. Lookup matches the whole normalised
   * label exactly, so "phone number" needs its own entry and a label like "our phone" matches
   * nothing. A word added twice keeps the type of the later add call.
   */
  private val keywordTypes: Map<String, ContactType> =
      buildMap {
        fun add(type: ContactType, vararg words: String) {
          for (w in words) put(w, type)
        }
        add(
            ContactType.PHONE,
            "phone",
            "phone number",
            "phone no",
            "mobile",
            "mobile number",
            "mobile no",
            "mob",
            "mob no",
            "cell",
            "cell no",
            "contact",
            "contact no",
            "contact number",
            "call",
            "call us",
            "tel",
            "telephone",
            "whatsapp",
            "whatsapp number",
            "whatsapp no",
            "ph",
            "ph no",
            "helpline",
            "customer care",
            "sales",
            "enquiry",
            "inquiry",
            // Gujarati
            "ફોન",
            "ફોન નંબર",
            "મોબાઈલ",
            "મોબાઇલ",
            "મોબાઈલ નંબર",
            "સંપર્ક",
            // Hindi
            "फोन",
            "फोन नंबर",
            "मोबाइल",
            "मोबाइल नंबर",
            "संपर्क",
        )
        add(
            ContactType.EMAIL,
            "email",
            "e-mail",
            "email address",
            "email id",
            "e-mail id",
            "mail",
            "mail id",
            "write to us",
            // Gujarati
            "ઈમેલ",
            "ઇમેઇલ",
            // Hindi
            "ईमेल",
        )
        add(
            ContactType.WEBSITE,
            "website",
            "web",
            "web site",
            "site",
            "url",
            "homepage",
            "web address",
            "link",
            // Gujarati
            "વેબસાઇટ",
            "વેબસાઈટ",
            // Hindi
            "वेबसाइट",
        )
        add(
            ContactType.ADDRESS,
            "address",
            "location",
            "office",
            "office address",
            "registered office",
            "head office",
            "corporate office",
            "factory",
            "plant",
            "works",
            "visit us",
            "find us",
            "headquarters",
            "store",
            "shop",
            "showroom",
            "branch",
            // Gujarati
            "સરનામું",
            "સરનામુ",
            // Hindi
            "पता",
        )
        add(
            ContactType.COMPANY,
            "company",
            "company name",
            "firm",
            "firm name",
            "organisation",
            "organization",
            "business",
            "business name",
            "employer",
            "works at",
            "currently at",
            // Gujarati
            "કંપની",
            // Hindi
            "कंपनी",
        )
        add(
            ContactType.CATEGORY,
            "category",
            "business category",
            "business type",
            "type of business",
            "industry",
            "sector",
            "nature of business",
        )
        add(ContactType.JOB, "designation", "title", "job title", "position", "role", "post", "occupation")
        add(
            ContactType.GSTIN,
            "gst",
            "gstin",
            "gst no",
            "gst number",
            "gst in",
            "gstin no",
            "gst reg no",
            "gstin/uin",
        )
        add(
            ContactType.HOURS,
            "hours",
            "business hours",
            "open hours",
            "opening hours",
            "timings",
            "timing",
            "working hours",
        )
        add(ContactType.ABOUT, "about", "description", "bio", "intro", "info")
      }

  /**
   * extractFields calls getValue on this map for every type returned by keywordTypes or
   * emojiTypes. Each such type needs an entry here, or getValue throws NoSuchElementException.
   */
  val labelTypes: Map<ContactType, String> =
      mapOf(
          ContactType.PHONE to "Phone",
          ContactType.EMAIL to "Email",
          ContactType.WEBSITE to "Website",
          ContactType.ADDRESS to "Address",
          ContactType.COMPANY to "Company",
          ContactType.CATEGORY to "Category",
          ContactType.JOB to "Designation",
          ContactType.GSTIN to "GST",
          ContactType.HOURS to "Hours",
          ContactType.ABOUT to "About",
      )

  /**
   * Keyed by a single Unicode code point and compared with the first code point of a line after
   * bullets are trimmed. A multi-code-point emoji is matched by its first code point, and a
   * following U+FE0F is stripped when the value is cut out.
   */
  private val emojiTypes: Map<Int, ContactType> =
      buildMap {
        listOf(0x1F4DE, 0x260E, 0x1F4F1, 0x1F4F2, 0x2706, 0x1F919, 0x1F4F3).forEach { put(it, ContactType.PHONE) }
        listOf(0x1F4E7, 0x2709, 0x1F4E9, 0x1F4E8, 0x1F4EC, 0x1F4ED, 0x1F4EE).forEach { put(it, ContactType.EMAIL) }
        listOf(0x1F310, 0x1F517, 0x1F4BB, 0x1F5A5).forEach { put(it, ContactType.WEBSITE) }
        listOf(0x1F4CD, 0x1F3E2, 0x1F3E0, 0x1F3EC, 0x1F5FA, 0x1F4CC, 0x1F3ED, 0x1F3E3).forEach { put(it, ContactType.ADDRESS) }
        listOf(0x1F551, 0x23F0, 0x1F552, 0x1F55B).forEach { put(it, ContactType.HOURS) }
      }

  // optional leading bullets / decoration, a short label, a colon and the value
  private val labelLinePattern = Regex("^[\\s\\-•*·▪●○➤►✔️✅☑]*([^:：|]{2,30}?)\\s*[:：]\\s*(.*)$")
  // bare domain without a scheme, optionally followed by a path
  private val domainPattern =
      Regex(
          "(?i)(?<![@\\w./\\-])((?:[a-z0-9][a-z0-9\\-]{0,61}[a-z0-9]\\.)+(?:com|in|co\\.in|net\\.in|org\\.in|ac\\.in|gov\\.in|net|org|io|biz|info|shop|store|online|app|tech|energy|solar|co|us|uk|ae|ee|ly|me|site|xyz|dev|ai|edu|bio|link|ws|cc)(?:/[^\\s,;|]*)?)(?![\\w@\\-])"
      )
  /**
   * Ends a URL at whitespace, angle brackets, quotes, a closing parenthesis or bracket, or a pipe.
   * It is used both to collect links and to blank them out before the bare-domain scan.
   */
  private val urlPattern = Regex("(?i)\\b(?:https?://|www\\.)[^\\s<>\"')\\]|]+")
  // asset / CDN / social hosts we never want as a "website"
  private val skipHostPattern =
      Regex(
          "(?i)(?:fbcdn|cdninstagram|googleusercontent|gstatic|ggpht|whatsapp\\.net|wa\\.me|api\\.whatsapp|maps\\.app\\.goo|goo\\.gl/maps|google\\.com/maps|play\\.google|apps\\.apple|schema\\.org)"
      )
  /**
   * The pattern is anchored at the end and allows a query string, so "acme.in/brochure.pdf?v=2" is
   * rejected while "acme.in/pdf" is kept.
   */
  private val fileExtensionPattern =
      Regex(
          "(?i)\\.(?:png|jpe?g|gif|webp|svg|bmp|ico|mp4|pdf|xlsx?|docx?|pptx?|zip|apk)(?:\\?.*)?$"
      )
  // link shorteners and bio-link hosts
  private val shortLinkPattern =
      Pattern.compile(
          "(?i)^(?:linktr\\.ee|bio\\.link|beacons\\.ai|taplink\\.cc|lnk\\.bio|campsite\\.bio|solo\\.to|linkin\\.bio|bit\\.ly|tinyurl\\.com|wa\\.me)"
      )
  // "Instagram: @handle" / "IG: handle" / "X : @name"
  private val socialHandlePattern =
      Regex(
          "(?i)\\b(instagram|insta|ig|twitter|x|telegram|tg|facebook|fb|linkedin|youtube|yt|snapchat)\\b\\s*[:\\-\u2013]?\\s*@?([A-Za-z0-9._]{2,30})"
      )

  /**
   * Tries the key from TextNormalizer.toSearchKey with double spaces collapsed, or the trimmed
   * lowercase label if that key is empty. If that lookup misses, it falls back to the trimmed
   * lowercase label, and returns null when neither is a known keyword.
   */
  private fun findContactType(label: String): ContactType? {
    val lower = TextNormalizer.toSearchKey(label).replace("  ", " ").ifEmpty { "" + label.lowercase().trim() }
    return keywordTypes[lower] ?: keywordTypes[label.trim().lowercase()]
  }

  /**
   * Runs ContactExtractor.extractCompany on the text together with its wrapped-line-joined form.
   * Any Throwable, errors included, becomes "", so a failure looks the same as finding nothing.
   */
  fun sanitizeText(text: String): String = try {
    ContactExtractor.extractCompany(text, LineJoiner.joinWrappedLines(text))
  } catch (e: Throwable) {
    ""
  }

  /**
   * Same contract as sanitizeText: any Throwable from extractAfterNameLabel yields "".
   */
  fun sanitizeTextWithName(text: String, name: String): String =
      try {
        ContactExtractor.extractAfterNameLabel(text, name)
      } catch (e: Throwable) {
        ""
      }

  /**
   * exclude is passed only to AddressParser. mustScan turns off only the bare-domain scan of free
   * text; full URLs and labelled website values are collected either way.
   */
  fun extractFields(
      rawLines: List<String>,
      exclude: List<String> = emptyList(),
      mustScan: Boolean = true,
  ): ContactDetails {
    val labelLine = labelLinePattern
    val domain = domainPattern
    val url = urlPattern
    val typeLabels = labelTypes

    // normalize each raw line and trim its inner lines
    val cleaned = rawLines.map { TextNormalizer.cleanText(it).lines().joinToString("\n") { part -> part.trim() } }

    // rewrite labelled lines as "Label: value" (blank lines are kept)
    val typedLines = mutableListOf<String>()
    // An index loop is used because a label line may consume the next line as its value, advancing
    // i by two.
    var i = 0
    while (i < cleaned.size) {
      val line = cleaned[i]
      // Blank lines are kept. Peeking needs a non-empty next line, so a blank line also stops a
      // bare label from taking text beyond it.
      if (line.isEmpty()) {
        typedLines.add(line)
        i++
        continue
      }
      val bare = line.trimStart(' ', '•', '-', '*', '·')
      var typedFromEmoji: Pair<ContactType, String>? = null
      if (bare.isNotEmpty()) {
        val cp = bare.codePointAt(0)
        val emojiType = emojiTypes[cp]
        if (emojiType != null) {
          // Strips the variation selector, spaces, colon, dashes and pipe after the emoji. A line
          // holding only the emoji still becomes "Phone: ", which the second pass then drops
          // because its value is empty.
          val rest =
              bare.substring(Character.charCount(cp)).trimStart('\uFE0F', ' ', ':', '-', '\u2013', '|').trim()
          typedFromEmoji = emojiType to rest
        }
      }
      if (typedFromEmoji != null) {
        val t = typedFromEmoji.first
        val v = typedFromEmoji.second
        typedLines.add("${typeLabels.getValue(t)}: $v")
        i++
        continue
      }
      // The label group holds 2–30 characters with no colon or pipe and is lazy, so it ends at the
      // first colon. For example, "Mobile No: 98250 12345" finds "mobile no" as PHONE and is
      // written as "Phone: 98250 12345".
      val labeled = labelLine.find(line)
      if (labeled != null) {
        val t = findContactType(labeled.groupValues[1])
        if (t != null) {
          var value = labeled.groupValues[2].trim()
          if (value.isEmpty()) {
            // The next line is taken as the value only if it is non-empty, at most 220 characters,
            // and neither a bare known label nor a known "label: value" line. This way "Email:"
            // followed by "Phone: 123" does not absorb the phone line.
            val peeked =
                (i + 1 < cleaned.size &&
                    cleaned[i + 1].isNotEmpty() &&
                    cleaned[i + 1].length <= 220 &&
                    findContactType(cleaned[i + 1].trimEnd(':').trim()) == null &&
                    labelLine.find(cleaned[i + 1])?.let { findContactType(it.groupValues[1]) } == null)
            if (peeked) {
              value = cleaned[i + 1]
              i++
            }
          }
          // With no value, the line falls through. Because the later peek repeats these same
          // checks, the line is then kept as written.
          if (value.isNotEmpty()) {
            typedLines.add("${typeLabels.getValue(t)}: $value")
            i++
            continue
          }
        }
      }
      // This handles a known label standing alone without a usable colon form, capped at 30
      // characters. For example, "WhatsApp" followed by "98250 12345" becomes "Phone: 98250
      // 12345", and both lines are consumed.
      val deTabbed = line.trimEnd(':').trim()
      val ct = findContactType(deTabbed)
      if (ct != null) {
        val peeked =
            (i + 1 < cleaned.size &&
                cleaned[i + 1].isNotEmpty() &&
                cleaned[i + 1].length <= 220 &&
                findContactType(cleaned[i + 1].trimEnd(':').trim()) == null &&
                labelLine.find(cleaned[i + 1])?.let { findContactType(it.groupValues[1]) } == null &&
                line.length <= 30)
        if (peeked) {
          typedLines.add("${typeLabels.getValue(ct)}: ${cleaned[i + 1]}")
          i += 2
          continue
        }
      }
      // Unlabelled lines are kept verbatim so phone, email, link and address scans still see them.
      typedLines.add(line)
      i++
    }

    // This rewritten text, not the raw lines, is what every detector below scans and what
    // ContactDetails stores.
    val text = typedLines.joinToString("\n")
    // Insertion order keeps types in the order first seen, and a type can collect several values
    // in line order. Keyword-labelled lines, emoji lines and peeked pairs all land here. Lines
    // with unknown labels are skipped, and pipes, commas and semicolons are trimmed from value
    // ends.
    val typed = LinkedHashMap<ContactType, MutableList<String>>()
    for (line in typedLines) {
      val m = labelLine.find(line) ?: continue
      val t = findContactType(m.groupValues[1]) ?: continue
      val v = m.groupValues[2].trim().trim('|', ',', ';')
      if (v.isNotEmpty()) typed.getOrPut(t) { mutableListOf() }.add(v)
    }

    // detect phones: body first, then numbers from WhatsApp chat links; dedupe by the last 10 digits
    val typedPhones = mutableListOf<String>()
    run {
      // Captures 10–15 digits after "wa.me/" or "api.whatsapp.com/send?phone=", with an optional
      // plus sign, from the link-normalised text.
      val ww = Regex("(?i)(?:wa\\.me/|api\\.whatsapp\\.com/send\\?phone=)\\+?(\\d{10,15})")
      val waTyped = ww.findAll(TextNormalizer.normalizeLinks(text)).map({ it.groupValues[1] }).toList()
      // Body numbers come first, so when a WhatsApp link repeats a body number, the body's
      // formatting is the one kept.
      val bodyExtras = PhoneExtractor.extractPhones(text) + waTyped.flatMap({ PhoneExtractor.extractPhones(it) })
      val raw = bodyExtras
      for (f in raw) {
        // Two numbers whose digitsOnly forms share their last 10 characters count as one, and the
        // first seen wins.
        if (typedPhones.none({
              TextNormalizer.digitsOnly(it).takeLast(10) == TextNormalizer.digitsOnly(f).takeLast(10)
            })) {
          typedPhones.add(f)
        }
      }
    }

    // Emails are found in the same rewritten text.
    val emails = LeadExtractor.findEmails(text)

    val links = mutableListOf<String>()
    val socials = mutableListOf<PlatformTag>() // instagram/facebook/telegram/…

    fun addLink(url: String) {
      val candidate = if (url.startsWith("http", true) || url.startsWith("www.", true)) url else "https://$url"
      val norm = LinkUtils.normalizeUrl(candidate, false)
      if (norm.isEmpty() || skipHostPattern.containsMatchIn(norm) || fileExtensionPattern.containsMatchIn(norm)) return

      // Only profile, channel or company links that have a handle become tags, deduplicated by
      // platform and case-insensitive name. Any other recognised social URL returns without being
      // listed as a website.
      val social = SocialLinkParser.parseSocialLink(norm)
      // only profile-like links with a handle become social tags
      val tag =
          social
              ?.takeIf { it.handle.isNotEmpty() && it.kind in setOf("profile", "channel", "company") }
              ?.let({
                PlatformTag(
                    platform = it.platform,
                    name = it.handle.removePrefix("@"),
                    url = it.url,
                )
              })
      if (tag != null) {
        if (socials.none { it.platform == tag.platform && it.name.equals(tag.name, true) }) {
          socials.add(tag)
        }
        return
      }
      // drop any remaining social URLs that didn't yield a handle (shares, CTAs)
      if (social != null) return

      val host = norm.removePrefix("https://").removePrefix("http://").trimEnd('/')
      val dup =
          links.any {
            it.removePrefix("https://")
                .removePrefix("http://")
                .removePrefix("www.")
                .trimEnd('/')
                .equals(host.removePrefix("www."), true)
          }
      if (dup) return
      links.add(norm.trimEnd('/'))
    }

    val withoutEmails =
        Regex("[A-Za-z0-9._%+\\-]{1,64}@[A-Za-z0-9\\-]{1,63}(?:\\.[A-Za-z0-9\\-]{1,63}){0,6}\\.[A-Za-z]{2,24}")
            .replace(text) { " " }
    for (um in url.findAll(withoutEmails)) {
      addLink(um.value)
    }
    // URLs are blanked next so the bare-domain scan below does not find the hosts inside them
    // again.
    val withoutUrls = url.replace(withoutEmails) { " " }
    // For each labelled website value, the first full URL is used, else the first bare domain,
    // else the value is skipped. For example, "Website: acme.in" goes to addLink as "acme.in".
    for (v in typed[ContactType.WEBSITE] ?: emptyList<String>()) {
      val um = url.find(v)
      val link = if (um != null) um.value else (domain.find(v)?.groupValues?.get(1) ?: continue)
      addLink(link)
    }
    // domainPattern already rejects domains preceded by "@", a word character, dot, slash or dash.
    // Here the host must also have a dot, be at least 5 characters, not start with "e.g" and not
    // be a file link. "acme.in/contact" passes with host "acme.in", while "a.io" has only 4
    // characters and is rejected.
    if (mustScan) {
      for (dm in domain.findAll(withoutUrls)) {
        val original = dm.groupValues[1]
        val host = original.substringBefore('/').lowercase()
        val dots = host.count({ it == '.' })
        val numericOnly = Regex("^\\d+(\\.\\d+)+$").matches(host)
        val skipScheme = fileExtensionPattern.containsMatchIn(original)
        if (dots >= 1 && !numericOnly && !skipScheme && !host.startsWith("e.g") && host.length >= 5) {
          addLink(original)
        }
      }
    }
    // social handles written as "Platform: handle"
    for (h in socialHandlePattern.findAll(text)) {
      // Short platform names are mapped to full ones. For example, "IG: @acme.store" gives
      // platform "instagram" and name "acme.store".
      val raw = h.groupValues[1].lowercase()
      val platform = when (raw) {
        "x" -> "x"
        "insta", "ig" -> "instagram"
        "fb" -> "facebook"
        "tg" -> "telegram"
        "yt" -> "youtube"
        else -> h.groupValues[1].lowercase()
      }
      // strip surrounding dots and underscores
      val name = h.groupValues[2].trim('.', '_')
      // Names shorter than 3 characters after trimming, or equal to "com", are skipped. Handle
      // tags carry an empty url and are deduplicated against earlier tags.
      if (name.length < 3 || name == "com") continue
      if (socials.none { it.platform == platform && it.name.equals(name, true) }) {
        socials.add(PlatformTag(platform = platform, name = name, url = ""))
      }
    }

    // Each GSTIN candidate is parsed, and the first with a valid shape, a valid checksum and a
    // non-empty state is chosen; otherwise the result is "".
    val rg = TaxIdScanner.scanText(text)
    val gReports = mutableListOf<Gstin>()
    for (raw in rg.gstins) {
      gReports.add(TaxIdScanner.parseGstin(raw))
    }
    val gstin =
        gReports
            .firstOrNull({ dr -> dr.shape && dr.checksum && dr.state.length > 0 })
            ?.value
            ?: ""
    // The first entry of rg.pins, or "" when there is none, is what AddressParser receives as
    // state.
    val state = rg.pins.firstOrNull() ?: ""
    val address = AddressParser.extractAddress(text, state, exclude)
    // phones, links and socials keep first-seen order after deduplication.
    return ContactDetails(text, typedPhones, emails, links, socials, typed, address, gstin)
  }
}
