package net.belteria.cibo

// MARK: - checked in
internal val IsCheckedInName ={"isCheckedIn()"}
