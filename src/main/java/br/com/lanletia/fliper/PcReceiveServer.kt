/*
 * Runs a small blocking HTTP/1.1 server on its own threads: start binds the port and spawns one
 * daemon thread per accepted socket, which parses the request line and headers by hand and
 * dispatches on method and path. Every POST first passes a PIN check whose counters are shared by
 * all connections and guarded by this object's monitor; reaching the limit locks the server and
 * closes the listening socket. File requests are classified through PcReceive, checked for space
 * and, for uploads, written by PcReceiver under the work lock, one at a time. A save sets dirty,
 * which finishNow turns into a reindex under the same lock. Progress and outcomes go to onEvent
 * from the connection threads.
 */
package br.com.lanletia.fliper

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.Collections
import kotlin.concurrent.thread

/**
 * Servidor HTTP simples da tela “Receber do PC”, na porta [PcReceive.PORT] da rede local.
 *
 * `GET /` devolve a página ([page]). Os demais pedidos são `POST`, com o PIN no cabeçalho
 * `X-Pin` e os dados do arquivo na query (`nome`, `caminho`, `tamanho`, `console`):
 * - `/entrar`: só confere o PIN;
 * - `/conferir`: diz se o arquivo entra (`ok`), precisa de um console (`perguntar`, com as
 *   opções) ou fica de fora (`recusado`, com o motivo), sem mandar o conteúdo;
 * - `/enviar`: o corpo é o arquivo, com `Content-Length` igual ao tamanho exato;
 * - `/fim`: o lote acabou; reindexa a biblioteca se algo chegou.
 * Errar o PIN [PcReceive.MAX_PIN_FAILURES] vezes tranca o servidor.
 */
class PcReceiveServer(
    private val pin: String,
    private val page: () -> ByteArray,
    private val receiver: PcReceiver,
    private val onEvent: (Event) -> Unit,
    private val refresh: () -> String,
) {
    /**
     * Events fire on connection threads. For one upload the order is Started, then Progress, then
     * Done or Failed; a file refused before its body is read gets Done with no Started. Locked
     * fires once, from the request that crossed the limit.
     */
    sealed class Event {
        object Connected : Event()
        data class Started(val name: String, val console: String, val total: Long) : Event()
        data class Progress(val name: String, val bytes: Long) : Event()
        data class Done(val console: String, val outcome: PcReceiver.Outcome) : Event()
        data class Failed(val name: String, val reason: String) : Event()
        object Locked : Event()
        object Indexing : Event()
        data class Indexed(val message: String) : Event()
    }

    /** Algo foi gravado e a biblioteca ainda não foi reindexada. */
    @Volatile
    var dirty = false
        private set

    /**
     * Kept so that both close() and the PIN lockout can close the listening socket from other
     * threads.
     */
    private var socket: ServerSocket? = null
    /**
     * Each connection thread adds and removes itself; close() still holds the set's monitor while
     * iterating, as a synchronized set needs for iteration.
     */
    private val connections = Collections.synchronizedSet(HashSet<Socket>())
    /**
     * Changed only under synchronized(this) in handle; it counts wrong PINs from all connections
     * and is never reset, so the limit covers the whole life of the server.
     */
    private var failures = 0
    private var locked = false

    /** Um arquivo por vez chega ao disco; a reindexação espera o que estiver gravando. */
    private val work = Any()

    /** Abre a porta e começa a aceitar conexões; devolve a porta. */
    fun start(): Int {
        // Created unbound so that reuseAddress takes effect before bind, letting a restarted
        // server take the port again right away.
        val s = ServerSocket()
        s.reuseAddress = true
        s.bind(InetSocketAddress(PcReceive.PORT))
        socket = s
        // The loop ends when accept throws, which happens once close() or the lockout closes the
        // socket; runCatching turns that into null and break.
        thread(isDaemon = true, name = "fliper-receber") {
            while (!s.isClosed) {
                val c = runCatching { s.accept() }.getOrNull() ?: break
                // One thread per connection, so a slow upload never blocks new connections from
                // being accepted; writes still queue on the work lock.
                thread(isDaemon = true, name = "fliper-receber-conexao") { serve(c) }
            }
        }
        return s.localPort
    }

    /** Para de ouvir e derruba as conexões abertas (um envio pela metade tem o parcial apagado). */
    fun close() {
        // Closing the listener first stops new connections; closing each open socket then makes
        // blocked reads in serve throw, and every thread removes itself in its finally block.
        runCatching { socket?.close() }
        synchronized(connections) { connections.forEach { runCatching { it.close() } } }
    }

    /** Reindexa agora se algo chegou; devolve a mensagem da biblioteca, ou null sem nada novo. */
    fun finishNow(): String? = synchronized(work) {
        // dirty is cleared before refresh runs, so a failed refresh is not repeated by the next
        // call; the failure text becomes the returned message.
        if (!dirty) return null
        dirty = false
        onEvent(Event.Indexing)
        val message = runCatching { refresh() }
            .getOrElse { "Não deu para atualizar a biblioteca: ${it.message}" }
        onEvent(Event.Indexed(message))
        message
    }

    private fun serve(c: Socket) {
        // Registered before any read, so close() can reach a connection that is still blocked in
        // handle.
        connections.add(c)
        try {
            c.use {
                // A client that stalls for 30 seconds mid-request makes a read throw, which is
                // logged like any other dropped connection.
                it.soTimeout = 30_000
                handle(BufferedInputStream(it.getInputStream()), it.getOutputStream())
            }
        } catch (e: Exception) {
            Log.w("FliperReceber", "conexão caiu", e)
        } finally {
            connections.remove(c)
        }
    }

    private fun handle(input: InputStream, out: OutputStream) {
        // The request line is split on spaces, so for "POST /enviar?nome=a HTTP/1.1" request[0] is
        // the method and request[1] the target. A closed stream or a line with no space ends the
        // connection with no reply.
        val request = Ipv4Https.readLine(input)?.split(' ') ?: return
        if (request.size < 2) return
        val headers = HashMap<String, String>()
        // Header names are trimmed and lower-cased, so lookups such as "x-pin" ignore case. A
        // repeated header keeps its last value, and lines with no colon or a leading one are
        // skipped. The blank line ends the loop and leaves input at the first byte of the body.
        while (true) {
            val line = Ipv4Https.readLine(input) ?: return
            if (line.isEmpty()) break
            val i = line.indexOf(':')
            if (i > 0) headers[line.substring(0, i).trim().lowercase()] = line.substring(i + 1).trim()
        }
        val path = request[1].substringBefore('?')
        // Pairs with no '=' are dropped and both sides are URL-decoded, so "?nome=Jogo%20A&x"
        // gives {nome=Jogo A}; a repeated key keeps its last value.
        val query = request[1].substringAfter('?', "").split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        // The page needs no PIN; every other path must be a POST.
        if (request[0] == "GET" && (path == "/" || path == "/index.html"))
            return reply(out, 200, page(), "text/html; charset=utf-8")
        if (request[0] != "POST") return reply(out, 404, json("erro", "não encontrado"))

        // PIN errado conta para o bloqueio; ao chegar no limite, para de ouvir.
        var justLocked = false
        // Under the monitor, concurrent wrong guesses each count, and only one of them can set
        // locked; once locked, even the right PIN is refused.
        val pinOk = synchronized(this) {
            if (locked) false
            else PcReceive.pinMatches(pin, headers["x-pin"]) || run {
                failures++
                if (failures >= PcReceive.MAX_PIN_FAILURES) {
                    locked = true
                    justLocked = true
                    // Only the listener is closed: connections already open keep running and are
                    // answered 423.
                    runCatching { socket?.close() }
                }
                false
            }
        }
        if (!pinOk) {
            // With a limit of 5, the fourth wrong PIN gets 403 with restam 1 and the fifth gets
            // 423.
            if (locked) reply(out, 423, json("erro", "PIN errado muitas vezes: a TV parou de receber"))
            else reply(out, 403, json("erro", "PIN errado").put("restam", PcReceive.MAX_PIN_FAILURES - failures))
            // Raised after the reply is written, and only by the request that set locked.
            if (justLocked) onEvent(Event.Locked)
            return
        }

        // /fim may wait for an upload that holds the work lock before it can answer.
        when (path) {
            "/entrar" -> {
                onEvent(Event.Connected)
                reply(out, 200, json("resultado", "ok"))
            }
            "/conferir", "/enviar" -> file(path == "/enviar", query, headers, input, out)
            "/fim" -> reply(out, 200, json("mensagem", finishNow() ?: "Nada novo para a biblioteca."))
            else -> reply(out, 404, json("erro", "não encontrado"))
        }
    }

    /** Classifica o arquivo, confere o espaço e, em `/enviar`, grava o corpo. */
    private fun file(send: Boolean, query: Map<String, String>, headers: Map<String, String>, input: InputStream, out: OutputStream) {
        // /enviar takes the size from the body's Content-Length; /conferir has no body, so it uses
        // the declared tamanho. A missing or non-numeric value gets 411 before anything is read.
        val size = (if (send) headers["content-length"] else query["tamanho"])?.toLongOrNull()
            ?: return reply(out, 411, json("erro", "tamanho do arquivo faltando"))
        // A blank console counts as absent, and so does a blank caminho below.
        val chosen = query["console"]?.takeIf { it.isNotBlank() }
        val d = PcReceive.classify(query["nome"] ?: "", query["caminho"]?.takeIf { it.isNotBlank() }, size, chosen)
        // Used only as a label for events: the classified system for a game, "BIOS" for a BIOS
        // file, otherwise the console the client chose, or empty.
        val console = when (d) {
            is PcReceive.Decision.Game -> PcReceive.consoleName(d.spec.system)
            is PcReceive.Decision.BiosFile -> "BIOS"
            else -> chosen?.let { PcReceive.consoleName(it) } ?: ""
        }
        // Any body that was already sent is read and dropped first, so the client gets to read the
        // reply on the same connection.
        if (d is PcReceive.Decision.Ask) {
            if (send) drain(input, size)
            val options = JSONArray(d.options.map { JSONObject().put("id", it).put("nome", PcReceive.consoleName(it)) })
            return reply(out, 200, json("resultado", "perguntar").put("nome", d.name).put("opcoes", options))
        }
        // Ignored files are refused with the classifier's reason. Other files are refused only
        // when spaceProblem returns a message, which is recorded under SPACE.
        val refused = if (d is PcReceive.Decision.Ignore) PcReceiver.Outcome.Refused(d.name, d.why, d.reason)
            else receiver.spaceProblem(d, size)?.let { PcReceiver.Outcome.Refused(d.name, PcReceive.Why.SPACE, it) }
        // A refusal drains the body, reports Done with no Started, and still answers 200 with
        // resultado recusado.
        if (refused != null) {
            if (send) drain(input, size)
            onEvent(Event.Done(console, refused))
            return reply(out, 200, json("resultado", "recusado").put("nome", d.name).put("motivo", refused.reason))
        }
        // /conferir stops here when the file would be accepted, without writing anything.
        if (!send) return reply(out, 200, json("resultado", "ok").put("nome", d.name))

        // The whole write holds work, so uploads from several connections are written one after
        // another and finishNow cannot reindex halfway through a file.
        val outcome = synchronized(work) {
            onEvent(Event.Started(d.name, console, size))
            try {
                // Progress carries the byte count reported by receive. dirty is set only for
                // Saved, so an identical file (Same) or a refusal never causes a reindex.
                receiver.receive(d, size, input) { onEvent(Event.Progress(d.name, it)) }
                    .also { if (it is PcReceiver.Outcome.Saved) dirty = true }
            } catch (e: Exception) {
                // The return inside synchronized leaves the block and releases work; it answers
                // 500 and skips the Done event.
                val reason = e.message ?: PcReceive.Why.ERROR.label
                onEvent(Event.Failed(d.name, reason))
                return reply(out, 500, json("resultado", "falha").put("nome", d.name).put("motivo", reason))
            }
        }
        onEvent(Event.Done(console, outcome))
        when (outcome) {
            is PcReceiver.Outcome.Saved -> reply(out, 200, json("resultado", "salvo").put("nome", outcome.name))
            is PcReceiver.Outcome.Same -> reply(out, 200, json("resultado", "igual").put("nome", outcome.name))
            is PcReceiver.Outcome.Refused ->
                reply(out, 200, json("resultado", "recusado").put("nome", outcome.name).put("motivo", outcome.reason))
        }
    }

    private fun json(key: String, value: Any) = JSONObject().put(key, value)

    /**
     * Every reply closes the connection and carries an exact Content-Length. Headers are encoded
     * as ISO-8859-1; the body is UTF-8 text unless it is already bytes.
     */
    private fun reply(out: OutputStream, code: Int, body: Any, type: String = "application/json; charset=utf-8") {
        val bytes = if (body is ByteArray) body else body.toString().toByteArray(Charsets.UTF_8)
        // Only the codes this class sends get a name; 500 and anything else become "Error".
        val reason = when (code) { 200 -> "OK"; 403 -> "Forbidden"; 404 -> "Not Found"; 411 -> "Length Required"; 423 -> "Locked"; else -> "Error" }
        out.write(("HTTP/1.1 $code $reason\r\nContent-Type: $type\r\nContent-Length: ${bytes.size}\r\n" +
            "Cache-Control: no-store\r\nConnection: close\r\n\r\n").toByteArray(Charsets.ISO_8859_1))
        out.write(bytes)
        out.flush()
    }

    /** Descarta o corpo de um arquivo que não vai ser gravado, para o navegador ler a resposta. */
    private fun drain(input: InputStream, size: Long) {
        // Reads at most 64 KiB per call and never past size, so for 100000 bytes it reads 65536
        // and then 34464; a stream that ends early just stops the loop.
        val buf = ByteArray(1 shl 16)
        var left = size
        while (left > 0) {
            val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
            if (n < 0) break
            left -= n
        }
    }
}
