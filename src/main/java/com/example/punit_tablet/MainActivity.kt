/*
 * The app's start and, once kiosk mode pins it, the tablet's Home screen. Applies the kiosk on
 * create, restores lock task on resume, and runs KioskController's launchers, PIN and exit from
 * its controls, showing each result map in the status text, one "key: value" line an entry.
 */
package com.example.punit_tablet

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

class MainActivity : Activity() {
    private lateinit var kiosk: KioskController
    private lateinit var statusText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        kiosk = KioskController(this)
        statusText = findViewById(R.id.status_text)!!
        val currentPin = findViewById<EditText>(R.id.current_pin)!!
        val newPin = findViewById<EditText>(R.id.new_pin)!!

        findViewById<Button>(R.id.settings_button)!!.setOnClickListener {
            if (!kiosk.openAndroidSettings()) show(kiosk.status(getString(R.string.settings_not_opened)))
        }
        findViewById<Button>(R.id.local_send_button)!!.setOnClickListener {
            if (!kiosk.openLocalSend()) show(kiosk.status(getString(R.string.local_send_not_opened)))
        }
        findViewById<Button>(R.id.save_pin_button)!!.setOnClickListener {
            show(kiosk.setAdminPin(newPin.text.toString(), currentPin.text.toString()))
        }
        findViewById<Button>(R.id.exit_button)!!.setOnClickListener {
            show(kiosk.exitKioskAndUninstall(currentPin.text.toString()))
        }

        show(kiosk.applyIfDeviceOwner())
    }

    override fun onResume() {
        super.onResume()
        kiosk.resumeLockTask()
    }

    private fun show(result: Map<String, Any?>) {
        statusText.text = result.entries.joinToString("\n") { "${it.key}: ${it.value}" }
    }
}
