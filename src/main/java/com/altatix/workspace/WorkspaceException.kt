package com.altatix.workspace

/** A failure with an HTTP-like [status]: 404 nothing there, 409 conflict, 400 bad input, 503 not available here. */
class WorkspaceException(val status: Int, message: String) : RuntimeException(message)
