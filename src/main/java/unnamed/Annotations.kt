package unnamed

/** Kotlin's class metadata, as the compiled classes carry it. */
@Retention(AnnotationRetention.RUNTIME)
annotation class e62(
    val k: Int = 1,
    val mv: IntArray = [],
    val d1: Array<String> = [],
    val d2: Array<String> = [],
    val xi: Int = 0
)

/** The value is never null. */
annotation class gh4

/** The value may be null. */
annotation class hh4
