/*
 * A transparent activity started with a permission name in the "Permissions" extra. It requests
 * that permission from the system and resumes the continuation that the caller stored beforehand
 * with the result. The continuation lives in the companion object, so it must be set before the
 * activity starts.
 */
package net.belteria.common.util

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Asks the user for the permission named in the intent extra "Permissions" and resumes the
 * continuation set before the start with whether it was granted.
 */
class RequestPermissionActivity : Activity(), ActivityCompat.OnRequestPermissionsResultCallback {

    companion object {
        /**
         * Static, so only one request can be pending at a time. Setting it again replaces the
         * earlier waiter.
         */
        private var continuation: Continuation<Boolean>? = null

        fun setContinuation(continuation: Continuation<Boolean>) {
            this.continuation = continuation
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val permission = intent.getStringExtra("Permissions")
        // Without a permission name, the caller gets false at once and no dialog is shown.
        if (permission == null) {
            finishWith(false)
            return
        }
        ActivityCompat.requestPermissions(this, arrayOf(permission), 0)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults, which the system sends when the request is interrupted, counts as
        // denied.
        finishWith(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }

    private fun finishWith(granted: Boolean) {
        // Cleared after resuming, so a continuation is never resumed twice.
        continuation?.resume(granted)
        continuation = null
        finish()
    }
}
