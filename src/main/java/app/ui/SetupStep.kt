package app.ui

/** The setup wizard's name for the first-run steps. */
typealias SetupStep = OnboardingStep
