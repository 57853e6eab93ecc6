/*
 * Runs one blocking HTTP(S) call described by a Request and always returns a Response instead of
 * throwing. The Response starts as Failed and becomes Success only when the status is exactly 200.
 * In between, sync sets up the connection with method, timeouts and headers, writes the body for
 * non-GET methods, then copies status, headers and the possibly decompressed body into the
 * Response. Exceptions are mapped to Result codes, the connection is disconnected in finally, and
 * then the shared observer is invoked with the Response, whether it succeeded or failed.
 */
package com.prilerex.hivecore

import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection

internal object Network {
    /**
     * Callback handed every Response just before sync returns, on the calling thread; null means
     * nobody is notified.
     */
    internal var observer: ((Response) -> Unit)? = null

    fun sync(request: Request) : Response {
        // Paths that never reach the 200 check, or get another status, keep this Failed unless a
        // catch block sets a more specific code.
        val response = Response(request = request, result = Result(code = Result.Code.Failed))
        // The request's hash code tags every log line of this call, so lines from calls running at
        // the same time can be told apart.
        val logOpeningTime = "Network [${request.hashCode()}]"
        val startTime = System.nanoTime()

        Logger.coreLog(
            "$logOpeningTime Start network sync at [$startTime] $request"
        )

        // Declared outside the try so finally can disconnect it; it stays null if the URL fails to
        // parse or open.
        var connection: HttpURLConnection? = null
        try {
            val url = URL(request.url)
            connection = url.openConnection() as HttpURLConnection

            if (connection is HttpsURLConnection) {
                // A host is accepted only while the TLS session is still valid and the platform's
                // default verifier also accepts it.
                connection.hostnameVerifier = HostnameVerifier { hostname, session ->
                    Logger.coreLog("$logOpeningTime ($hostname) host verifier: " + session.isValid)
                    session.isValid && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
                }
            }

            connection.requestMethod = request.method.value
            connection.useCaches = false
            connection.instanceFollowRedirects = true
            // Timeouts are given in seconds and converted to milliseconds, e.g. 30 becomes 30000;
            // 0 means no timeout for HttpURLConnection, and a negative value throws
            // IllegalArgumentException.
            connection.readTimeout = request.readTimeoutSeconds * 1000
            connection.connectTimeout = request.connectTimeoutSeconds * 1000

            // setRequestProperty replaces earlier values for a key, while the three fixed headers
            // below use addRequestProperty and are added alongside a caller header of the same
            // name.
            request.header.forEach {
                connection.setRequestProperty(it.key, it.value)
            }
            connection.addRequestProperty("Content-Type", request.contentType.value)
            connection.addRequestProperty("Connection", "close")
            connection.addRequestProperty("HiveCore-Agent", "Hive_Core_v16.3.2")

            when(request.method) {
                Request.MethodType.GET -> {
                    connection.doOutput = false
                }
                else -> {
                    // Content-Length is fixed to the body size, so the whole array must be
                    // written. Opening outputStream already connects, so the later connect() has
                    // no further effect for these methods.
                    connection.setFixedLengthStreamingMode(request.body.size)
                    connection.doOutput = true
                    connection.outputStream.use {
                        it.write(request.body)
                        it.flush()
                    }
                }
            }

            connection.connect()

            // Reading responseCode blocks until the status line arrives; it is -1 when the reply
            // is not valid HTTP.
            response.httpStatusCode = connection.responseCode
            response.result.message = connection.responseMessage
            Logger.coreLog(
                "$logOpeningTime response [HttpStatusCode] : ${response.httpStatusCode} [Message] : ${response.result.message}"
            )

            // Other 2xx statuses such as 204 leave the code at Failed.
            if (response.httpStatusCode == 200) response.result.code = Result.Code.Success

            val headerBuffer = StringBuffer()
            // The status line appears under a null key, so it is logged but skipped for
            // response.header; for headers with several values only the first is kept.
            connection.headerFields.forEach { element ->
                val key = element.key
                val value = element.value
                key?.let { response.header[key] = value[0] }
                headerBuffer.append("\n [$key] = [${value[0]}]")
            }
            Logger.coreLog(
                "$logOpeningTime response [Header Fields] : $headerBuffer"
            )

            Logger.coreLog(
                "$logOpeningTime response [Content Encoding Type] : ${connection.contentEncoding}"
            )

            // getInputStream throws for error statuses (400 and above), so getOrElse falls back to
            // errorStream, which carries the server's error body.
            runCatching {
                when {
                    connection.contentEncoding.equals("gzip", true) -> GZIPInputStream(connection.inputStream)
                    // Inflater(false) expects zlib-wrapped deflate data, not raw deflate.
                    connection.contentEncoding.equals("deflate", true) -> InflaterInputStream(connection.inputStream, Inflater(false))
                    else -> connection.inputStream
                }
            }.getOrElse {
                Logger.coreLog("$logOpeningTime response [ErrorStream] : $it")
                connection.errorStream
            }.buffered().use {
                it.readBytes()
            }.let { content ->
                val contentTypeMessage = when {
                    connection.contentType == null -> "No Content Type"
                    connection.contentType.contains("text/plain", true)
                            || connection.contentType.contains("text/html", true)
                            || connection.contentType.contains("json", true) -> {
                        String(content)
                    }
                    else -> "Can't human-readable content type: ${connection.contentType}"
                }

                Logger.coreLog(
                    "$logOpeningTime response [Content] : \n$contentTypeMessage"
                )

                response.content = content
            }
            val endTime = System.nanoTime()
            // Nanoseconds divided by 1,000,000 give whole milliseconds, e.g. 1,234,567,890 ns
            // becomes 1234 ms; latency is set only when no exception occurred.
            val ranTime = (endTime - startTime) / 1000000
            response.latency = ranTime
            Logger.coreLog("$logOpeningTime network sync ended at $endTime. It took $ranTime milliseconds.")

        } catch (e: IllegalArgumentException) {
            val message = "$logOpeningTime IllegalArgumentException(${request.url}) : $e"
            Logger.coreLog(message, Logger.LogType.Error)
            response.result.code = Result.Code.InvalidParameters
            response.result.message = message
        } catch (e: MalformedURLException) {
            val message = "$logOpeningTime Invalid Url(${request.url}) : $e"
            Logger.coreLog(message, Logger.LogType.Error)
            response.result.code = Result.Code.InvalidParameters
            response.result.message = message
        } catch (e: SocketTimeoutException) {
            val message = "$logOpeningTime SocketTimeoutException(${request.url}) : $e"
            Logger.coreLog(message, Logger.LogType.Error)
            response.result.code = Result.Code.Timeout
            response.result.message = message
        } catch (e: Exception) {
            // Appends rather than replaces, so a status message already read before the failure is
            // kept in front of the error text.
            val message = "$logOpeningTime Exception(${request.url}) : $e"
            Logger.coreLog(message, Logger.LogType.Error)
            response.result.code = Result.Code.Unknown
            response.result.message =  response.result.message + "\n $message"
        } catch (e: Throwable) {
            val message = "$logOpeningTime Throwable(${request.url}) : $e"
            Logger.coreLog(message, Logger.LogType.Error)
            response.result.code = Result.Code.Unknown
            response.result.message =  response.result.message + "\n $message"
        } finally {
            // Errors from disconnect are swallowed so they cannot replace the result already
            // built.
            try {
                connection?.disconnect()
            } catch (e: Exception) { }
        }

        observer?.invoke(response)

        return response
    }

}
