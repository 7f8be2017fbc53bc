/*
 * Names two visual variants a button can be drawn with.
 */
package com.bririnor.app.tv

enum class BtnStyle { Lilac, Ink }
