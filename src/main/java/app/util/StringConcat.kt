/*
 * Joins its string arguments in order, with no separator between them.
 */
package app.util

object StringConcat {
    fun concat(vararg parts: String): String = parts.joinToString("")
}
