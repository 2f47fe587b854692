package net.belteria.cibo

// OrderWindows
internal val GetOrderWindowsName = {"getOrderWindows(callback:)"}
