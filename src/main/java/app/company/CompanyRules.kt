package app.company

/** The company colour slots (1..11) the picker paints a company's dot with, for light and dark themes. */
object CompanyRules {
    /** The app's normal company palette. */
    @JvmStatic val lightColors: IntArray get() = CompanySupport.NO_IDS

    /** The stronger palette, the one the chips use in high contrast. */
    @JvmStatic val darkColors: IntArray get() = CompanySupport.NO_COMPANY_IDS
}
