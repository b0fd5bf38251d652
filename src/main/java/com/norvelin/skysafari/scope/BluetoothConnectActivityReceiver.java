/*
 * Saves the Bluetooth device chosen in the system device picker into default shared preferences
 * under the keys BluetoothConnection reads, so openConnection later connects to that address. The
 * receiver unregisters itself on the first selection, so it handles one pick per registration.
 */
package com.norvelin.skysafari.scope;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BluetoothConnectActivityReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // When the user picks a device in the device picker
        if ("android.bluetooth.devicepicker.action.DEVICE_SELECTED".equals(action)) {
            // Unregister the receiver
            context.unregisterReceiver(this);

            // Get the BluetoothDevice object from the Intent
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // A missing device writes nothing; name and address are trimmed and stored only when
            // present, and one commit saves both.
            if (device != null) {
                SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();

                if (device.getName() != null)
                    ed.putString(BluetoothConnection.BT_ADAPTER_NAME_KEY, device.getName().trim());

                if (device.getAddress() != null)
                    ed.putString(BluetoothConnection.BT_ADAPTER_ADDR_KEY, device.getAddress().trim());

                ed.commit();
            }
        }
    }
};
