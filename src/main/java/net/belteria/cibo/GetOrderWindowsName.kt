package net.belteria.cibo

// OrderWindows
private val GetOrderWindowsName = {"getOrderWindows(callback:)"}
