/*
 * Lists the selectable play modes. Each mode carries a display name, a subtitle, an ARGB accent
 * colour and a flag for whether it is video based, and next() cycles through them in declaration
 * order.
 */
package com.privovik.whiskerworld.model

enum class PlayMode(
    val displayName: String,
    val shortSubtitle: String,
    val accentColorInt: Int,
    val isVideoMode: Boolean = false
) {
    /**
     * Only CAT_TV sets isVideoMode. The colour literals go through toInt() because hex values
     * above 0x7FFFFFFF are Long literals in Kotlin and do not fit an Int directly.
     */
    CAT_TV("Real Cat TV", "Real HD birds, chipmunks & squirrels video", 0xFFFFEA00.toInt(), isVideoMode = true),
    BUG_HUNT("White-Screen Bug Hunt", "Jet-black spider, roach & buzzing fly", 0xFF00E5FF.toInt()),
    LASER_POINTER("Laser Pointer", "Erratic glowing dot on stark dark floor", 0xFF00FF66.toInt()),
    MOUSE_HOLES("Mouse Holes", "Mouse peeking & bolting between dark holes", 0xFFFFAB00.toInt()),
    STRING_TUG("String Tug", "Dangling ribbon tugged off screen edge", 0xFFB2FF59.toInt()),
    BACKYARD_FEEDER("Backyard Feeder", "Vector Cat TV birds, chipmunks & seeds", 0xFFFFD600.toInt()),
    WHISPERING_MEADOW("Whispering Meadow", "Fireflies, moths & beetles under leaves", 0xFF8CFF4D.toInt()),
    KOI_POND("Koi & Ripple Pond", "Luminous fish & splash ripples", 0xFF29B6F6.toInt()),
    PEEK_A_BOO_BOX("Peek-a-Boo Box", "Yarn, feather wand & fuzzy mouse", 0xFFFFD54F.toInt()),
    SPARK_MOTH("Spark Moth", "Comet orb that splits into 3 sparks", 0xFFD9FF00.toInt());

    /**
     * The order wraps around: SPARK_MOTH, the last of the ten entries, returns CAT_TV.
     */
    fun next(): PlayMode {
        val values = entries
        return values[(ordinal + 1) % values.size]
    }
}
