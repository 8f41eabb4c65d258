/*
 * Builds hash codes, text forms and one-element sets for record-like value classes, each through a
 * standalone static call with no shared state.
 */
package dev.bridebex.evo.card

import java.util.Objects

// Hash, toString and set helpers for record-like values
object CardEngineBackport {
    /**
     * Folds arguments left to right, multiplying the running result by 31 before adding each hash;
     * null objects add 0 and overflow wraps.
     */
    @JvmStatic fun hashOf(first: Double, second: Double, third: Any?, fourth: Any?) =
        ((java.lang.Double.hashCode(first) * 31 + java.lang.Double.hashCode(second)) * 31 +
            Objects.hashCode(third)) * 31 + Objects.hashCode(fourth)
    /**
     * For example, hashOf(2, 0.0) gives 2 * 31 + 0 = 62.
     */
    @JvmStatic fun hashOf(first: Int, second: Double) =
        first * 31 + java.lang.Double.hashCode(second)
    @JvmStatic fun hashOf(first: Any?, second: Any?) =
        Objects.hashCode(first) * 31 + Objects.hashCode(second)
    @JvmStatic fun hashOf(first: Boolean, second: Any?) =
        java.lang.Boolean.hashCode(first) * 31 + Objects.hashCode(second)
    @JvmStatic fun hashOf(
        flag1: Boolean, flag2: Boolean, number: Int, value1: Double, value2: Double,
        value3: Double, value4: Double, value5: Double, item1: Any?, item2: Any?, item3: Any?,
        item4: Any?, item5: Any?, item6: Any?, item7: Any?, item8: Any?,
    ) = (((((((((((((((java.lang.Boolean.hashCode(flag1) * 31 + java.lang.Boolean.hashCode(flag2)) * 31
        + number) * 31 + java.lang.Double.hashCode(value1)) * 31 + java.lang.Double.hashCode(value2)) * 31
        + java.lang.Double.hashCode(value3)) * 31 + java.lang.Double.hashCode(value4)) * 31
        + java.lang.Double.hashCode(value5)) * 31 + Objects.hashCode(item1)) * 31
        + Objects.hashCode(item2)) * 31 + Objects.hashCode(item3)) * 31
        + Objects.hashCode(item4)) * 31 + Objects.hashCode(item5)) * 31
        + Objects.hashCode(item6)) * 31 + Objects.hashCode(item7)) * 31
        + Objects.hashCode(item8))
    @JvmStatic fun toStringOf(values: Array<Any?>, type: Class<*>, names: String): String {
        // Names are semicolon-separated and trailing empty pieces are dropped, so "a;b;" yields
        // two fields, while an empty string yields none and prints just "Type[]".
        val fields = if (names.isEmpty()) emptyArray() else names.split(";").dropLastWhile { it.isEmpty() }.toTypedArray()
        val text = StringBuilder(); text.append(type.simpleName).append("[")
        // Pairs names with values by position, so values needs at least as many entries as names;
        // Point with "x;y" and [1, 2] prints Point[x=1, y=2].
        for (index in fields.indices) { text.append(fields[index]).append("=").append(values[index])
            if (index != fields.size - 1) text.append(", ") }
        return text.append("]").toString()
    }

    /**
     * A null item makes Set.of throw NullPointerException, and the returned set is immutable.
     */
    @JvmStatic fun singletonSet(item: Any?): Set<Any?> = java.util.Set.of(item)
}
