package com.mellarex.app.ui

/** One spot: its position, mark and draw parameters. */
internal data class Spot(val x: Float, val y: Float, val m: Int, val s: Float, val a: Float)
