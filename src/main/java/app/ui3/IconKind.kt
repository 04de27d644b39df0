package app.ui3

/**
 * Icons the kit draws itself, as path data in a 24-unit viewport. IconPicker maps each to a
 * drawable by position, so the order of the entries is fixed.
 */
enum class IconKind(val pathData: String, val style: Style = Style.STROKE) {
    Star("M12 3l2.7 5.6 6.1.8-4.5 4.2 1.1 6.1L12 16.8l-5.4 2.9 1.1-6.1-4.5-4.2 6.1-.8z"),
    Clock("M12 3a9 9 0 1 0 0 18a9 9 0 1 0 0-18zM12 7v5l3.5 2"),
    Phone("M5 3h4l2 5-2.5 1.5a11 11 0 0 0 6 6L16 13l5 2v4a2 2 0 0 1-2 2A16 16 0 0 1 3 5a2 2 0 0 1 2-2z"),
    Mail("M3 6h18v12H3zM3 6l9 7 9-7"),
    Check("M5 12.5l4.5 4.5L19 7.5"),
    Note("M4 20h4L19 9l-4-4L4 16zM13.5 6.5l4 4"),
    Plus("M12 5v14M5 12h14"),
    Search("M10.5 4a6.5 6.5 0 1 0 0 13a6.5 6.5 0 1 0 0-13zM15.5 15.5L20 20"),
    Funnel("M4 5h16l-6 7v6l-4 2v-8z"),
    Close("M6 6l12 12M18 6L6 18"),
    Chevron("M9 5l7 7-7 7"),
    ChevDown("M5 9l7 7 7-7"),
    Building("M5 21V4h10v17M15 9h4v12M3 21h18M8 8h4M8 12h4M8 16h4"),
    Person("M12 4a4 4 0 1 0 0 8a4 4 0 1 0 0-8zM4 21a8 8 0 0 1 16 0"),
    Tasks("M4 6l1.5 1.5L8 5M4 12l1.5 1.5L8 11M4 18l1.5 1.5L8 17M11 6h9M11 12h9M11 18h9"),
    Ticket("M3 7h18v3a2 2 0 0 0 0 4v3H3v-3a2 2 0 0 0 0-4zM14 7v10"),
    Calendar("M4 6h16v14H4zM4 10h16M8 3v4M16 3v4"),
    Scan("M4 8V4h4M16 4h4v4M20 16v4h-4M8 20H4v-4M4 12h16"),
    File("M6 3h8l4 4v14H6zM14 3v4h4"),
    Bars("M5 20V12M10 20V6M15 20v-9M20 20V4"),
    List("M8 6h12M8 12h12M8 18h12M4 6h.01M4 12h.01M4 18h.01"),
    Kanban("M4 4h4v16H4zM10 4h4v10h-4zM16 4h4v7h-4z"),
    Send("M4 12l16-8-6 16-3-7zM11 13l9-9"),
    Chat("M4 5h16v11H9l-5 4z"),
    Link("M10 14a4 4 0 0 0 5.7 0l3-3a4 4 0 0 0-5.7-5.7l-1 1M14 10a4 4 0 0 0-5.7 0l-3 3a4 4 0 0 0 5.7 5.7l1-1"),
    More("M5 12h.01M12 12h.01M19 12h.01"),
    Book("M4 4h6a2 2 0 0 1 2 2v14a2 2 0 0 0-2-2H4zM20 4h-6a2 2 0 0 0-2 2v14a2 2 0 0 1 2-2h6z"),
    Info("M12 3a9 9 0 1 0 0 18a9 9 0 1 0 0-18zM12 11v5M12 8h.01"),
    Gear("M12 9a3 3 0 1 0 0 6a3 3 0 1 0 0-6zM12 2v3M12 19v3M2 12h3M19 12h3M4.9 4.9l2.1 2.1M17 17l2.1 2.1M4.9 19.1L7 17M17 7l2.1-2.1"),
    Grid("M4 4h6v6H4zM14 4h6v6h-6zM4 14h6v6H4zM14 14h6v6h-6z"),
    Target("M12 3a9 9 0 1 0 0 18a9 9 0 1 0 0-18zM12 7a5 5 0 1 0 0 10a5 5 0 1 0 0-10zM12 11a1 1 0 1 0 0 2a1 1 0 1 0 0-2z"),
    Today("M12 8a4 4 0 1 0 0 8a4 4 0 1 0 0-8zM12 2v2M12 20v2M2 12h2M20 12h2M4.9 4.9l1.4 1.4M17.7 17.7l1.4 1.4M4.9 19.1l1.4-1.4M17.7 6.3l1.4-1.4"),
}

/** How PathIconDrawable paints an icon's path. */
enum class Style { STROKE, FILL, FILL_STROKE }
