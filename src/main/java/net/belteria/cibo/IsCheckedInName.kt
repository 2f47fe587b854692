package net.belteria.cibo

// MARK: - checked in
private val IsCheckedInName ={"isCheckedIn()"}
