/*
 * Exception holding a message plus an alreadySent flag for callers to inspect.
 */
package com.bririnor.app.data

class HeartException(message: String, val alreadySent: Boolean) : Exception(message)
