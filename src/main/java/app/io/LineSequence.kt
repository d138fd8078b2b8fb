/*
 * Turns a BufferedReader into a lazy Sequence of lines, calling readLine once per element only
 * when asked.
 */
package app.io

import java.io.BufferedReader

class LineSequence constructor(
    private val reader: BufferedReader
) : Sequence<String> {
    /**
     * All iterators share the one reader, so a new pass resumes wherever the reader currently is.
     */
    override fun iterator(): Iterator<String> {
        return object : Iterator<String> {
            private var nextLine: String? = null
            private var eof = false

            override fun next(): String {
                if (!hasNext()) {
                    throw NoSuchElementException()
                }
                val answer = nextLine
                nextLine = null
                return answer!!
            }

            /**
             * Reads at most one line ahead and caches it, so repeated hasNext calls consume
             * nothing; after the first null, eof stops any further reads.
             */
            override fun hasNext(): Boolean {
                if (nextLine == null && !eof) {
                    nextLine = reader.readLine()
                    if (nextLine == null) {
                        eof = true
                    }
                }
                return nextLine != null
            }
        }
    }
}
