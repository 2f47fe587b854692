package net.belteria.common.util

import android.bluetooth.BluetoothAdapter
import android.os.Build
import android.provider.Settings

class DeviceInfo(context: Context) {

    val name = "Android"
    val version: String = Build.VERSION.RELEASE
    val deviceName = getDeviceName(context)
    val deviceModel: String = Build.MODEL
    /**
     * A missing versionName surfaces here as a null failure, not at the use site.
     */
    val appVersion: String = context.ctx.packageManager.getPackageInfo(context.ctx.packageName, 0).versionName!!
    val appName = getAppName(context)

    private fun getDeviceName(context: Context): String {
        // The Bluetooth adapter name wins when present; the settings lookups are fallbacks.
        BluetoothAdapter.getDefaultAdapter()?.name?.let { return it }

        // This returns the "nickname" set in the Settings menu of the device
        return Settings.Secure.getString(context.ctx.contentResolver, "bluetooth_name") ?:
        Settings.System.getString(context.ctx.contentResolver, "bluetooth_name") ?:
        Settings.System.getString(context.ctx.contentResolver, "device_name") ?:
        return Build.MODEL
    }

    private fun getAppName(context: Context): String {
        val applicationInfo = context.ctx.applicationInfo

        val stringId = applicationInfo.labelRes
        // A labelRes of zero means no string resource, so the literal label is used.
        return if (stringId == 0) {
            applicationInfo.nonLocalizedLabel.toString()
        } else {
            context.ctx.getString(stringId)
        }
    }
}
