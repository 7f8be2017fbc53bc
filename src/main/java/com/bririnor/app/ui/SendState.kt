/*
 * The four stages of a send, carrying no data.
 */
package com.bririnor.app.ui

private enum class SendState { Idle, Sending, Sent, Failed }
