@file:JvmName("ManagedApp")

package host

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.LocationManager
import android.os.Looper
import java.util.Base64
import java.time.LocalDate
import net.belteria.cibo.CheckInData
import net.belteria.cibo.ControllerFactory
import net.belteria.cibo.Stop
import org.robolectric.Shadows.shadowOf
import server.CiBoBackend

/**
 * The managed app's part of the start, as one short example of what its C# code does with the
 * CiBo library: the controller against the CiBo backend stand-in, with the app's wrapper
 * zennolia.Controller as delegate; a token, a check-in, a check-out and the tickets of the day.
 * The token is an unsigned JWT standing in for the sign-in service's.
 */
fun checkInAndOut(app: Application) {
    val backend = CiBoBackend().apply { start() }
    // The user grants the location permission; the GPS is on.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    app.getSharedPreferences("net.belteria.cibo", Context.MODE_PRIVATE).edit().putBoolean("CreateNonServiceController", true).commit()
    try {
        val controller = ControllerFactory.create("belteria", "app", backend.url, app, zennolia.Controller())!!
        controller.setAccessToken(token(), 86_400)
        controller.checkIn(CheckInData(Stop("Essen Hauptbahnhof", "de:05113:9289", lat = 51.45105, lon = 7.01305), 1, 0, 0, 0, false))
        awaitCall("n_onDidCheckIn")
        controller.checkOut(Stop("Essen Rathaus", "de:05113:9001", lat = 51.45400, lon = 7.01300))
        awaitCall("n_onDidCheckOut")
        val today = LocalDate.now().toString()
        @Suppress("UNCHECKED_CAST")
        controller.getMyTickets(today, today, 0, 10, zennolia.Controller_Function2Handler() as (List<net.belteria.cibo.MyTicket>?, net.belteria.cibo.Error?) -> Unit)
        awaitCall("n_invoke")
    } finally {
        backend.stop()
    }
}

private fun token(): String {
    fun part(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.encodeToByteArray())
    return part("""{"alg":"none","typ":"JWT"}""") + "." +
        part("""{"sub":"user-1","exp":${System.currentTimeMillis() / 1000 + 86_400},"name":"Erika Muster"}""") + ".unsigned"
}

/** Runs the main looper until the host stand-in received a call of [method]. */
private fun awaitCall(method: String) {
    val from = mono.android.Runtime.log.size
    val end = System.currentTimeMillis() + 20_000
    while (mono.android.Runtime.log.drop(from).none { " $method " in it }) {
        check(System.currentTimeMillis() < end) { "no $method" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
