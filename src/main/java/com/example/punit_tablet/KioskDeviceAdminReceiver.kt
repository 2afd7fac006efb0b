/*
 * Empty admin receiver whose component KioskController uses for Device Owner policy calls.
 */
package com.example.punit_tablet

import android.app.admin.DeviceAdminReceiver

class KioskDeviceAdminReceiver : DeviceAdminReceiver()
