/*
 * Test helpers: launch MainActivity from the app's launcher intent, as Android starts the app,
 * optionally after making the app Device Owner as `dpm set-device-owner` does on a tablet.
 */
package com.example.punit_tablet

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.UserManager
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * These are getters rather than stored values, so each access uses the application of the test
 * that is currently running.
 */
val app get() = RuntimeEnvironment.getApplication()!!

val devicePolicyManager get() = app.getSystemService(DevicePolicyManager::class.java)!!

/**
 * This is the component that setDeviceOwner registers and that the lock task package queries pass.
 */
val admin get() = ComponentName(app, KioskDeviceAdminReceiver::class.java)

val lockTaskState get() = app.getSystemService(ActivityManager::class.java)!!.lockTaskModeState

val userManager get() = app.getSystemService(UserManager::class.java)!!

/**
 * These four restrictions are expected on after the kiosk is applied and off after exit.
 */
val kioskRestrictions = listOf(
    UserManager.DISALLOW_ADD_USER,
    UserManager.DISALLOW_SAFE_BOOT,
    UserManager.DISALLOW_FACTORY_RESET,
    UserManager.DISALLOW_UNINSTALL_APPS,
)

fun launchMainActivity(deviceOwner: Boolean): ActivityController<MainActivity> {
    if (deviceOwner) {
        // This must happen before setup(), because onCreate applies the kiosk only when the app is
        // already Device Owner.
        shadowOf(devicePolicyManager).setDeviceOwner(admin)
    }
    // This resolves the manifest's launcher activity, and the !! fails the test if the app
    // declares none.
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, launch).setup()
}

fun MainActivity.statusText(): String =
    findViewById<TextView>(R.id.status_text)!!.text.toString()
