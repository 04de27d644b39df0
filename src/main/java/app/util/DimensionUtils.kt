package app.util

/** DesignSettings under the names older callers use. */
typealias DimensionUtils = DesignSettings
typealias DensityUtils = DesignSettings
typealias Dimens = DesignSettings
typealias Ui = DesignSettings
