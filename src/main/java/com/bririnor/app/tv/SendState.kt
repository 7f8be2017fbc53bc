/*
 * Gives four send states with no attached note payload.
 */
package com.bririnor.app.tv

private enum class SendState { Idle, Sending, Sent, Failed }
