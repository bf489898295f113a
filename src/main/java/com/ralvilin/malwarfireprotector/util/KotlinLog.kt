/*
 * Prints tagged one-line messages to standard output with println, in three formats for info,
 * results and errors, each from a raw string that trimIndent strips of its indentation and
 * surrounding blank lines.
 */
package com.ralvilin.malwarfireprotector.util

class KotlinLog {
    companion object {
        /**
         * Because tag comes first and has a default, a caller that leaves out tag must pass
         * message by name, for example info(message = "x"); info("x") binds "x" to tag and does
         * not compile.
         */
        fun info(tag: String = "",
                 message: String){
            return println("""
                    $tag -> $message
                """.trimIndent())
        }


        fun result(tag: String="",
                   message: String){
            return println("""
                $tag -> result : $message 
            """.trimIndent())
        }

        fun error(tag: String="",
                  throwable: Throwable,
                  errorMessage: String){
            return println("""
                   $tag -> error: $throwable with the message : $errorMessage
                """.trimIndent())
        }
    }
}
