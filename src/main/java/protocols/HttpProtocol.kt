/*
 * A parsed ICY status line is reported as HTTP_1_0.
 */
package protocols

/** The HTTP versions that a status line can name. */
enum class HttpProtocol {
    HTTP_1_0,
    HTTP_1_1,
}
