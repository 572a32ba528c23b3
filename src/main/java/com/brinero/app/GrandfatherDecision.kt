/*
 * Decides once whether a device keeps permanent access. A persisted answer is returned unchanged,
 * and existing local data always qualifies. Otherwise a device qualifies only when the app was
 * updated more than a minute after first install and came from an installer other than Google
 * Play.
 */
package com.brinero.app

/**
 * Decides the permanent Grandfather entitlement.
 *
 * Pure: callers supply the package-manager signals and whether local data
 * exists; this object has no side effects.
 */
object GrandfatherDecision {

    /**
     * @param alreadyChecked           decide-once flag already persisted
     * @param storedGrandfathered      the persisted decision (only used when [alreadyChecked])
     * @param hasExistingData          local data from before this decision exists; such
     *                                 users are grandfathered
     * @param firstInstallTime         first install time in milliseconds
     * @param lastUpdateTime           last update time in milliseconds
     * @param installerPackage         package name of the installer, if known
     * @return true if this device should be grandfathered (permanently unlocked)
     */
    fun decide(
        alreadyChecked: Boolean,
        storedGrandfathered: Boolean,
        hasExistingData: Boolean,
        firstInstallTime: Long,
        lastUpdateTime: Long,
        installerPackage: String?
    ): Boolean {
        if (alreadyChecked) return storedGrandfathered

        // Existing local data ⇒ an existing user.
        if (hasExistingData) return true

        // Updated more than a minute after install, and not installed via Google Play.
        val isUpdated = firstInstallTime > 0L &&
                (lastUpdateTime - firstInstallTime) > 60_000L
        // Example: install at 1_000 ms and update at 70_000 ms is a 69_000 ms gap, so updated;
        // with a null installer the result is true, and with com.android.vending it is false. A
        // gap of exactly 60_000 ms or a zero install time does not count as updated.
        val isPlay = installerPackage == "com.android.vending"
        return isUpdated && !isPlay
    }
}
