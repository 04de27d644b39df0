package app.companies

/** The company question CompanyPicker asks is the picker mode. */
typealias CompanyQuestion = PickerMode
