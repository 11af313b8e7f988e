/*
 * Copies a collection's elements into an array by walking its iterator, without relying on size
 * staying correct during iteration. Both functions start with an array of size slots, grow it when
 * the iterator yields more elements and trim it when it yields fewer. The second function reuses
 * the caller's array when it has enough slots, or else creates a new one of that array's component
 * type.
 */
package util.collections

fun Collection<*>.toArray(): Array<Any?> {
    val size = this.size
    // For an empty collection every call returns the same shared zero-length array.
    if (size == 0) return EMPTY_ARRAY
    val iterator = iterator()
    // Covers size reporting elements while the iterator yields none, for example after elements
    // were removed between the two calls.
    if (!iterator.hasNext()) return EMPTY_ARRAY
    var result = arrayOfNulls<Any?>(size)
    var count = 0
    while (true) {
        result[count++] = iterator.next()
        if (count >= result.size) {
            if (!iterator.hasNext()) return result
            // Grows by about half, so a length of 10 becomes 31 ushr 1 = 15. ushr keeps the result
            // non-negative if count * 3 + 1 overflows Int.
            var newSize = (count * 3 + 1) ushr 1
            // Growth only fails to exceed count when the multiplication overflows; the array then
            // jumps to the largest allowed size, or OutOfMemoryError is thrown if it is already
            // that large.
            if (newSize <= count) {
                if (count >= COLLECTION_MAX_SIZE) throw OutOfMemoryError()
                newSize = COLLECTION_MAX_SIZE
            }
            result = result.copyOf(newSize)
        } else if (!iterator.hasNext()) return result.copyOf(count)
    }
}

fun Collection<*>.toArray(a: Array<Any?>?): Array<Any?> {
    // A null target is rejected before the collection is touched.
    if (a == null) throw NullPointerException()
    val size = this.size
    if (size == 0) {
        // A non-empty caller array gets null in its first slot to mark where the zero elements
        // end; its other slots are left unchanged.
        if (a.size > 0) a[0] = null
    } else {
        val iterator = iterator()
        if (!iterator.hasNext()) {
            if (a.size > 0) a[0] = null
        } else {
            // If a has at least size slots it is filled in place; a of length 5 with 3 elements
            // ends with a[0..2] filled and a[3] null.
            var result = if (size <= a.size) {
                a
            } else {
                @Suppress("UNCHECKED_CAST")
                java.lang.reflect.Array.newInstance(a.javaClass.componentType, size) as Array<Any?>
            }
            var count = 0
            while (true) {
                result[count++] = iterator.next()
                if (count >= result.size) {
                    if (!iterator.hasNext()) return result
                    var newSize = (count * 3 + 1) ushr 1
                    if (newSize <= count) {
                        if (count >= COLLECTION_MAX_SIZE) throw OutOfMemoryError()
                        newSize = COLLECTION_MAX_SIZE
                    }
                    // After growing, result is a copy, so a keeps the elements written so far but
                    // is not returned.
                    result = result.copyOf(newSize)
                } else if (!iterator.hasNext()) {
                    // When filling a in place, the slot after the last element is set to null and
                    // a is returned at its own length; a freshly made array is trimmed to count
                    // instead.
                    if (result === a) {
                        a[count] = null
                        return a
                    }
                    return result.copyOf(count)
                }
            }
        }
    }
    return a
}

// shared result for empty collections
private val EMPTY_ARRAY = arrayOfNulls<Any?>(0)

// largest array size handed out when growing
private const val COLLECTION_MAX_SIZE = Int.MAX_VALUE - 2
