/*
 * Holds the app-wide, reassignable translation source, defaulting to I18nDefaultImpl.
 */
package net.belteria.cibo.util

var i18n : I18nSource = I18nDefaultImpl()
