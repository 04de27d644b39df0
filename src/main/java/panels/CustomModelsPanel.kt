package panels

/** The extra record types page (TabScreen, mode 0), whose 'Check & add' ActionRunnable2 10 runs. */
typealias CustomModelsPanel = app.ui.TabScreen
