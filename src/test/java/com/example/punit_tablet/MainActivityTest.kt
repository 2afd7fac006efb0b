/*
 * MainActivity as Android launches it: the kiosk applied or refused on create, lock task restored
 * on resume, and the device admin receiver that provisioning resolves.
 */
package com.example.punit_tablet

import android.app.ActivityManager
import android.app.admin.DeviceAdminInfo
import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchWithoutDeviceOwnerAsksForProvisioning() {
        // setup() has already run onCreate, so the text is what applyIfDeviceOwner returned.
        val text = launchMainActivity(deviceOwner = false).get().statusText()

        assertTrue(text.contains("deviceOwner: false"))
        assertTrue(text.contains("message: Device Owner provisioning is required before kiosk mode can start."))
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState)
    }

    @Test
    fun launchAsDeviceOwnerLocksTheKiosk() {
        val text = launchMainActivity(deviceOwner = true).get().statusText()

        assertTrue(text.contains("active: true"))
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskState)
        // The order is fixed: the app, then Settings, then LocalSend. These are the three packages
        // the exit test counts.
        assertEquals(
            listOf(app.packageName, "com.android.settings", "org.localsend.localsend_app"),
            devicePolicyManager.getLockTaskPackages(admin).toList(),
        )
        for (restriction in kioskRestrictions) assertTrue(restriction, userManager.hasUserRestriction(restriction))
        val filters = mutableListOf<IntentFilter>()
        val activities = mutableListOf<ComponentName>()
        // This collects the persistent preferred activities the app set for its package.
        shadowOf(app.packageManager).getPersistentPreferredActivities(filters, activities, app.packageName)
        assertEquals(listOf(ComponentName(app, MainActivity::class.java)), activities)
        // Exactly one filter is expected, and it has the HOME category, making MainActivity the
        // Home screen.
        assertTrue(filters.single().hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun resumeRestoresStoppedLockTask() {
        val controller = launchMainActivity(deviceOwner = true)
        controller.get().stopLockTask()
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState)

        // pause() and then resume() runs onResume, whose resumeLockTask call relocks the task
        // stopped above.
        controller.pause().resume()

        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskState)
    }

    @Test
    fun deviceAdminReceiverParsesAsDeviceAdminInfo() {
        val receiver = app.packageManager.queryBroadcastReceivers(
            Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.packageName),
            PackageManager.GET_META_DATA,
        ).single()

        // The constructor throws if that metadata is missing or cannot be parsed, so reaching the
        // assertion shows it parses.
        val info = DeviceAdminInfo(app, receiver)

        assertEquals(ComponentName(app, KioskDeviceAdminReceiver::class.java), info.component)
    }
}
