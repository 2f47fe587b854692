package net.belteria.cibo

// Nearby stops
internal val GetNearbyStopsName ={"getNearbyStops(callback:)"}
