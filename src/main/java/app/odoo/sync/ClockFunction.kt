/*
 * Gives the package one shared source of the current time in milliseconds.
 */
package app.odoo.sync

/**
 * Calls System.currentTimeMillis on each invocation, so the result is wall-clock time since the
 * epoch.
 */
internal val CLOCK: () -> Long = System::currentTimeMillis
