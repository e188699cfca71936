/*
 * Turns PlayStats values into the Portuguese texts shown to the player. Dates are local calendar
 * dates in the given zone. summary joins the plays, duration and last-played texts and drops the
 * "Nunca jogado" parts.
 */
package br.com.lanletia.fliper

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

object PlayStatsText {
  private val DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy")

  fun duration(ms: Long): String {
    // Integer division truncates: 3_660_000 ms is 61 minutes, shown as "1 h 01 min".
    val minutes = ms / 60_000
    return when {
      ms <= 0 -> "Nunca jogado"
      minutes < 1 -> "Menos de 1 min"
      minutes < 60 -> "$minutes min"
      minutes % 60L == 0L -> "${minutes / 60} h"
      else -> "${minutes / 60} h ${(minutes % 60).toString().padStart(2, '0')} min"
    }
  }

  fun plays(n: Int): String =
    when (n) {
      0 -> "Nunca jogado"
      1 -> "Jogado 1 vez"
      else -> "Jogado $n vezes"
    }

  fun lastPlayed(at: Long, now: Long, zone: ZoneId = ZoneId.systemDefault()): String {
    if (at <= 0) return "Nunca jogado"
    val day = Instant.ofEpochMilli(at).atZone(zone).toLocalDate()
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    // Days are counted between calendar dates, not 24-hour spans. 23:50 yesterday is "Ontem" at
    // 00:10 today, and a future time gives "Hoje".
    val days = ChronoUnit.DAYS.between(day, today)
    return when {
      days <= 0 -> "Hoje"
      days == 1L -> "Ontem"
      days < 7 -> "Há $days dias"
      else -> day.format(DATE)
    }
  }

  fun completed(at: Long, zone: ZoneId = ZoneId.systemDefault()): String =
    if (at <= 0) {
      ""
    } else {
      val date = Instant.ofEpochMilli(at).atZone(zone).toLocalDate().format(DATE)
      "Zerado em $date"
    }

  fun summary(s: PlayStats, now: Long, zone: ZoneId = ZoneId.systemDefault()): String {
    // With plays=2 and totalMs=0, only the duration part is dropped, giving "Jogado 2 vezes ·
    // Hoje".
    if (s.plays == 0 && s.totalMs <= 0) return "Nunca jogado"
    return listOf(plays(s.plays), duration(s.totalMs), lastPlayed(s.lastPlayed, now, zone))
      .filter { it != "Nunca jogado" }
      .joinToString(" · ")
  }
}
