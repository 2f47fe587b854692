/*
 * Runs a foreground service that builds its own controller from the "url", "organization" and
 * "client" extras of its start intent, then posts an ongoing notification and calls
 * startForeground. In-process clients bind through LocalBinder to get the service instance, reach
 * its controller and replace the notification via updateServiceNotification. The controller exists
 * only after onStartCommand has run, so clients must start the service before they use what they
 * get from binding.
 */
package net.belteria.cibo.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder

import net.belteria.cibo.Controller
import net.belteria.cibo.ControllerFactory

class ForegroundService : Service() {

    /**
     * Used both to create the channel and to build each notification on API 26+, so both places
     * must use the same value.
     */
    private val channelId = "net.belteria.cibo.service.ForegroundService"
    /**
     * Shared by startForeground and notify, so every update replaces the foreground notification
     * instead of adding a second one.
     */
    private val serviceId = 61997

    /**
     * Set on each start command; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var controller: Controller

    /**
     * Hands out the service object itself, which only works for clients in the same process.
     */
    inner class LocalBinder : Binder() {
        val service: ForegroundService
            get() = this@ForegroundService
    }

    private val binder = LocalBinder()

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Returning false means onRebind is not called when clients bind again later.
        return false
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // All three extras are required and come from Proxy.startService; a missing one throws
        // NullPointerException.
        val url = intent?.getStringExtra("url")!!
        val organization = intent.getStringExtra("organization")!!
        val client = intent.getStringExtra("client")!!

        val config = ControllerFactory.getConfig(organization, client, url, this)
        controller = ControllerFactory.createController(config, this)

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26; creating an already existing channel again
        // has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    "CiBo ForegroundService",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }

        val notification = defaultServiceNotificationBuilder.buildServiceStartedNotification(
            this,
            createNotificationBuilder()
        )

        // Must follow startForegroundService promptly, or the system stops the app.
        startForeground(serviceId, notification)
        // If the system kills the service, it is not recreated.
        return START_NOT_STICKY
    }

    private fun createNotificationBuilder(): Notification.Builder {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Notification.Builder(this, channelId).apply {
                setCategory(Notification.CATEGORY_SERVICE)
                setOngoing(true)
            }
        } else {
            @Suppress("DEPRECATION")
            return Notification.Builder(this).apply {
                setCategory(Notification.CATEGORY_SERVICE)
                setOngoing(true)
            }
        }
    }

    /**
     * The caller supplies the content through a lambda and gets a fresh builder that is already
     * set up with the channel, category and ongoing flag.
     */
    internal fun updateServiceNotification(build: (Context, Notification.Builder) -> Notification) {
        val notification = build(this, createNotificationBuilder())
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(serviceId, notification)
    }

}
