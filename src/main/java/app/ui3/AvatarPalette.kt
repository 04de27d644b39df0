package app.ui3

/** The avatar colour pairs and initial-letter helper of ColorPalettes, under the avatar's name. */
typealias AvatarPalette = ColorPalettes
