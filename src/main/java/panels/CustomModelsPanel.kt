package panels

/** The extra record types page (TabScreen, mode 0), whose 'Check & add' RecordTypesAction runs. */
typealias CustomModelsPanel = app.ui.TabScreen
