package net.belteria.cibo

// Nearby stops
private val GetNearbyStopsName ={"getNearbyStops(callback:)"}
