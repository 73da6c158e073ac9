/*
 * Sorts files newest first by comparing the second file's modification time with the first's.
 */
package app.audio.preset

import java.io.File
import java.util.Comparator

object LastModifiedComparator : Comparator<File> {
    override fun compare(p0: File?, p1: File?): Int {
        return (p1 as File).lastModified().compareTo((p0 as File).lastModified())
    }
}
