package lk.gov.dmc.sldms.mobile

// Orders map entries by their Long value.
class HazardEntryComparator<T> : Comparator<T> {
            /**
             * Elements must be map entries with Long values, or the cast throws.
             */
            override fun compare(a: T, b: T): Int = compareValues((a as Map.Entry<*, Long>).value, (b as Map.Entry<*, Long>).value)
        }
