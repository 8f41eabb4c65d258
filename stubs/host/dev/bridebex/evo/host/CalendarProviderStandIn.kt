/*
 * Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric
 * does not have. Events are inserted into SQLite through CalendarContract.Events; the Instances
 * query expands them over the asked window as the provider does, recurrence rules through
 * lib-recur (Maven Central). Reads need READ_CALENDAR. install() registers it (tests, the start);
 * addEvent() is the device's calendar app saving an event (the start's `!event` line).
 */
package dev.bridebex.evo.host

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Instances
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.TimeZone
import org.dmfs.rfc5545.recur.RecurrenceRule
import org.json.JSONObject
import org.robolectric.Robolectric

class CalendarProviderStandIn : ContentProvider() {
  private lateinit var db: SQLiteDatabase

  override fun onCreate(): Boolean {
    db = SQLiteDatabase.create(null)
    db.execSQL(
      "CREATE TABLE Events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, " +
        "dtstart INTEGER, dtend INTEGER, duration TEXT, allDay INTEGER DEFAULT 0, rrule TEXT, " +
        "original_id INTEGER, eventTimezone TEXT)",
    )
    return true
  }

  override fun insert(uri: Uri, values: ContentValues?): Uri? {
    require(uri.pathSegments.firstOrNull() == "events") { "Unknown URI $uri" }
    return ContentUris.withAppendedId(Events.CONTENT_URI, db.insertOrThrow("Events", null, values))
  }

  override fun query(
    uri: Uri,
    projection: Array<String>?,
    selection: String?,
    selectionArgs: Array<String>?,
    sortOrder: String?,
  ): Cursor {
    if (context!!.checkCallingOrSelfPermission(Manifest.permission.READ_CALENDAR) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      throw SecurityException("Permission Denial: requires ${Manifest.permission.READ_CALENDAR}")
    }
    val segments = uri.pathSegments
    require(segments.size == 4 && segments[0] == "instances" && segments[1] == "when") {
      "Unknown URI $uri"
    }
    val begin = segments[2].toLong()
    val end = segments[3].toLong()
    val columns = projection ?: arrayOf(Instances.EVENT_ID, Instances.BEGIN, Instances.END)
    val rows = mutableListOf<Map<String, Any?>>()
    db.rawQuery("SELECT * FROM Events", null).use { c ->
      while (c.moveToNext()) {
        val event = (0 until c.columnCount).associate { i ->
          c.getColumnName(i) to if (c.isNull(i)) null else c.getString(i)
        }
        val start = event["dtstart"]!!.toLong()
        val length = event["dtend"]?.toLong()?.minus(start) ?: durationMs(event["duration"])
        // All-day events are anchored on UTC midnight, timed ones on their own zone.
        val zone = TimeZone.getTimeZone(
          if (event["allDay"] == "1") "UTC" else event["eventTimezone"] ?: "UTC",
        )
        for (at in occurrences(event["rrule"], start, zone, end)) {
          if (at + length < begin) continue
          rows += event + mapOf(
            Instances.EVENT_ID to event["_id"],
            Instances.BEGIN to at.toString(),
            Instances.END to (at + length).toString(),
          )
        }
      }
    }
    val cursor = MatrixCursor(columns)
    rows.sortedBy { it[Instances.BEGIN].toString().toLong() }.forEach { row ->
      cursor.addRow(columns.map { row[it] })
    }
    return cursor
  }

  /** Starts of the event's occurrences that begin before [until]. */
  private fun occurrences(rrule: String?, start: Long, zone: TimeZone, until: Long): List<Long> {
    if (rrule == null) return if (start < until) listOf(start) else emptyList()
    val found = mutableListOf<Long>()
    val iterator = RecurrenceRule(rrule).iterator(start, zone)
    while (iterator.hasNext()) {
      val at = iterator.nextMillis()
      if (at >= until) break
      found += at
    }
    return found
  }

  /** RFC 5545 durations as the provider stores them: P<n>W, P<n>D, PT<n>H<n>M<n>S. */
  private fun durationMs(duration: String?): Long {
    val match = Regex("P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?")
      .matchEntire(duration ?: return 0) ?: return 0
    val units = longArrayOf(604_800_000, 86_400_000, 3_600_000, 60_000, 1_000)
    return (1..5).sumOf { (match.groupValues[it].toLongOrNull() ?: 0) * units[it - 1] }
  }

  override fun getType(uri: Uri): String? = null

  override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) =
    db.update("Events", values, where, args)

  override fun delete(uri: Uri, where: String?, args: Array<String>?) =
    db.delete("Events", where, args)

  companion object {
    fun install(): CalendarProviderStandIn =
      Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, "com.android.calendar")

    /**
     * The calendar app saves {"title","start","end","allDay","rrule","timeZone"} in calendar 1.
     * Times are epoch ms or local ISO dates/date-times in the event's zone (UTC for all-day ones,
     * else timeZone or the device's); without an end it lasts an hour, or a day when all-day.
     */
    fun addEvent(context: Context, event: JSONObject): Uri? {
      val allDay = event.optBoolean("allDay")
      val zone = if (allDay) "UTC" else event.optString("timeZone").ifEmpty { TimeZone.getDefault().id }
      fun at(key: String): Long? = when (val value = event.opt(key)) {
        is Number -> value.toLong()
        is String -> (if ('T' in value) LocalDateTime.parse(value) else LocalDate.parse(value).atStartOfDay())
          .atZone(ZoneId.of(zone)).toInstant().toEpochMilli()
        else -> null
      }
      val values = ContentValues().apply {
        put(Events.CALENDAR_ID, 1)
        put(Events.TITLE, event.optString("title"))
        put(Events.DTSTART, at("start") ?: throw IllegalArgumentException("an event needs a start"))
        at("end")?.let { put(Events.DTEND, it) } ?: put(Events.DURATION, if (allDay) "P1D" else "PT1H")
        put(Events.ALL_DAY, if (allDay) 1 else 0)
        event.optString("rrule").takeIf { it.isNotEmpty() }?.let { put(Events.RRULE, it) }
        put(Events.EVENT_TIMEZONE, zone)
      }
      return context.contentResolver.insert(Events.CONTENT_URI, values)
    }
  }
}
