// Stand-in for the React Native runtime: maps passed between JavaScript and native modules.
package com.facebook.react.bridge

interface ReadableMapKeySetIterator {
  fun hasNextKey(): Boolean
  fun nextKey(): String
}

/**
 * Unlike React Native's ReadableMap, this one has no getDynamic or entryIterator, so code calling
 * them does not compile against it.
 */
interface ReadableMap {
  fun hasKey(name: String): Boolean
  fun isNull(name: String): Boolean
  fun getType(name: String): ReadableType
  fun getString(name: String): String?
  fun getInt(name: String): Int
  fun getDouble(name: String): Double
  fun getBoolean(name: String): Boolean
  fun getMap(name: String): ReadableMap?
  fun getArray(name: String): ReadableArray?
  fun keySetIterator(): ReadableMapKeySetIterator
  fun toHashMap(): HashMap<String, Any?>
}

/**
 * React Native's WritableMap also has merge and copy, which are absent here.
 */
interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)
  fun putInt(key: String, value: Int)
  fun putDouble(key: String, value: Double)
  fun putBoolean(key: String, value: Boolean)
  fun putNull(key: String)
  fun putMap(key: String, value: ReadableMap?)
  fun putArray(key: String, value: ReadableArray?)
}

interface ReadableArray {
  fun size(): Int
  fun isNull(index: Int): Boolean
  fun getType(index: Int): ReadableType
  fun getString(index: Int): String?
  fun getInt(index: Int): Int
  fun getDouble(index: Int): Double
  fun getBoolean(index: Int): Boolean
  fun getMap(index: Int): ReadableMap?
  fun getArray(index: Int): ReadableArray?
  fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
  fun pushString(value: String?)
  fun pushInt(value: Int)
  fun pushDouble(value: Double)
  fun pushBoolean(value: Boolean)
  fun pushNull()
  fun pushMap(value: ReadableMap?)
  fun pushArray(value: ReadableArray?)
}

internal fun typeOf(value: Any?): ReadableType = when (value) {
  null -> ReadableType.Null
  is Boolean -> ReadableType.Boolean
  is Number -> ReadableType.Number
  is String -> ReadableType.String
  is ReadableMap -> ReadableType.Map
  is ReadableArray -> ReadableType.Array
  else -> throw IllegalArgumentException("not a bridge value: ${value.javaClass.name}")
}

private fun unwrap(value: Any?): Any? = when (value) {
  is ReadableMap -> value.toHashMap()
  is ReadableArray -> value.toArrayList()
  else -> value
}

/**
 * A wrong-typed value fails with UnexpectedNativeTypeException here, whereas React Native's
 * JavaOnlyMap and JavaOnlyArray cast plainly and throw ClassCastException.
 */
private inline fun <reified T> cast(value: Any?, what: String): T =
  value as? T ?: throw UnexpectedNativeTypeException("value is ${typeOf(value)}, not $what")

class UnexpectedNativeTypeException(message: String) : RuntimeException(message)

/** A map backed by a Java map, as the runtime's Java-only maps are. */
class JavaOnlyMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  private fun value(name: String): Any? {
    if (!values.containsKey(name)) throw NoSuchKeyException(name)
    return values[name]
  }

  override fun hasKey(name: String) = values.containsKey(name)
  override fun isNull(name: String) = values[name] == null
  // A missing key throws NoSuchKeyException here, whereas React Native's JavaOnlyMap reports
  // ReadableType.Null for it.
  override fun getType(name: String) = typeOf(value(name))
  override fun getString(name: String): String? = values[name]?.let { cast<String>(it, "String") }
  override fun getInt(name: String) = cast<Number>(value(name), "Number").toInt()
  override fun getDouble(name: String) = cast<Number>(value(name), "Number").toDouble()
  override fun getBoolean(name: String) = cast<Boolean>(value(name), "Boolean")
  override fun getMap(name: String): ReadableMap? = values[name]?.let { cast<ReadableMap>(it, "Map") }
  override fun getArray(name: String): ReadableArray? = values[name]?.let { cast<ReadableArray>(it, "Array") }
  override fun keySetIterator(): ReadableMapKeySetIterator = object : ReadableMapKeySetIterator {
    private val keys = values.keys.toList().iterator()
    override fun hasNextKey() = keys.hasNext()
    override fun nextKey() = keys.next()
  }
  override fun toHashMap() = HashMap(values.mapValues { unwrap(it.value) })

  override fun putString(key: String, value: String?) { values[key] = value }
  override fun putInt(key: String, value: Int) { values[key] = value }
  override fun putDouble(key: String, value: Double) { values[key] = value }
  override fun putBoolean(key: String, value: Boolean) { values[key] = value }
  override fun putNull(key: String) { values[key] = null }
  override fun putMap(key: String, value: ReadableMap?) { values[key] = value }
  override fun putArray(key: String, value: ReadableArray?) { values[key] = value }

  override fun toString() = values.toString()
}

/** An array backed by a Java list. */
class JavaOnlyArray : WritableArray {
  private val values = ArrayList<Any?>()

  override fun size() = values.size
  override fun isNull(index: Int) = values[index] == null
  override fun getType(index: Int) = typeOf(values[index])
  override fun getString(index: Int): String? = values[index]?.let { cast<String>(it, "String") }
  override fun getInt(index: Int) = cast<Number>(values[index], "Number").toInt()
  override fun getDouble(index: Int) = cast<Number>(values[index], "Number").toDouble()
  override fun getBoolean(index: Int) = cast<Boolean>(values[index], "Boolean")
  override fun getMap(index: Int): ReadableMap? = values[index]?.let { cast<ReadableMap>(it, "Map") }
  override fun getArray(index: Int): ReadableArray? = values[index]?.let { cast<ReadableArray>(it, "Array") }
  override fun toArrayList() = ArrayList(values.map(::unwrap))

  override fun pushString(value: String?) { values.add(value) }
  override fun pushInt(value: Int) { values.add(value) }
  override fun pushDouble(value: Double) { values.add(value) }
  override fun pushBoolean(value: Boolean) { values.add(value) }
  override fun pushNull() { values.add(null) }
  override fun pushMap(value: ReadableMap?) { values.add(value) }
  override fun pushArray(value: ReadableArray?) { values.add(value) }

  override fun toString() = values.toString()
}

class NoSuchKeyException(name: String) : RuntimeException("no such key: $name")
