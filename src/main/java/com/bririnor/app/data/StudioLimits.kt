/*
 * Fixed character limits for the name, contact and message fields, plus a messaging link and its
 * display form.
 */
package com.bririnor.app.data

/** Field length limits and contact details for studio messages. */
object StudioLimits {
    const val NAME = 80
    const val CONTACT = 40
    const val MESSAGE = 2000

    const val WHATSAPP_URL = "https://wa.me/447700900123"
    const val WHATSAPP_DISPLAY = "07700 900123"
}
