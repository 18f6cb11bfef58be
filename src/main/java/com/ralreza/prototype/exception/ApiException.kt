/*
 * Exception carrying the server's result code alongside its message text.
 */
package com.ralreza.prototype.exception

class ApiException(val code: Int, msg: String?) : Exception(msg)
