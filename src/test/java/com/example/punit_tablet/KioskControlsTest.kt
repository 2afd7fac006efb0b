/*
 * MainActivity's controls, clicked in the launched app: the Settings and LocalSend launchers, the
 * administrator PIN and the exit that tears the kiosk down and prompts to uninstall.
 */
package com.example.punit_tablet

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Robolectric runs each test against a simulated device that it resets between tests. Each test
 * launches its own MainActivity, so no PIN, Device Owner or lock task state carries over from
 * another test.
 */
@RunWith(RobolectricTestRunner::class)
class KioskControlsTest {
    /**
     * Both PIN fields are set on every click, so the empty defaults clear whatever an earlier
     * click typed. The status text is read right after performClick because each handler writes it
     * synchronously through show().
     */
    private fun MainActivity.click(button: Int, currentPin: String = "", newPin: String = ""): String {
        findViewById<EditText>(R.id.current_pin)!!.setText(currentPin)
        findViewById<EditText>(R.id.new_pin)!!.setText(newPin)
        findViewById<View>(button)!!.performClick()
        return statusText()
    }

    @Test
    fun settingsButtonStartsAndroidSettingsInANewTask() {
        // Device Owner is set here even though the launch itself is not checked; only the started
        // intent is.
        val activity = launchMainActivity(deviceOwner = true).get()

        activity.click(R.id.settings_button)

        // nextStartedActivity removes and returns the oldest intent the shadow application
        // recorded, or null when none was started.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_SETTINGS, started.action)
        // NEW_TASK must be set, so Settings starts in a task of its own.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun localSendButtonStartsLocalSendOnlyWhenInstalled() {
        val activity = launchMainActivity(deviceOwner = true).get()
        // Before LocalSend is installed, the click fails, so the handler shows the status map with
        // its fallback message and starts nothing.
        assertTrue(activity.click(R.id.local_send_button).contains("message: LocalSend could not be opened."))
        assertNull(shadowOf(app).nextStartedActivity)

        // Registering the package, its activity and a MAIN/LAUNCHER filter gives the package
        // manager a launchable LocalSend, which the second click then starts.
        val localSend = ComponentName("org.localsend.localsend_app", "org.localsend.localsend_app.MainActivity")
        val packageManager = shadowOf(app.packageManager)
        packageManager.installPackage(PackageInfo().apply { packageName = localSend.packageName })
        packageManager.addActivityIfNotPresent(localSend)
        packageManager.addIntentFilterForActivity(
            localSend,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        activity.click(R.id.local_send_button)

        assertEquals(localSend, shadowOf(app).nextStartedActivity.component)
    }

    @Test
    fun savePinNeedsFourToSixDigitsAndTheCurrentPin() {
        val activity = launchMainActivity(deviceOwner = false).get()
        // The status text is exactly two lines, so a PIN result map holds only "ok" and then
        // "message", in that order.
        val refused = "ok: false\nmessage: Use a 4 to 6 digit administrator PIN."
        // "123" is too short and "12a4" contains a letter, so both get the same refusal.
        assertEquals(refused, activity.click(R.id.save_pin_button, newPin = "123"))
        assertEquals(refused, activity.click(R.id.save_pin_button, newPin = "12a4"))

        val saved = "ok: true\nmessage: Kiosk administrator PIN saved."
        // While no PIN is stored, an empty current PIN is accepted.
        assertEquals(saved, activity.click(R.id.save_pin_button, newPin = "1234"))
        assertEquals(
            "ok: false\nmessage: Current administrator PIN is incorrect.",
            activity.click(R.id.save_pin_button, currentPin = "4321", newPin = "567890"),
        )
        assertEquals(saved, activity.click(R.id.save_pin_button, currentPin = "1234", newPin = "567890"))
    }

    @Test
    fun exitNeedsTheStoredPinAndDeviceOwner() {
        val activity = launchMainActivity(deviceOwner = false).get()
        val wrongPin = "ok: false\nmessage: Administrator PIN is incorrect."
        // With no PIN stored, any exit PIN counts as incorrect. That refusal comes before the
        // Device Owner check, which is reached only after a PIN is saved.
        assertEquals(wrongPin, activity.click(R.id.exit_button, currentPin = "1234"))

        activity.click(R.id.save_pin_button, newPin = "1234")
        assertEquals(
            "ok: false\nmessage: This tablet is not in Device Owner kiosk mode.",
            activity.click(R.id.exit_button, currentPin = "1234"),
        )
    }

    @Test
    fun exitAsOwnerTearsTheKioskDownThenPromptsToUninstall() {
        val activity = launchMainActivity(deviceOwner = true).get()
        activity.click(R.id.save_pin_button, newPin = "1234")

        assertEquals(
            "ok: false\nmessage: Administrator PIN is incorrect.",
            activity.click(R.id.exit_button, currentPin = "9999"),
        )
        // A wrong PIN leaves the kiosk intact: still locked, with all three lock task packages.
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskState)
        assertEquals(3, devicePolicyManager.getLockTaskPackages(admin).size)

        assertEquals(
            "ok: true\nmessage: Kiosk mode removed. Confirm uninstall to restore normal tablet use.",
            activity.click(R.id.exit_button, currentPin = "1234"),
        )
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState)
        assertEquals(0, devicePolicyManager.getLockTaskPackages(admin).size)
        for (restriction in kioskRestrictions) assertFalse(restriction, userManager.hasUserRestriction(restriction))
        // A fresh KioskController reports no PIN, so exit erased the stored PIN and not just this
        // instance's copy.
        assertEquals(false, KioskController(activity).status()["hasAdminPin"])
        // The uninstall prompt is not started when the exit result is shown; it is started later
        // on the main looper.
        assertNull(shadowOf(app).nextStartedActivity)

        // idleFor advances the main looper's clock by 500 ms and runs the tasks posted for that
        // window, which includes the delayed uninstall prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

        val prompt = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, prompt.action)
        // ACTION_DELETE with this app's own "package:" URI asks the user to confirm uninstalling
        // it.
        assertEquals(Uri.parse("package:com.example.punit_tablet"), prompt.data)
    }
}
