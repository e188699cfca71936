/*
 * Runs the device side of a code-based pairing with a cloud library over HTTPS. The caller first
 * calls start, which sends an optional cleaned model name and returns a display code and a poll
 * secret. It then calls poll with both values until it gets Approved with a token, Expired or
 * NotFound. Both calls go through post, which sends JSON to a path resolved against the base URI
 * and returns the status and the UTF-8 body. Network IOExceptions, unexpected statuses and
 * malformed replies become a CloudException with a user-facing Portuguese message.
 */
package br.com.lanletia.fliper

import java.io.IOException
import java.net.URI

/**
 * Fala com a biblioteca na nuvem pelas rotas públicas de pareamento.
 * Síncrono — chame de uma thread de background.
 *
 * Invariantes de segurança, de propósito sem exceção:
 *  - Só HTTP canônico (sem userinfo/query) e esquema https;
 *  - o token NUNCA sai daqui no corpo de exceção nem em log.
 */
class PairingClient(
  private val base: URI,
  private val http: Http = Http.HTTPS,
) {
  init {
    // Rejects at construction any base that is not https or that carries user info or a query, so
    // requests are never resolved from such a base.
    require(base.scheme == "https" && base.userInfo == null && base.rawQuery == null) {
      "Endereço da biblioteca deve ser HTTPS"
    }
  }

  data class Start(
    val code: String,
    val pollSecret: String,
    val expiresInSeconds: Int,
    val intervalSeconds: Int,
  )

  sealed class Poll {
    object Pending : Poll()
    class Approved(val token: String, val name: String) : Poll() {
      // O toString omite o token para ele não cair em log ou mensagem de erro.
      override fun toString() = "Approved(name=$name)"
    }
    object Expired : Poll()
    object NotFound : Poll()
  }

  fun start(model: String?): Start {
    // Keeps only letters, digits and the characters ` ._()-`, cuts the result to 40 characters,
    // then trims it. An empty result becomes null, for example "AFT\"Mm" becomes "AFTMm". Dropping
    // quotes and backslashes keeps the hand-built JSON well-formed.
    val clean = model?.filter { it.isLetterOrDigit() || it in " ._()-" }
      ?.take(40)?.trim()?.ifEmpty { null }
    val body = if (clean == null) "{}" else """{"model":"$clean"}"""
    val (status, reply) = post("/v1/pair/start", body)
    if (status != 200) fail(status)
    val json = Json.parse(reply) as? Map<*, *> ?: throw invalid()
    // A missing or non-numeric expiresIn defaults to 600 and interval defaults to 3. Both are then
    // clamped, so an expiresIn of 5 becomes 30 and an interval of 60 becomes 30.
    return Start(
      code = (json["code"] as? String)?.takeIf { CODE.matches(it) } ?: throw invalid(),
      pollSecret = (json["pollSecret"] as? String)?.takeIf { TOKEN.matches(it) } ?: throw invalid(),
      expiresInSeconds = ((json["expiresIn"] as? Number)?.toInt() ?: 600).coerceIn(30, 3600),
      intervalSeconds = ((json["interval"] as? Number)?.toInt() ?: 3).coerceIn(2, 30),
    )
  }

  fun poll(code: String, pollSecret: String): Poll {
    // Cuts each value down to its allowed characters before putting it into the JSON string, so a
    // secret of "ab\"c" is sent as "abc" and cannot break the quoting.
    val body = """{"code":"${code.filter { it.isLetterOrDigit() || it == '-' }}",""" +
      """"pollSecret":"${pollSecret.filter { it.isLetterOrDigit() || it in "-_" }}"}"""
    val (status, reply) = post("/v1/pair/poll", body)
    // Statuses 202, 410 and 404 map to states without reading the body. A 200 reply must carry a
    // token that matches TOKEN. A missing or blank name falls back to a default label, and any
    // other name is trimmed and cut to 40 characters.
    return when (status) {
      202 -> Poll.Pending
      410 -> Poll.Expired
      404 -> Poll.NotFound
      200 -> {
        val json = Json.parse(reply) as? Map<*, *> ?: throw invalid()
        Poll.Approved(
          token = (json["token"] as? String)?.takeIf { TOKEN.matches(it) } ?: throw invalid(),
          name = (json["name"] as? String)?.trim()?.take(40)?.takeIf { it.isNotEmpty() }
            ?: "este aparelho",
        )
      }
      else -> fail(status)
    }
  }

  private fun post(path: String, body: String): Pair<Int, String> {
    val resp = try {
      http.request(
        "POST",
        base.resolve(path),
        mapOf("Content-Type" to "application/json"),
        body.toByteArray(Charsets.UTF_8),
      )
    } catch (e: IOException) {
      // Only IOException is converted here, and it is attached as the cause.
      throw CloudException("Sem internet ou servidor fora do ar. Confira a rede do Fire TV; o Fliper tenta de novo sozinho.", e)
    }
    // use closes the body stream even if reading throws, and the return inside the lambda exits
    // post directly.
    resp.body.use { return resp.status to it.readBytes().toString(Charsets.UTF_8) }
  }

  private fun invalid() = CloudException("Resposta estranha do servidor. Tente de novo daqui a pouco.")

  /**
   * Returns Nothing, so it can stand in expression positions such as the else branch of poll.
   * Statuses 429 and 503 get their own messages, any other status gets a generic message that
   * includes the code, and the status is kept on the exception.
   */
  private fun fail(status: Int): Nothing = throw CloudException(
    when (status) {
      429 -> "Muitas tentativas seguidas. Espere um minuto e tente de novo."
      503 -> "A ativação por código ainda não está ligada neste servidor."
      else -> "O servidor respondeu com erro ($status). Tente de novo mais tarde."
    },
    status = status,
  )

  companion object {
    // Two hyphen-joined groups of four characters from A–Z and 2–9, without I, L, O, 0 or 1, for
    // example "ABCD-2345".
    val CODE = Regex("[A-HJKMNP-Z2-9]{4}-[A-HJKMNP-Z2-9]{4}")
    // Used for both poll secrets and tokens: 24 to 200 URL-safe characters.
    private val TOKEN = Regex("[A-Za-z0-9_-]{24,200}")
  }
}
