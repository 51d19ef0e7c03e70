/*
 * Holds the single compile-time flag that guards verbose logging.
 */
package fr.ixrotor.onlinux.vigiWidgetEurope;

/**
 * Build-wide switch for the verbose logs; false in a release build.
 */
final class DebugFlags {
    static final boolean DEBUG = false;

    private DebugFlags() {
    }
}
