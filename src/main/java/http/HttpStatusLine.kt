package http

import protocols.HttpProtocol

/** A parsed response status line, such as "HTTP/1.1 200 OK". */
data class HttpStatusLine(val protocol: HttpProtocol, val code: Int, val message: String)
