/*
 * Implements Controller by wrapping an in-process controller for tokens, state and queries, while
 * sending trip actions (check-in, check-out, cancel, resume, notification actions) to the
 * controller owned by ForegroundService. It listens as a delegate to the wrapped controller and,
 * once bound, to the service's controller, and forwards every event to its own delegates.
 * startService starts and binds the service and runs a queued action when the connection arrives.
 * stopService tears everything down after check-out, after a failed check-in, or after a check-out
 * failure that leaves the user checked out. While no service is bound, trip actions other than
 * checkIn and resumeCurrentTrip do nothing.
 */
package net.belteria.cibo.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder

import net.belteria.cibo.BestPriceResult
import net.belteria.cibo.CheckInData
import net.belteria.cibo.CheckOutData
import net.belteria.cibo.CiBoTicketDetails
import net.belteria.cibo.Controller
import net.belteria.cibo.Error
import net.belteria.cibo.MyTicket
import net.belteria.cibo.Notification
import net.belteria.cibo.OrderWindow
import net.belteria.cibo.Stop
import net.belteria.cibo.Ticket
import net.belteria.cibo.configuration.Configuration
import net.belteria.common.logger.Logging

/**
 * config supplies the extras that the service needs to build its own controller; ctx starts and
 * binds the service.
 */
class Proxy(
    private val controller: Controller,
    private val config: Configuration,
    private val ctx: Context
) : Controller, Controller.Delegate {

    /**
     * Registers here so events from the wrapped controller reach this proxy's delegates even
     * before any service is bound.
     */
    init {
        controller.addDelegate(this)
    }

    /**
     * Set in onServiceConnected and cleared in stopService; while it is null, every call of the
     * form service?.controller?.x() does nothing.
     */
    private var service: ForegroundService? = null

    /**
     * True only after bindService succeeded, so unbindService is called only for a live binding.
     */
    private var isBound = false

    /**
     * A set, so adding the same delegate twice keeps one entry.
     */
    private val delegates = mutableSetOf<Controller.Delegate>()

    override fun addDelegate(delegate: Controller.Delegate) {
        delegates.add(delegate)
    }

    override fun removeDelegate(delegate: Controller.Delegate) {
        delegates.remove(delegate)
    }

    override fun setAccessToken(accessToken: String, expiresIn: Long): Error? {
        return controller.setAccessToken(accessToken, expiresIn)
    }

    override fun deleteAccessToken() {
        controller.deleteAccessToken()
    }

    override val accessToken: String?
        get() = controller.accessToken

    override fun checkIn(withData: CheckInData) {
        // Check-in is deferred until the binding connects, because it needs the service's
        // controller.
        startService {
            service?.controller?.checkIn(withData)
        }
    }

    override fun checkOut() {
        // Unlike checkIn, this does not start the service and is silently dropped if none is
        // bound.
        service?.controller?.checkOut()
    }

    override fun checkOut(stop: Stop) {
        service?.controller?.checkOut(stop)
    }

    override val isCheckedIn: Boolean
        get() = controller.isCheckedIn

    override fun cancelCheckIn(callback: (Error?) -> Unit) {
        service?.controller?.cancelCheckIn(callback)
    }

    /**
     * Returns whether the wrapped controller reports checked in. It starts the service only when
     * none is bound, for example checked in with service null: it starts and binds, returns true
     * at once, and resumes on the service's controller after connecting.
     */
    override fun resumeCurrentTrip(): Boolean {
        if (controller.isCheckedIn) {
            if (service == null) {
                startService {
                    service?.controller?.resumeCurrentTrip()
                }
            } else {
                Logging.logger("CiBo").debug("resumeCurrentTrip") { "Service is already running." }
            }
            return true
        } else {
            return false
        }
    }

    override fun getServerTimeDifference(callback: (Int) -> Unit) {
        controller.getServerTimeDifference(callback)
    }

    override fun getNearbyStops(callback: (List<Stop>, Error?) -> Unit) {
        controller.getNearbyStops(callback)
    }

    override val currentCheckInData: CheckInData?
        get() = controller.currentCheckInData

    override val currentTicket: Ticket?
        get() = controller.currentTicket

    override fun getOrderWindows(callback: (List<OrderWindow>?, Error?) -> Unit) {
        controller.getOrderWindows(callback)
    }

    override fun getMyTickets(
        orderWindowId: Long,
        callback: (List<MyTicket>?, Long, Error?) -> Unit
    ) {
        controller.getMyTickets(orderWindowId, callback)
    }

    override fun getMyTickets(
        from: String,
        to: String,
        index: Int,
        maxNumber: Int,
        callback: (List<MyTicket>?, Error?) -> Unit
    ) {
        controller.getMyTickets(from, to, index, maxNumber, callback)
    }

    override fun getBestPrice(from: String, to: String, callback: (List<BestPriceResult>?, Error?) -> Unit) {
        controller.getBestPrice(from, to, callback)
    }

    override fun getCiBoTicketDetails(
        ticketOrderID: Long,
        callback: (CiBoTicketDetails?, Error?) -> Unit
    ) {
        controller.getCiBoTicketDetails(ticketOrderID, callback)
    }

    override fun getTicketDetails(ticketId: Long, callback: (MyTicket?, Error?) -> Unit) {
        controller.getTicketDetails(ticketId, callback)
    }

    override fun handleNotificationAction(notificationCode: Int, actionCode: Int) {
        service?.controller?.handleNotificationAction(notificationCode, actionCode)
    }

    override val logFilePath: String
        get() = controller.logFilePath

    /**
     * The notification update runs inside the loop, once before each delegate is told.
     */
    override fun onDidCheckIn(forRequest: CheckInData, ticket: Ticket) {
        delegates.forEach {
            updateServiceNotification(forRequest, ticket)
            it.onDidCheckIn(forRequest, ticket)
        }
    }

    override fun onDidCheckOut(data: CheckOutData, checkInData: CheckInData) {
        delegates.forEach {
            it.onDidCheckOut(data, checkInData)
        }
        // Delegates are told first, while the service and its controller are still reachable.
        stopService()
    }

    override fun onCheckOutFailed(error: Error) {
        delegates.forEach {
            it.onCheckOutFailed(error)
        }
        // Stops the service only if the check-out failure left the user checked out.
        when {
            !isCheckedIn ->
                stopService()
        }
    }

    override fun onCheckInFailed(error: Error) {
        delegates.forEach {
            it.onCheckInFailed(error)
        }
        // Any failed check-in ends the service, unlike a failed check-out.
        stopService()
    }

    override fun onDisplayNotification(notification: Notification) {
        delegates.forEach {
            it.onDisplayNotification(notification)
        }
    }

    override fun onDidLogin() {
        delegates.forEach {
            it.onDidLogin()
        }
    }

    override fun onLoginFailed(error: Error) {
        delegates.forEach {
            it.onLoginFailed(error)
        }
    }

    override fun onDidLogout() {
        delegates.forEach {
            it.onDidLogout()
        }
    }

    /**
     * Does nothing while no service is bound.
     */
    private fun updateServiceNotification(checkInData: CheckInData, ticket: Ticket) {
        service?.updateServiceNotification { context, builder ->
            defaultServiceNotificationBuilder.buildUserCheckedInNotification(
                context,
                checkInData,
                ticket,
                builder
            )
        }
    }

    /**
     * On API 26+ the service has to be started with startForegroundService. Binding with flags 0
     * does not create the service, so the start call before it is what brings the service up.
     */
    private fun startService(callback: () -> Unit) {
        val intent = Intent(ctx, ForegroundService::class.java).apply {
            putExtra("url", config.baseUrl)
            putExtra("organization", config.organization)
            putExtra("client", config.client)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(intent)
        } else {
            ctx.startService(intent)
        }
        // Stored before binding so that onServiceConnected finds it; a second call before
        // connecting replaces the pending action.
        connection.callback = callback
        if (ctx.bindService(intent, connection, 0)) {
            isBound = true
        }
    }

    private fun stopService() {
        // Detaches first so the stopping service's controller sends no further events to this
        // proxy.
        service?.controller?.apply {
            removeDelegate(this@Proxy)
        }
        // true also removes the ongoing notification.
        service?.stopForeground(true)
        service?.stopSelf()
        // Unbinds only while bound; unbindService throws IllegalArgumentException otherwise.
        if (isBound) {
            ctx.unbindService(connection)
            isBound = false
        }
        service = null
    }

    /**
     * Keeps a single pending action and runs it once after the binder arrives.
     */
    private val connection = object : ServiceConnection {

        var callback: (() -> Unit)? = null

        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            // The cast succeeds only for the in-process LocalBinder; otherwise service stays null
            // and the pending action runs with its calls doing nothing.
            val foregroundService = (service as? ForegroundService.LocalBinder)?.service
            foregroundService?.controller?.apply {
                addDelegate(this@Proxy)
            }
            this@Proxy.service = foregroundService
            callback?.invoke()
            // Cleared so that a later reconnection does not run the same action again.
            callback = null
        }

        override fun onServiceDisconnected(className: ComponentName?) {
            // ignored
        }
    }
}
