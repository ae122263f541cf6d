/*
 * Stores the pairing link, history retention, the background-sync switch and a device id in one
 * private SharedPreferences file. Every writer uses apply except the device id. The three flows
 * built by flowOf re-read their value after each change notification. The flows are cold: each
 * collector registers its own listener, which is removed when that collection ends.
 */
package com.syratec.omniclip.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * App settings in SharedPreferences. Each flow emits the current value first and then every
 * change.
 */
class PreferencesManager(context: Context) {
    private val prefs = context.getSharedPreferences("omniclip_settings", Context.MODE_PRIVATE)

    /** The full pairing link, token and pin included; null until one is saved. */
    val omniClipAddressFlow: Flow<String?> = flowOf { it.getString(KEY_ADDRESS, null) }

    /**
     * The default "keep_all" is the same id as the first option in SettingsScreen's retention
     * list.
     */
    val retentionPeriodFlow: Flow<String> = flowOf { it.getString(KEY_RETENTION, "keep_all") ?: "keep_all" }

    val backgroundSyncEnabledFlow: Flow<Boolean> = flowOf { it.getBoolean(KEY_BACKGROUND_SYNC, true) }

    fun saveAddress(address: String) {
        prefs.edit().putString(KEY_ADDRESS, address).apply()
    }

    fun clearAddress() {
        prefs.edit().remove(KEY_ADDRESS).apply()
    }

    fun saveRetentionPeriod(period: String) {
        prefs.edit().putString(KEY_RETENTION, period).apply()
    }

    fun saveBackgroundSyncEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_BACKGROUND_SYNC, enabled).apply()
    }

    /** Made once and kept, so the desktop recognises this phone across pairings. */
    fun getOrCreateDeviceId(): String {
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString().replace("-", "")
        // commit writes synchronously, so the id is on disk before it is returned; removing the
        // dashes leaves 32 hex characters.
        prefs.edit().putString(KEY_DEVICE_ID, id).commit()
        return id
    }

    private fun <T> flowOf(read: (SharedPreferences) -> T): Flow<T> = callbackFlow {
        // The listener ignores which key changed, so a change to any setting re-reads this one,
        // and distinctUntilChanged drops the repeats.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { p, _ -> trySend(read(p)) }
        // Registering before the first send means a change made between the first read and
        // registration is still delivered. SharedPreferences holds listeners weakly, and this
        // local stays reachable through the awaitClose block while the flow is collected.
        prefs.registerOnSharedPreferenceChangeListener(listener)
        send(read(prefs))
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }.distinctUntilChanged()

    private companion object {
        const val KEY_ADDRESS = "omniclip_address"
        const val KEY_RETENTION = "retention_period"
        const val KEY_BACKGROUND_SYNC = "background_sync_enabled"
        const val KEY_DEVICE_ID = "device_id"
    }
}
