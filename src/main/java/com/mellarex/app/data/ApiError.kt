package com.mellarex.app.data

/** Thrown for any non-2xx response or transport failure; [message] is user-friendly. */
class ApiError(message: String, val status: Int = 0) : Exception(message)
