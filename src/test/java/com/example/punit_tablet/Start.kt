/*
 * The app's start: `mvn -B test -Dtest=Start` launches MainActivity under Robolectric, which stands
 * in for the tablet, and prints the status text it shows; -DdeviceOwner=true makes the app Device
 * Owner first.
 */
package com.example.punit_tablet

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = launchMainActivity(System.getProperty("deviceOwner").toBoolean()).get()
        println(activity.statusText())
    }
}
