package com.lanneto.doctor;

/**
 * Build flags (no Gradle build generates this class here).
 */
public final class BuildConfig {
    /** true builds the "studio" branding (splash and login). */
    public static final boolean WORK_STUDIO = false;
}
