/*
 * Holds a file-private log tag, and @file:JvmName sets the Java facade class name.
 */
@file:JvmName("SupervisorKt")

package net.belteria.cibo.supervisor

private const val logTag = "Supervisor"
