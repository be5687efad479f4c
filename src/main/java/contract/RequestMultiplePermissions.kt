/*
 * Asks the user for a set of permissions and reports a name-to-granted map. When nothing is
 * requested, or every permission is already held, the answer comes back at once without launching
 * anything. Otherwise the returned permission and grant arrays are paired by position.
 */
package contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.ContextCompat

/**
 * An [ActivityResultContract] to request the permissions from {@link android.Manifest.permission} to be granted
 * by the user prior to using the platform functionality
 */
class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
    companion object {
        /**
         * This variant needs no Context, so the instance override simply delegates to it.
         */
        internal fun createIntent(input: Array<String>) = Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input)
    }

    override fun createIntent(context: Context, input: Array<String>): Intent {
        return createIntent(input)
    }

    override fun getSynchronousResult(
        context: Context,
        input: Array<String>
    ) = if (input.isEmpty()) {
        // Empty input resolves to an empty map with no request shown.
        SynchronousResult(emptyMap())
    } else if (input.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }) {
        // All granted maps each name to true, so CAMERA and RECORD_AUDIO yield two true entries;
        // null instead means the request must launch.
        SynchronousResult(input.associateWith { true })
    } else {
        null
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
        // A cancelled result or missing data gives an empty map, not a map of false values.
        if (resultCode != Activity.RESULT_OK) return emptyMap()

        if (intent == null) return emptyMap()

        val permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")
        val grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")

        return if (grantResults == null || permissions == null) {
            emptyMap()
        } else permissions.asList().zip(grantResults.map { it == PackageManager.PERMISSION_GRANTED }).toMap()
    }
}
