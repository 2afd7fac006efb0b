/*
 * Puts the tablet into a Device Owner lock-task kiosk and takes it back out, reporting every
 * result as a string-keyed map. applyIfDeviceOwner allowlists this app, Android Settings and
 * LocalSend, adds user restrictions, pins MainActivity as home and starts lock task.
 * resumeLockTask and the two open methods re-apply or restart that state. A salted SHA-256
 * administrator PIN kept in private shared preferences gates exitKioskAndUninstall, which reverses
 * the policies, drops device ownership, wipes the preferences and then prompts to uninstall.
 */
package com.example.punit_tablet

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import android.provider.Settings
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

class KioskController(private val activity: Activity) {
    private val devicePolicyManager =
        activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val admin = ComponentName(activity, KioskDeviceAdminReceiver::class.java)

    fun applyIfDeviceOwner(): Map<String, Any?> {
        // Without Device Owner none of the policy calls below are allowed, so only a status map is
        // returned.
        if (!devicePolicyManager.isDeviceOwnerApp(activity.packageName)) {
            return status(
                "Device Owner provisioning is required before kiosk mode can start.",
            )
        }

        try {
            // The allowlist must exist before lock task starts, because startLockTaskIfPermitted
            // checks isLockTaskPermitted; a failure here aborts with a status message.
            devicePolicyManager.setLockTaskPackages(
                admin,
                arrayOf(activity.packageName, ANDROID_SETTINGS_PACKAGE, LOCAL_SEND_PACKAGE),
            )
        } catch (error: Throwable) {
            return status("Kiosk allowlist failed: ${error.message ?: error.javaClass.simpleName}")
        }

        // Each restriction is wrapped on its own so one rejected call does not stop the rest;
        // failures are dropped silently.
        runCatching { devicePolicyManager.addUserRestriction(admin, UserManager.DISALLOW_ADD_USER) }
        runCatching { devicePolicyManager.addUserRestriction(admin, UserManager.DISALLOW_SAFE_BOOT) }
        runCatching {
            devicePolicyManager.addUserRestriction(admin, UserManager.DISALLOW_FACTORY_RESET)
        }
        runCatching {
            devicePolicyManager.addUserRestriction(admin, UserManager.DISALLOW_UNINSTALL_APPS)
        }
        runCatching { devicePolicyManager.setStatusBarDisabled(admin, true) }
        runCatching { devicePolicyManager.setKeyguardDisabled(admin, true) }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // LOCK_TASK_FEATURE_NONE switches off every lock-task system UI feature on API 28 and later.
            runCatching {
                devicePolicyManager.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_NONE)
            }
        }

        // Matches the launcher intent, so with the persistent preferred activity below, Home
        // resolves to MainActivity.
        val homeFilter = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        runCatching {
            devicePolicyManager.addPersistentPreferredActivity(
                admin,
                homeFilter,
                ComponentName(activity, MainActivity::class.java),
            )
        }

        // Runs last so the allowlist and features are already in place; the message is fixed text,
        // while the "active" flag in the map shows the real lock state.
        startLockTaskIfPermitted()
        return status("Kiosk mode is active. Punit ERP, Android Settings and LocalSend are allowed.")
    }

    fun resumeLockTask() {
        // Non-owners skip this silently, and any exception from starting lock task is swallowed.
        if (devicePolicyManager.isDeviceOwnerApp(activity.packageName)) {
            runCatching { startLockTaskIfPermitted() }
        }
    }

    fun openAndroidSettings(): Boolean {
        return try {
            // Re-applies the kiosk policies so Settings is on the allowlist before it launches;
            // any throw makes the method return false.
            if (devicePolicyManager.isDeviceOwnerApp(activity.packageName)) {
                applyIfDeviceOwner()
            }
            activity.startActivity(
                Intent(Settings.ACTION_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                },
            )
            true
        } catch (_: Throwable) {
            false
        }
    }

    fun openLocalSend(): Boolean {
        return try {
            if (devicePolicyManager.isDeviceOwnerApp(activity.packageName)) {
                applyIfDeviceOwner()
            }
            // Returns false when LocalSend is not installed or has no launch intent.
            val intent =
                activity.packageManager.getLaunchIntentForPackage(LOCAL_SEND_PACKAGE)
                    ?: return false
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
            true
        } catch (_: Throwable) {
            false
        }
    }

    fun setAdminPin(newPin: String, currentPin: String?): Map<String, Any?> {
        // Accepts only 4 to 6 digits, so "1234" and "123456" pass while "123" and "12a4" fail.
        if (!PIN_PATTERN.matches(newPin)) {
            return actionResult(false, "Use a 4 to 6 digit administrator PIN.")
        }
        // With no stored PIN the first one is set without a current PIN; after that the current
        // one must verify.
        if (hasAdminPin() && !verifyAdminPin(currentPin.orEmpty())) {
            return actionResult(false, "Current administrator PIN is incorrect.")
        }

        // A fresh 24-byte random salt on each save means the same PIN stored twice gives different
        // hashes.
        val salt = ByteArray(24)
        SecureRandom().nextBytes(salt)
        val hash = pinHash(newPin, salt)
        // Salt and hash are stored as Base64 with NO_WRAP, matching the decode in verifyAdminPin;
        // apply writes asynchronously.
        prefs.edit()
            .putString(PREF_PIN_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(PREF_PIN_HASH, Base64.encodeToString(hash, Base64.NO_WRAP))
            .apply()
        return actionResult(true, "Kiosk administrator PIN saved.")
    }

    fun exitKioskAndUninstall(pin: String): Map<String, Any?> {
        // The PIN is checked before ownership; with no PIN stored, verification always fails, so
        // exit needs a PIN set first.
        if (!verifyAdminPin(pin)) {
            return actionResult(false, "Administrator PIN is incorrect.")
        }
        if (!devicePolicyManager.isDeviceOwnerApp(activity.packageName)) {
            return actionResult(false, "This tablet is not in Device Owner kiosk mode.")
        }

        return try {
            // Teardown reverses applyIfDeviceOwner, each step guarded so a failure cannot block
            // clearing device ownership.
            runCatching { activity.stopLockTask() }
            runCatching {
                devicePolicyManager.clearPackagePersistentPreferredActivities(
                    admin,
                    activity.packageName,
                )
            }
            runCatching { devicePolicyManager.setStatusBarDisabled(admin, false) }
            runCatching { devicePolicyManager.setKeyguardDisabled(admin, false) }
            runCatching { devicePolicyManager.clearUserRestriction(admin, UserManager.DISALLOW_ADD_USER) }
            runCatching { devicePolicyManager.clearUserRestriction(admin, UserManager.DISALLOW_SAFE_BOOT) }
            runCatching {
                devicePolicyManager.clearUserRestriction(admin, UserManager.DISALLOW_FACTORY_RESET)
            }
            runCatching {
                devicePolicyManager.clearUserRestriction(admin, UserManager.DISALLOW_UNINSTALL_APPS)
            }
            runCatching { devicePolicyManager.setLockTaskPackages(admin, emptyArray()) }
            // Not wrapped: if this throws, the catch below reports failure and the preference wipe
            // and uninstall prompt are skipped.
            devicePolicyManager.clearDeviceOwnerApp(activity.packageName)
            // Clearing all preferences also removes the stored PIN salt and hash.
            prefs.edit().clear().apply()

            // The uninstall prompt is posted 500 ms later on the main thread, after this method
            // has returned its result.
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    activity.startActivity(
                        Intent(Intent.ACTION_DELETE).apply {
                            data = Uri.parse("package:${activity.packageName}")
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        },
                    )
                },
                500,
            )

            actionResult(true, "Kiosk mode removed. Confirm uninstall to restore normal tablet use.")
        } catch (error: Throwable) {
            actionResult(false, "Unable to remove kiosk ownership: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    fun status(message: String? = null): Map<String, Any?> {
        val isOwner = devicePolicyManager.isDeviceOwnerApp(activity.packageName)
        // True only while this package is on the allowlist, so it turns false once exit empties
        // the list.
        val isPermitted = devicePolicyManager.isLockTaskPermitted(activity.packageName)
        val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Any state other than NONE, pinned or locked, counts as active.
        val isLocked = activityManager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE

        // The keys form the contract with the caller; "settingsAllowed" simply mirrors ownership,
        // and a passed message overrides the derived one.
        return mapOf(
            "deviceOwner" to isOwner,
            "lockTaskPermitted" to isPermitted,
            "active" to isLocked,
            "settingsAllowed" to isOwner,
            "localSendInstalled" to isPackageInstalled(LOCAL_SEND_PACKAGE),
            "hasAdminPin" to hasAdminPin(),
            "message" to (
                message ?: when {
                    // Checked first, so a non-owner is reported as unprovisioned even if lock task
                    // happens to be running.
                    !isOwner -> "Kiosk mode is not provisioned on this tablet."
                    isLocked -> "Kiosk mode is active."
                    else -> "Kiosk mode is ready and will be restored."
                }
                ),
        )
    }

    private fun startLockTaskIfPermitted() {
        // Does nothing unless this package is allowlisted, and skips startLockTask while lock task
        // is already on.
        if (!devicePolicyManager.isLockTaskPermitted(activity.packageName)) return

        val activityManager =
            activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        if (activityManager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) return

        activity.startLockTask()
    }

    /**
     * Looked up on every access rather than stored in a field.
     */
    private val prefs: SharedPreferences get() =
        activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun hasAdminPin(): Boolean =
        prefs.contains(PREF_PIN_SALT) && prefs.contains(PREF_PIN_HASH)

    /**
     * A missing salt or hash, or Base64 that fails to decode, yields false instead of throwing.
     */
    private fun verifyAdminPin(pin: String): Boolean {
        val saltValue = prefs.getString(PREF_PIN_SALT, null) ?: return false
        val hashValue = prefs.getString(PREF_PIN_HASH, null) ?: return false
        return runCatching {
            val salt = Base64.decode(saltValue, Base64.NO_WRAP)
            val expected = Base64.decode(hashValue, Base64.NO_WRAP)
            // isEqual compares the whole arrays instead of stopping at the first mismatching byte.
            MessageDigest.isEqual(expected, pinHash(pin, salt))
        }.getOrDefault(false)
    }

    private fun pinHash(pin: String, salt: ByteArray): ByteArray {
        // SHA-256 over the salt bytes followed by the PIN's UTF-8 bytes, giving a 32-byte digest.
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(salt)
        return digest.digest(pin.toByteArray(Charsets.UTF_8))
    }

    private fun isPackageInstalled(packageName: String): Boolean =
        runCatching { activity.packageManager.getPackageInfo(packageName, 0) }.isSuccess

    /**
     * The shape returned by the PIN and exit actions, as opposed to the fuller status map.
     */
    private fun actionResult(ok: Boolean, message: String): Map<String, Any?> =
        mapOf("ok" to ok, "message" to message)

    companion object {
        private const val ANDROID_SETTINGS_PACKAGE = "com.android.settings"
        private const val LOCAL_SEND_PACKAGE = "org.localsend.localsend_app"
        private const val PREFS_NAME = "punit_kiosk_admin"
        private const val PREF_PIN_SALT = "pin_salt"
        private const val PREF_PIN_HASH = "pin_hash"
        private val PIN_PATTERN = Regex("^[0-9]{4,6}$")
    }
}
