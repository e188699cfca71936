/*
 * Parses JSON text into plain Kotlin values: LinkedHashMap for objects, keeping key order, and
 * lists, String, Boolean and null for the rest. Numbers become Long or Double. parse runs one
 * recursive-descent Reader whose pos is shared by all its methods. Each method starts at its first
 * character and leaves pos just past what it consumed.
 */
package br.com.lanletia.fliper

/**
 * JSON mínimo, sem dependência. Rejeita chaves repetidas e conteúdo depois do valor.
 */
internal object Json {
  fun parse(text: String): Any? {
    val r = Reader(text)
    val value = r.value()
    r.ws()
    // Only whitespace may follow the top value, so "1 2" is rejected.
    require(r.pos == r.s.length) { "JSON com conteúdo extra" }
    return value
  }

  private class Reader(val s: String) {
    var pos = 0

    fun ws() {
      while (pos < s.length && s[pos].isWhitespace()) pos++
    }

    fun value(): Any? {
      ws()
      require(pos < s.length) { "JSON incompleto" }
      // The first character picks the branch; anything else goes to num, which rejects it when no
      // number characters follow.
      return when (s[pos]) {
        '{' -> obj()
        '[' -> arr()
        '"' -> str()
        't' -> lit("true", true)
        'f' -> lit("false", false)
        'n' -> lit("null", null)
        else -> num()
      }
    }

    fun lit(word: String, value: Any?): Any? {
      require(s.startsWith(word, pos)) { "JSON inválido na posição $pos" }
      pos += word.length
      return value
    }

    fun obj(): Map<String, Any?> {
      val out = LinkedHashMap<String, Any?>()
      pos++
      ws()
      if (s[pos] == '}') { pos++; return out }
      while (true) {
        ws()
        require(s[pos] == '"') { "Chave JSON esperada" }
        val key = str()
        ws()
        require(s[pos++] == ':') { "':' esperado" }
        // Duplicates are checked before the value is parsed, so {"a":1,"a":2} fails at the second
        // key.
        require(key !in out) { "Chave JSON repetida: $key" }
        out[key] = value()
        ws()
        when (s[pos++]) {
          ',' -> continue
          '}' -> return out
          else -> error("',' ou '}' esperado")
        }
      }
    }

    fun arr(): List<Any?> {
      val out = ArrayList<Any?>()
      pos++
      ws()
      if (s[pos] == ']') { pos++; return out }
      while (true) {
        out += value()
        ws()
        when (s[pos++]) {
          ',' -> continue
          ']' -> return out
          else -> error("',' ou ']' esperado")
        }
      }
    }

    fun str(): String {
      val out = StringBuilder()
      pos++
      while (true) {
        require(pos < s.length) { "Texto JSON sem fim" }
        when (val c = s[pos++]) {
          '"' -> return out.toString()
          '\\' -> out.append(
            when (val e = s[pos++]) {
              'n' -> '\n'
              't' -> '\t'
              'r' -> '\r'
              'b' -> '\b'
              'f' -> 12.toChar()
              'u' -> {
                val code = s.substring(pos, pos + 4).toInt(16)
                pos += 4
                code.toChar()
              }
              else -> e
            }
          )
          else -> out.append(c)
        }
      }
    }

    fun num(): Number {
      val start = pos
      // Collects any run of digits, signs, dots and exponent letters, so the conversion below is
      // what decides validity.
      while (pos < s.length && (s[pos].isDigit() || s[pos] in "+-.eE")) pos++
      val text = s.substring(start, pos)
      require(text.isNotEmpty()) { "JSON inválido na posição $start" }
      // Integers that fit in Long stay Long, e.g. "3" gives 3L, while "3.0" or "1e2" become
      // Double.
      return text.toLongOrNull() ?: text.toDouble()
    }
  }
}
