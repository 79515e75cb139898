/*
 * Sends blocking HTTP requests through HttpURLConnection and returns the response body as a
 * string, or null on failure. The short helpers build header maps, adding a JSON Content-Type and
 * an optional Authorization token, and pass them to postRequest or getRequest. Those call the
 * String overload of request, which encodes the body as UTF-8 and hands it to the ByteArray
 * overload that does the network work. After each body is read, that overload adds a PingTrace to
 * NetMetrics.traces. postRequestWithCode is a separate path that also returns the status code and
 * uses its own 15-second timeouts.
 */
package ru.c17.dcu.utils

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import ru.c17.dcu.model.NetMetrics
import ru.c17.dcu.model.PingTrace

class StringLoader {

    companion object {
        /**
         * Milliseconds, used for both connect and read timeouts in request unless a caller passes
         * another value.
         */
        private const val MAX_TIMEOUT = 60000

        fun postRequest(request: String, postData: String): String? {
            return postRequest(request, postData, HashMap())
        }

        fun getRequest(requestStr: String): String? {
            return getRequest(requestStr, HashMap())
        }

        /**
         * Behaves the same as getRequest(request). The empty map is still non-null, so the default
         * headers are sent.
         */
        fun jget(request: String): String? {
            return getRequest(request, HashMap())
        }

        /**
         * The token is sent as the Authorization value exactly as given, so the caller must
         * include any scheme prefix.
         */
        fun aget(request: String, token: String): String? {
            val map = HashMap<String, String>()
            map["Content-Type"] = "application/json"
            map["Authorization"] = token
            return getRequest(request, map)
        }

        fun apost(request: String, token: String, postData: String): String? {
            val map = HashMap<String, String>()
            map["Content-Type"] = "application/json"
            map["Authorization"] = token
            return postRequest(request, postData, map)
        }

        fun jpost(request: String, postData: String): String? {
            val map = HashMap<String, String>()
            map["Content-Type"] = "application/json"
            return postRequest(request, postData, map)
        }

        fun postRequest(request: String, postData: String, properties: Map<String, String>): String? {
            return request(request, postData, "POST", properties)
        }

        /**
         * body holds the error body when the status is outside 2xx, so callers must check code
         * before trusting it.
         */
        data class HttpResult(val code: Int, val body: String)

        fun postRequestWithCode(
            url: String,
            postData: String,
            headers: Map<String, String>
        ): HttpResult? = try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                readTimeout = 15_000
                connectTimeout = 15_000
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                setRequestProperty("X-Client", "Android")
                // Caller headers are set after the defaults, and setRequestProperty replaces a
                // value, so a caller's Content-Type wins.
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
            }
            conn.outputStream.use { it.write(postData.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            /**
             * readText keeps line breaks, unlike the line-joining read in request.
             */
            val body = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            HttpResult(code, body)
        } catch (e: Exception) {
            // Any failure, including one while connecting, gives null rather than a code.
            e.printStackTrace(); null
        }

        fun getRequest(request: String, properties: Map<String, String>): String? {
            // A null ByteArray picks the byte overload and means no request body is sent.
            return request(request, null as ByteArray?, "GET", properties)
        }

        fun request(request: String, postData: String?, method: String, properties: Map<String, String>): String? {
            return try {
                // A null postData stays null, so the request goes out without a body.
                val binArr = postData?.toByteArray(Charsets.UTF_8)
                request(request, binArr, method, properties)
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                request(request, null as ByteArray?, method, properties)
            }
        }

        /**
         * Any non-null properties map, even an empty one, adds the JSON Content-Type and X-Client
         * headers before the caller's entries. A 2xx status reads inputStream; every other code
         * reads errorStream.
         */
        fun request(request: String, postDataBin: ByteArray?, method: String, properties: Map<String, String>?, timeout: Int = MAX_TIMEOUT): String? {
            val reqStart = System.currentTimeMillis()
            try {
                val uc = URL(request).openConnection() as HttpURLConnection
                uc.readTimeout = timeout
                uc.connectTimeout = timeout
                uc.requestMethod = method
                if (properties != null) {
                    uc.setRequestProperty("Content-Type", "application/json")
                    uc.setRequestProperty("X-Client", "Android")
                    // Added after the defaults, so a caller key such as Content-Type overwrites
                    // the JSON default.
                    for (key in properties.keys )
                        uc.setRequestProperty(key, properties[key])
                }

                uc.doInput = true
                if (postDataBin != null) {
                    uc.doOutput = true
                    // Writing the body opens the connection, so the method, timeouts and headers
                    // must all be set before this point.
                    uc.outputStream.use { it.write(postDataBin) }
                } else {
                    uc.doOutput = false
                }

                var answer = ""

                // If reading the status throws, it counts as 200 and the input stream is tried. A
                // failure there falls to the outer catch and returns null.
                val respCode: Int = try {
                    uc.responseCode
                } catch (e: Exception) {
                    e.printStackTrace()
                    200
                }

                // Integer division sorts by status class: 204 / 100 is 2, so it reads inputStream,
                // while 404 reads errorStream.
                val inputStream: InputStream? = if (respCode / 100 == 2) uc.inputStream else uc.errorStream

                // readLine strips line breaks, so a multi-line body is returned joined without
                // them. The platform default charset decodes it. Closing the reader closes the
                // stream, which frees the connection for reuse.
                BufferedReader(InputStreamReader(inputStream)).use { reader ->
                    var line = reader.readLine()
                    while (line != null) {
                        answer += line
                        line = reader.readLine()
                    }
                }

                // The trace covers the time from before the connection opened to after the whole
                // body was read. It is recorded only when reading succeeds; a failed request adds
                // no trace.
                val respEnd = System.currentTimeMillis()
                // A response without the RayID header is logged as "unknown".
                val rayId = uc.getHeaderField("RayID") ?: "unknown"
                val trace = PingTrace(rayId, reqStart, respEnd)
                NetMetrics.traces.add(trace)

                return answer
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }

        }
    }
}
