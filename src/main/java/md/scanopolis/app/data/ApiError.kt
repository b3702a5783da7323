package md.scanopolis.app.data

/**
 * A failed request: [code] is the server's detail code (or "http_<status>", "offline"), and
 * [message] is the text shown to the player.
 */
class ApiError(val code: String, override val message: String) : Exception(message)
