/*
 * Binds the embedded TorService on request from JS and reports its bootstrap progress to JS as
 * onTorStatus events. A successful bind reaches onServiceConnected, which stores the service and
 * starts a fixed-delay poll that parses PROGRESS and SUMMARY from Tor. The STATUS broadcast
 * receiver registered in initialize also sets the status, and stops the poll on ON, STOPPING or
 * OFF. lastStatus and lastPercent are written from the poll thread, the receiver and JS calls.
 * Onion and signal commands run one at a time on the io executor, and all but removeOnion reject
 * with E_TOR_NOT_READY until a control connection exists.
 */
package com.valvino.messenger.tor

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.valvino.messenger.stego.NativeTorSpec
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import org.json.JSONObject
import org.torproject.jni.TorService

/**
 * React Native bridge to the embedded Tor service (tor-android [TorService]).
 *
 * Readiness is tracked two ways:
 *  1. the Tor STATUS broadcast, and
 *  2. a short poll of Tor's `status/bootstrap-phase` while the control connection is available.
 */
@ReactModule(name = TorModule.NAME)
class TorModule(reactContext: ReactApplicationContext) : NativeTorSpec(reactContext) {

    /**
     * Single thread that runs pollBootstrap on a fixed delay; shut down in invalidate.
     */
    private val poller = Executors.newSingleThreadScheduledExecutor()
    /**
     * Runs control-connection commands serially off the bridge thread, so each bridge call returns
     * at once and its promise settles later.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Non-null while a poll is scheduled; startPolling checks it so only one poll is scheduled at
     * a time.
     */
    private var pollTask: ScheduledFuture<*>? = null

    /**
     * Set from the binder on connect and cleared on disconnect or unbind; each command reads it
     * once and treats null as not ready.
     */
    @Volatile private var torService: TorService? = null
    @Volatile private var bound = false
    /**
     * Last status emitted or broadcast; startTor re-emits it and getStatus returns it
     * synchronously.
     */
    @Volatile private var lastStatus = "OFF"
    /**
     * Stays -1 until the first parsed bootstrap phase; pollBootstrap emits only when this changes,
     * so 45 followed by 45 emits once.
     */
    @Volatile private var lastPercent = -1

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The safe cast leaves torService null if the binder is not a TorService.LocalBinder,
            // and each poll tick then returns at once.
            torService = (binder as? TorService.LocalBinder)?.service
            // Polling starts only here, since progress is read through the bound service.
            startPolling()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // A running poll is not stopped here; each tick returns early until the service
            // connects again.
            torService = null
        }
    }

    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts without the STATUS extra are ignored.
            val status = intent?.getStringExtra("org.torproject.android.intent.extra.STATUS") ?: return
            lastStatus = status
            // Any other status, such as STARTING, is emitted with the last polled percent, with -1
            // raised to 0.
            when (status) {
                "ON" -> {
                    // ON always reports 100 and stops the poll, whatever percent the poll last
                    // saw.
                    emitStatus(status, 100, "Bootstrapped 100%")
                    stopPolling()
                }
                "STOPPING", "OFF" -> {
                    emitStatus(status, -1, "")
                    stopPolling()
                }
                else -> emitStatus(status, lastPercent.coerceAtLeast(0), "")
            }
        }
    }

    override fun initialize() {
        super.initialize()
        // LocalBroadcastManager delivers only broadcasts sent within this process.
        LocalBroadcastManager.getInstance(reactApplicationContext)
            .registerReceiver(statusReceiver, IntentFilter("org.torproject.android.intent.action.STATUS"))
    }

    override fun invalidate() {
        // Wrapped so a failure while unregistering does not skip the remaining teardown.
        runCatching {
            LocalBroadcastManager.getInstance(reactApplicationContext).unregisterReceiver(statusReceiver)
        }
        stopPolling()
        doUnbind()
        // The executors are shut down only after polling has been cancelled and the service
        // unbound.
        poller.shutdownNow()
        io.shutdownNow()
        super.invalidate()
    }

    override fun getName(): String = NAME

    override fun startTor(promise: Promise) {
        try {
            // bound prevents binding twice; a repeated call only re-emits the status and resolves
            // true.
            if (!bound) {
                val intent = Intent(reactApplicationContext, TorService::class.java)
                // bindService returns false when the service cannot be bound, and that false is
                // what the promise resolves with.
                bound = reactApplicationContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            }
            // Push the current status to whatever JS is currently subscribed.
            emitStatus(lastStatus, lastPercent, "")
            promise.resolve(bound)
        } catch (e: Throwable) {
            Log.e(TAG, "startTor failed", e)
            promise.reject("E_TOR_START", e)
        }
    }

    override fun stopTor(promise: Promise) {
        try {
            stopPolling()
            doUnbind()
            // A started service keeps running after its last client unbinds, so it is also stopped
            // explicitly.
            reactApplicationContext.stopService(Intent(reactApplicationContext, TorService::class.java))
            promise.resolve(true)
        } catch (e: Throwable) {
            Log.e(TAG, "stopTor failed", e)
            promise.reject("E_TOR_STOP", e)
        }
    }

    override fun getSocksPort(promise: Promise) {
        // The bound service's port, else TorService's static socksPort.
        promise.resolve(torService?.socksPort ?: TorService.socksPort)
    }

    /**
     * Synchronous read with no promise round trip.
     */
    override fun getStatus(): String = lastStatus

    // ----- hidden-service publishing -----

    override fun addOnion(localPort: Double, promise: Promise) {
        // Runs on io so the bridge thread is not held while ADD_ONION waits on Tor.
        io.execute {
            val connection = torService?.torControlConnection
            if (connection == null) {
                promise.reject("E_TOR_NOT_READY", "Tor control connection not available yet")
                return@execute
            }
            try {
                // Map the onion's virtual port to the given local port.
                val ports = Collections.singletonMap(ONION_VIRTUAL_PORT, "127.0.0.1:${localPort.toInt()}")
                // Without a key argument Tor generates a new onion key, and the reply map carries
                // both the address and that key.
                val map = connection.addOnion(ports)
                val onion = map["onionAddress"] as String?
                val key = map["onionPrivKey"] as String?
                if (onion.isNullOrEmpty()) {
                    // An empty address is rejected just like a missing one.
                    promise.reject("E_TOR_ADD_ONION", "ADD_ONION returned no onionAddress")
                    return@execute
                }
                if (key.isNullOrEmpty()) {
                    promise.reject("E_TOR_ADD_ONION", "ADD_ONION returned no private key")
                    return@execute
                }
                Log.i(TAG, "Published onion $onion -> 127.0.0.1:${localPort.toInt()}")
                // The private key lets addOnionWithKey re-publish the same onion later.
                val json = JSONObject().apply {
                    put("onion", onion)
                    put("key", key)
                }
                // Resolves one JSON string with onion and key fields, since the promise carries a
                // single value.
                promise.resolve(json.toString())
            } catch (e: Throwable) {
                Log.e(TAG, "addOnion failed", e)
                promise.reject("E_TOR_ADD_ONION", e)
            }
        }
    }

    override fun addOnionWithKey(localPort: Double, privKey: String, promise: Promise) {
        // Re-publish the onion under a previously returned private key.
        io.execute {
            val connection = torService?.torControlConnection
            if (connection == null) {
                promise.reject("E_TOR_NOT_READY", "Tor control connection not available yet")
                return@execute
            }
            try {
                val ports = Collections.singletonMap(ONION_VIRTUAL_PORT, "127.0.0.1:${localPort.toInt()}")
                // Passing the stored key makes Tor bring back the same onion address instead of
                // creating a new one.
                val map = connection.addOnion(privKey, ports)
                val onion = map["onionAddress"] as String?
                if (onion.isNullOrEmpty()) {
                    promise.reject("E_TOR_ADD_ONION", "ADD_ONION (restore) returned no onionAddress")
                    return@execute
                }
                Log.i(TAG, "Re-published onion $onion -> 127.0.0.1:${localPort.toInt()}")
                // The key is unchanged, so only the address is resolved.
                promise.resolve(onion)
            } catch (e: Throwable) {
                Log.e(TAG, "addOnionWithKey failed", e)
                promise.reject("E_TOR_ADD_ONION", e)
            }
        }
    }

    override fun removeOnion(serviceId: String, promise: Promise) {
        io.execute {
            try {
                // Resolves even when no control connection is available.
                torService?.torControlConnection?.delOnion(serviceId)
                promise.resolve(true)
            } catch (e: Throwable) {
                Log.e(TAG, "removeOnion failed", e)
                promise.reject("E_TOR_DEL_ONION", e)
            }
        }
    }

    override fun forgetOnionLookups(promise: Promise) {
        io.execute {
            val connection = torService?.torControlConnection
            if (connection == null) {
                promise.reject("E_TOR_NOT_READY", "Tor control connection not available yet")
                return@execute
            }
            try {
                // NEWNYM tells Tor to use clean circuits for new connections and to drop cached
                // client-side state.
                connection.signal("NEWNYM")
                promise.resolve(true)
            } catch (e: Throwable) {
                Log.e(TAG, "forgetOnionLookups failed", e)
                promise.reject("E_TOR_SIGNAL", e)
            }
        }
    }

    // ----- readiness polling -----

    private fun startPolling() {
        // A scheduled task is kept rather than stacking a second poller.
        if (pollTask != null) return
        // An initial delay of 0 polls at once, then waits 750 ms after each run ends before the
        // next one starts.
        pollTask = poller.scheduleWithFixedDelay({ pollBootstrap() }, 0, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS)
    }

    private fun stopPolling() {
        // cancel(false) lets a tick that is already running finish without interruption.
        pollTask?.cancel(false)
        pollTask = null
    }

    private fun pollBootstrap() {
        val service = torService ?: return
        // Without a control connection getInfo has nothing to query, so the tick is skipped.
        if (service.torControlConnection == null) return
        // An exception or a null reply both end the tick quietly; the next tick tries again.
        val phase = try {
            service.getInfo("status/bootstrap-phase")
        } catch (e: Throwable) {
            return
        } ?: return

        // A phase reply containing PROGRESS=45 and SUMMARY="Loading relay descriptors" gives
        // percent 45 with that summary; a reply without PROGRESS is ignored.
        val percent = PROGRESS_RE.find(phase)?.groupValues?.get(1)?.toIntOrNull() ?: return
        val summary = SUMMARY_RE.find(phase)?.groupValues?.get(1) ?: ""
        if (percent != lastPercent) {
            lastPercent = percent
            // Emits ON at 100 even before the STATUS broadcast arrives; the broadcast then emits
            // ON again.
            val status = if (percent >= 100) "ON" else "STARTING"
            emitStatus(status, percent, summary)
        }
        // Checked outside the change test so a repeated 100 still stops the poll.
        if (percent >= 100) stopPolling()
    }

    // ----- helpers -----

    private fun emitStatus(status: String, percent: Int, summary: String) {
        // Set before emitting so getStatus matches the intended event even if the emit fails.
        lastStatus = status
        val params = Arguments.createMap().apply {
            putString("status", status)
            putInt("bootstrapPercent", percent)
            putString("summary", summary)
        }
        try {
            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("onTorStatus", params)
        } catch (e: Throwable) {
            // JS context may not be attached yet.
            Log.w(TAG, "emitStatus failed (no JS context yet?)", e)
        }
    }

    private fun doUnbind() {
        // Unbinds only after a successful bind; torService is cleared either way so later commands
        // see Tor as not ready.
        if (bound) {
            try {
                reactApplicationContext.unbindService(serviceConnection)
            } catch (e: Throwable) {
                // ignored
            }
            bound = false
        }
        torService = null
    }

    companion object {
        const val NAME = "Tor"
        private const val TAG = "TorModule"

        // Virtual port published on the onion; mapped to 127.0.0.1:<localPort>.
        private const val ONION_VIRTUAL_PORT = 9999
        /**
         * Gap between the end of one poll and the start of the next.
         */
        private const val POLL_INTERVAL_MS = 750L
        /**
         * Captures the integer after PROGRESS=.
         */
        private val PROGRESS_RE = Regex("PROGRESS=(\\d+)")
        /**
         * Captures the quoted SUMMARY text; when it is missing, pollBootstrap uses an empty
         * summary.
         */
        private val SUMMARY_RE = Regex("SUMMARY=\"([^\"]*)\"")
    }
}
