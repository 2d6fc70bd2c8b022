package com.privovik.whiskerworld.engine

import com.privovik.whiskerworld.model.PlayMode

/**
 * Colours are packed ARGB Ints with alpha in the top byte. Every palette array below must stay
 * non-empty, because paletteFor divides by its size.
 */
object CatPalette {
    /**
     * A hex literal at or above 0x80000000 does not fit in Int, so Kotlin types it as Long.
     * toInt() keeps the same 32 bits, so every fully opaque colour becomes a negative Int.
     */
    const val HOT_FUCHSIA = 0xFFE040FB.toInt()
    const val CANARY_YELLOW = 0xFFFFF176.toInt()
    const val TURQUOISE_AQUA = 0xFF1DE9B6.toInt()
    const val CORAL_AMBER = 0xFFFF6E40.toInt()
    const val BRIGHT_YELLOW = 0xFFFFEA00.toInt()
    const val DEEP_CYAN = 0xFF00B8D4.toInt()
    const val CHARTREUSE = 0xFFD9FF00.toInt()
    const val ROYAL_COBALT = 0xFF2979FF.toInt()
    const val KOI_AMBER = 0xFFFFAB00.toInt()
    const val INDIGO_GLOW = 0xFF536DFE.toInt()
    const val EMERALD_MINT = 0xFF00E676.toInt()
    const val SAKURA_LIGHT = 0xFFFF80AB.toInt()
    const val AMETHYST_PURPLE = 0xFFAA00FF.toInt()
    const val TANGERINE_BRIGHT = 0xFFFF9100.toInt()
    const val ELECTRIC_BLUE = 0xFF00E5FF.toInt()
    const val CRISP_WHITE = 0xFFF5FAFF.toInt()
    const val SKY_AZURE = 0xFF40C4FF.toInt()
    const val SPRING_LIME = 0xFFCCFF90.toInt()
    const val BEAK_AMBER = 0xFFE59824.toInt()
    const val FUZZY_CREAM = 0xFFECEAD6.toInt()
    const val PEARL_LILAC = 0xFFE1BEE7.toInt()
    const val FINCH_YELLOW = 0xFFFFE100.toInt()
    const val ICE_SILVER = 0xFFD6F4FF.toInt()
    const val WARM_GOLD = 0xFFFFD600.toInt()
    const val VIVID_VIOLET = 0xFFB388FF.toInt()
    const val JAY_SKY = 0xFF29B6F6.toInt()
    const val CHIPMUNK_RUSSET = 0xFFC57937.toInt()
    const val CHIPMUNK_GOLD = 0xFFDC984E.toInt()
    const val JAY_BLUE = 0xFF1565C0.toInt()
    const val CHIPMUNK_BELLY = 0xFFF2E6D2.toInt()
    const val MAGENTA_ORCHID = 0xFFFF4081.toInt()
    const val CHIPMUNK_CHESTNUT = 0xFFA65B26.toInt()
    const val NEON_LIME = 0xFFB2FF59.toInt()
    const val SWALLOW_INDIGO = 0xFF1E3FA8.toInt()
    const val PEACH_GOLD = 0xFFFFCC80.toInt()
    const val CHICKADEE_BUFF = 0xFFD6B58B.toInt()
    const val CHICKADEE_SLATE = 0xFF5D7690.toInt()
    const val SUNLIT_FOLIAGE_LIGHT = 0xFF4A7E3B.toInt()
    const val SUNLIT_FOLIAGE_DARK = 0xFF2E5425.toInt()
    const val SUNLIT_FOLIAGE_VEIN = 0xFF6BA053.toInt()
    const val SPARK_CLOUD = 0xFF121C3A.toInt()
    /**
     * Literals with alpha below 0x80 already fit in Int and need no toInt().
     */
    const val SPARK_STAR = 0x26D6F4FF  // Star particles, low alpha (15%)
    const val LASER_RED = 0xFFFF2020.toInt()
    const val LASER_RED_HALO = 0xFFFF6E40.toInt()
    const val LASER_GREEN = 0xFF00FF66.toInt()
    const val LASER_GREEN_HALO = 0xFF76FF03.toInt()
    const val LASER_BG = 0xFF090C12.toInt()
    const val MEADOW_BLADE_DARK = 0xFF132C23.toInt()
    const val MEADOW_LEAF_FILL = 0xFF17362B.toInt()
    const val MEADOW_LEAF_HIGHLIGHT = 0xFF234D3E.toInt()
    const val MEADOW_LEAF_VEIN = 0xFF2D6652.toInt()

    // Background gradients
    const val POND_BG_TOP = 0xFF040E1F.toInt()
    const val POND_BG_BOTTOM = 0xFF0A1E3A.toInt()
    /**
     * Alpha 0x16 is 22 of 255, about 9%, so the caustic only tints the pond gradient beneath it.
     */
    const val POND_CAUSTIC = 0x1600B8D4
    const val LILY_PAD_FILL = 0xFF12342F.toInt()
    const val LILY_PAD_EDGE = 0xFF1D4F47.toInt()
    const val SPARK_BG_TOP = 0xFF040712.toInt()
    const val SPARK_BG_BOTTOM = 0xFF0B122A.toInt()

    const val MEADOW_BG_TOP = 0xFF07110E.toInt()
    const val MEADOW_BG_BOTTOM = 0xFF0E2019.toInt()
    const val MEADOW_DAY_TOP = 0xFFDDEAC8.toInt()
    const val MEADOW_DAY_BOTTOM = 0xFFC7DCA9.toInt()

    const val STRING_BG_LIGHT = 0xFFF4F2EC.toInt()
    const val STRING_BG_DARK = 0xFF0C111B.toInt()

    const val DECK_LIGHT_TOP = 0xFFE8DEC8.toInt()
    const val DECK_LIGHT_BOTTOM = 0xFFD4C5A3.toInt()
    const val DECK_TWILIGHT_TOP = 0xFF1F2730.toInt()
    const val DECK_TWILIGHT_BOTTOM = 0xFF141B23.toInt()
    /**
     * Plank lines use alpha 0x18 (24/255, about 9%) and grain uses 0x1F (31/255, about 12%), both
     * over the same brown base.
     */
    const val DECK_PLANK_LINE = 0x188C7654
    const val DECK_GRAIN = 0x1F8C7654
    const val SEED_SHELL_DARK = 0xFF262A30.toInt()
    const val SEED_SHELL_STRIPE = 0xFFEDE8DC.toInt()

    const val BOX_BG_TOP = 0xFF080D1A.toInt()
    const val BOX_BG_BOTTOM = 0xFF0F172B.toInt()
    const val BOX_DAY_TOP = 0xFFE5DAC7.toInt()
    const val BOX_DAY_BOTTOM = 0xFFD5C6AE.toInt()
    const val BOX_FLAP_FILL = 0xFF2B2219.toInt()
    const val BOX_FLAP_EDGE = 0xFF423426.toInt()
    const val BOX_RUG_PATTERN = 0xFF16213B.toInt()

    const val RUG_CORNER_FILL = 0xFF1C2944.toInt()
    const val RUG_CORNER_EDGE = 0xFF2D4168.toInt()
    /**
     * Corner indicator alphas are idle 0x24 (about 14%), armed 0x80 (50%), ring track 0x33 (20%)
     * and progress 0xE6 (90%). The armed and progress values are 0x80 or above, hence toInt().
     */
    const val CORNER_DOT_IDLE = 0x249EB8DC
    const val CORNER_DOT_ARMED = 0x8000E5FF.toInt()
    const val CORNER_RING_TRACK = 0x3300E5FF
    const val CORNER_RING_PROGRESS = 0xE6FFEA00.toInt()

    const val JET_BLACK = 0xFF131820.toInt()
    const val SLATE_DARK = 0xFF0A111F.toInt()

    const val BUG_ONYX = 0xFF0D1015.toInt()
    const val BUG_CHARCOAL = 0xFF181D26.toInt()
    const val BUG_DARK_BG = 0xFF0A0D14.toInt()
    const val BUG_WHITE_BG = 0xFFFAFAFA.toInt()

    const val ROACH_ESPRESSO = 0xFF2B180E.toInt()
    const val ROACH_AMBER = 0xFF4B2814.toInt()
    const val ACORN_NUT = 0xFF8C5327.toInt()
    const val ACORN_CAP = 0xFF4D311B.toInt()

    const val FLY_MIDNIGHT = 0xFF101824.toInt()

    const val MOUSE_UMBER = 0xFF5D4636.toInt()
    const val MOUSE_CHARCOAL = 0xFF2A2E37.toInt()
    const val MOUSE_SLATE = 0xFF424752.toInt()
    const val MOUSE_HOLE_BLACK = 0xFF050608.toInt()
    const val MOUSE_FLOOR_LIGHT = 0xFFEEECE6.toInt()
    const val MOUSE_TAIL_PINK = 0xFFE69FA8.toInt()
    const val MOUSE_HOLE_RIM = 0xFF3A3834.toInt()
    const val MOUSE_FLOOR_DARK = 0xFF141822.toInt()

    /**
     * Triads repeat colour values as literals instead of referencing the named constants above.
     * Changing a constant leaves every palette with that value untouched. This first row matches
     * BUG_ONYX, BUG_CHARCOAL and CORAL_AMBER.
     */
    private val spiderPalettes = arrayOf(
        PreyColorTriad(0xFF0D1015.toInt(), 0xFF181D26.toInt(), 0xFFFF6E40.toInt()),
        PreyColorTriad(0xFF131820.toInt(), 0xFF0A111F.toInt(), 0xFFD6F4FF.toInt()),
        PreyColorTriad(0xFF181D26.toInt(), 0xFF0D1015.toInt(), 0xFFFFD600.toInt()),
        PreyColorTriad(0xFF0A111F.toInt(), 0xFF0D1015.toInt(), 0xFF00E5FF.toInt()),
    )

    private val cockroachPalettes = arrayOf(
        PreyColorTriad(0xFF2B180E.toInt(), 0xFF0D1015.toInt(), 0xFF4B2814.toInt()),
        PreyColorTriad(0xFF4B2814.toInt(), 0xFF131820.toInt(), 0xFFDC984E.toInt()),
        PreyColorTriad(0xFF0D1015.toInt(), 0xFF2B180E.toInt(), 0xFF8C5327.toInt()),
        PreyColorTriad(0xFF131820.toInt(), 0xFF4B2814.toInt(), 0xFFFFD600.toInt()),
    )

    private val buzzFlyPalettes = arrayOf(
        PreyColorTriad(0xFF101824.toInt(), 0xFFD6F4FF.toInt(), 0xFF00E676.toInt()),
        PreyColorTriad(0xFF0D1015.toInt(), 0xFFF5FAFF.toInt(), 0xFF40C4FF.toInt()),
        PreyColorTriad(0xFF131820.toInt(), 0xFFE1BEE7.toInt(), 0xFFFFEA00.toInt()),
        PreyColorTriad(0xFF0A111F.toInt(), 0xFF1DE9B6.toInt(), 0xFF00E5FF.toInt()),
    )

    /**
     * The first two rows hold the LASER_GREEN/LASER_GREEN_HALO and LASER_RED/LASER_RED_HALO
     * values, again as literals.
     */
    private val laserDotPalettes = arrayOf(
        PreyColorTriad(0xFF00FF66.toInt(), 0xFF76FF03.toInt(), 0xFFF5FAFF.toInt()),
        PreyColorTriad(0xFFFF2020.toInt(), 0xFFFF6E40.toInt(), 0xFFFFEA00.toInt()),
        PreyColorTriad(0xFF00E5FF.toInt(), 0xFF40C4FF.toInt(), 0xFFF5FAFF.toInt()),
        PreyColorTriad(0xFFFFEA00.toInt(), 0xFFFFD600.toInt(), 0xFFF5FAFF.toInt()),
    )

    private val holeMousePalettes = arrayOf(
        PreyColorTriad(0xFF2A2E37.toInt(), 0xFFE69FA8.toInt(), 0xFFF5FAFF.toInt()),
        PreyColorTriad(0xFF5D4636.toInt(), 0xFFE69FA8.toInt(), 0xFFFFCC80.toInt()),
        PreyColorTriad(0xFF424752.toInt(), 0xFFFF80AB.toInt(), 0xFFD6F4FF.toInt()),
        PreyColorTriad(0xFF0D1015.toInt(), 0xFFE69FA8.toInt(), 0xFFFFF176.toInt()),
    )

    private val tugStringPalettes = arrayOf(
        PreyColorTriad(0xFF2979FF.toInt(), 0xFFFFEA00.toInt(), 0xFFF5FAFF.toInt()),
        PreyColorTriad(0xFFE040FB.toInt(), 0xFF00E5FF.toInt(), 0xFFFFF176.toInt()),
        PreyColorTriad(0xFF00E676.toInt(), 0xFFFFD600.toInt(), 0xFF2979FF.toInt()),
        PreyColorTriad(0xFFFF9100.toInt(), 0xFF1DE9B6.toInt(), 0xFF131820.toInt()),
    )

    private val songbirdPalettes = arrayOf(
        PreyColorTriad(0xFF5D7690.toInt(), 0xFFF5FAFF.toInt(), 0xFF131820.toInt()),
        PreyColorTriad(0xFFFFE100.toInt(), 0xFF131820.toInt(), 0xFFF5FAFF.toInt()),
        PreyColorTriad(0xFF1565C0.toInt(), 0xFFF5FAFF.toInt(), 0xFF131820.toInt()),
        PreyColorTriad(0xFF1E3FA8.toInt(), 0xFFD6B58B.toInt(), 0xFF29B6F6.toInt()),
    )

    /**
     * This array has three variants, mini sparks have six and the rest have four. Callers should
     * ask paletteCount rather than assume a fixed size.
     */
    private val chipmunkPalettes = arrayOf(
        PreyColorTriad(0xFFC57937.toInt(), 0xFFF2E6D2.toInt(), 0xFF131820.toInt()),
        PreyColorTriad(0xFFDC984E.toInt(), 0xFFF2E6D2.toInt(), 0xFF131820.toInt()),
        PreyColorTriad(0xFFA65B26.toInt(), 0xFFECEAD6.toInt(), 0xFF131820.toInt()),
    )

    private val fireflyPalettes = arrayOf(
        PreyColorTriad(0xFFFFEA00.toInt(), 0xFFB2FF59.toInt(), 0xFF1DE9B6.toInt()),
        PreyColorTriad(0xFF1DE9B6.toInt(), 0xFF00E5FF.toInt(), 0xFFFFF176.toInt()),
        PreyColorTriad(0xFFB2FF59.toInt(), 0xFFCCFF90.toInt(), 0xFFB388FF.toInt()),
        PreyColorTriad(0xFFFF9100.toInt(), 0xFFFFEA00.toInt(), 0xFFD6F4FF.toInt()),
    )

    private val mothPalettes = arrayOf(
        PreyColorTriad(0xFF00E5FF.toInt(), 0xFFF5FAFF.toInt(), 0xFFFFEA00.toInt()),
        PreyColorTriad(0xFFB388FF.toInt(), 0xFFE1BEE7.toInt(), 0xFF1DE9B6.toInt()),
        PreyColorTriad(0xFF1DE9B6.toInt(), 0xFFD6F4FF.toInt(), 0xFFFF4081.toInt()),
        PreyColorTriad(0xFFFFD600.toInt(), 0xFFFFCC80.toInt(), 0xFF2979FF.toInt()),
    )

    private val beetlePalettes = arrayOf(
        PreyColorTriad(0xFF00E676.toInt(), 0xFF00E5FF.toInt(), 0xFFFFEA00.toInt()),
        PreyColorTriad(0xFF2979FF.toInt(), 0xFFB388FF.toInt(), 0xFF1DE9B6.toInt()),
        PreyColorTriad(0xFFD9FF00.toInt(), 0xFF1DE9B6.toInt(), 0xFFFF6E40.toInt()),
        PreyColorTriad(0xFFE040FB.toInt(), 0xFF536DFE.toInt(), 0xFFFFF176.toInt()),
    )

    private val koiPalettes = arrayOf(
        PreyColorTriad(0xFFFFD600.toInt(), 0xFFF5FAFF.toInt(), 0xFFFF6E40.toInt()),
        PreyColorTriad(0xFFF5FAFF.toInt(), 0xFFFF9100.toInt(), 0xFF2979FF.toInt()),
        PreyColorTriad(0xFFFFEA00.toInt(), 0xFFD6F4FF.toInt(), 0xFF00E5FF.toInt()),
        PreyColorTriad(0xFFFF9100.toInt(), 0xFFFFF176.toInt(), 0xFFB388FF.toInt()),
    )

    private val minnowPalettes = arrayOf(
        PreyColorTriad(0xFFD6F4FF.toInt(), 0xFF00E5FF.toInt(), 0xFFFFEA00.toInt()),
        PreyColorTriad(0xFF1DE9B6.toInt(), 0xFFF5FAFF.toInt(), 0xFFB2FF59.toInt()),
        PreyColorTriad(0xFF40C4FF.toInt(), 0xFFE1BEE7.toInt(), 0xFFFFF176.toInt()),
        PreyColorTriad(0xFFFFF176.toInt(), 0xFF1DE9B6.toInt(), 0xFFF5FAFF.toInt()),
    )

    private val mousePalettes = arrayOf(
        PreyColorTriad(0xFFECEAD6.toInt(), 0xFFFFEA00.toInt(), 0xFF00E5FF.toInt()),
        PreyColorTriad(0xFFD6F4FF.toInt(), 0xFFFF80AB.toInt(), 0xFF1DE9B6.toInt()),
        PreyColorTriad(0xFFE1BEE7.toInt(), 0xFFFFF176.toInt(), 0xFFB388FF.toInt()),
        PreyColorTriad(0xFFFFCC80.toInt(), 0xFFFF6E40.toInt(), 0xFF40C4FF.toInt()),
    )

    private val yarnPalettes = arrayOf(
        PreyColorTriad(0xFF00E5FF.toInt(), 0xFFF5FAFF.toInt(), 0xFFFFEA00.toInt()),
        PreyColorTriad(0xFFFF4081.toInt(), 0xFFFFF176.toInt(), 0xFF1DE9B6.toInt()),
        PreyColorTriad(0xFFB2FF59.toInt(), 0xFF2979FF.toInt(), 0xFFF5FAFF.toInt()),
        PreyColorTriad(0xFFFF9100.toInt(), 0xFFB388FF.toInt(), 0xFFFFF176.toInt()),
    )

    private val featherWandPalettes = arrayOf(
        PreyColorTriad(0xFFFFEA00.toInt(), 0xFF00E5FF.toInt(), 0xFFFF4081.toInt()),
        PreyColorTriad(0xFF1DE9B6.toInt(), 0xFFB388FF.toInt(), 0xFFB2FF59.toInt()),
        PreyColorTriad(0xFFFF6E40.toInt(), 0xFFFFF176.toInt(), 0xFF2979FF.toInt()),
        PreyColorTriad(0xFFE040FB.toInt(), 0xFF1DE9B6.toInt(), 0xFFF5FAFF.toInt()),
    )

    private val sparkMothPalettes = arrayOf(
        PreyColorTriad(0xFF00E5FF.toInt(), 0xFFFFEA00.toInt(), 0xFFB388FF.toInt()),
        PreyColorTriad(0xFFE040FB.toInt(), 0xFF1DE9B6.toInt(), 0xFFFFF176.toInt()),
        PreyColorTriad(0xFFB2FF59.toInt(), 0xFF2979FF.toInt(), 0xFFE1BEE7.toInt()),
        PreyColorTriad(0xFFFF9100.toInt(), 0xFF00E5FF.toInt(), 0xFFFF4081.toInt()),
    )

    /**
     * Every variant here uses the CRISP_WHITE value as its middle colour.
     */
    private val miniSparkPalettes = arrayOf(
        PreyColorTriad(0xFF00E5FF.toInt(), 0xFFF5FAFF.toInt(), 0xFF40C4FF.toInt()),
        PreyColorTriad(0xFFFFEA00.toInt(), 0xFFF5FAFF.toInt(), 0xFFFF9100.toInt()),
        PreyColorTriad(0xFFFF4081.toInt(), 0xFFF5FAFF.toInt(), 0xFFB388FF.toInt()),
        PreyColorTriad(0xFF1DE9B6.toInt(), 0xFFF5FAFF.toInt(), 0xFFB2FF59.toInt()),
        PreyColorTriad(0xFFB388FF.toInt(), 0xFFF5FAFF.toInt(), 0xFF00E5FF.toInt()),
        PreyColorTriad(0xFFFF6E40.toInt(), 0xFFF5FAFF.toInt(), 0xFFFFEA00.toInt()),
    )

    /**
     * This must cover every PreyKind in step with paletteFor. With no else branch, a new kind
     * fails to compile here until it gets an array.
     */
    fun paletteCount(kind: PreyKind): Int = when (kind) {
        PreyKind.SPIDER -> spiderPalettes.size
        PreyKind.COCKROACH -> cockroachPalettes.size
        PreyKind.BUZZ_FLY -> buzzFlyPalettes.size
        PreyKind.LASER_DOT -> laserDotPalettes.size
        PreyKind.HOLE_MOUSE -> holeMousePalettes.size
        PreyKind.TUG_STRING -> tugStringPalettes.size
        PreyKind.SONGBIRD -> songbirdPalettes.size
        PreyKind.CHIPMUNK -> chipmunkPalettes.size
        PreyKind.FIREFLY -> fireflyPalettes.size
        PreyKind.MOTH -> mothPalettes.size
        PreyKind.BEETLE -> beetlePalettes.size
        PreyKind.KOI -> koiPalettes.size
        PreyKind.MINNOW -> minnowPalettes.size
        PreyKind.MOUSE -> mousePalettes.size
        PreyKind.YARN_STRING -> yarnPalettes.size
        PreyKind.FEATHER_WAND -> featherWandPalettes.size
        PreyKind.SPARK_MOTH -> sparkMothPalettes.size
        PreyKind.MINI_SPARK -> miniSparkPalettes.size
    }

    /**
     * This never throws for an out-of-range index, because any Int, positive or negative, selects
     * a variant.
     */
    fun paletteFor(kind: PreyKind, variantIndex: Int): PreyColorTriad {
        val palettes = when (kind) {
            PreyKind.SPIDER -> spiderPalettes
            PreyKind.COCKROACH -> cockroachPalettes
            PreyKind.BUZZ_FLY -> buzzFlyPalettes
            PreyKind.LASER_DOT -> laserDotPalettes
            PreyKind.HOLE_MOUSE -> holeMousePalettes
            PreyKind.TUG_STRING -> tugStringPalettes
            PreyKind.SONGBIRD -> songbirdPalettes
            PreyKind.CHIPMUNK -> chipmunkPalettes
            PreyKind.FIREFLY -> fireflyPalettes
            PreyKind.MOTH -> mothPalettes
            PreyKind.BEETLE -> beetlePalettes
            PreyKind.KOI -> koiPalettes
            PreyKind.MINNOW -> minnowPalettes
            PreyKind.MOUSE -> mousePalettes
            PreyKind.YARN_STRING -> yarnPalettes
            PreyKind.FEATHER_WAND -> featherWandPalettes
            PreyKind.SPARK_MOTH -> sparkMothPalettes
            PreyKind.MINI_SPARK -> miniSparkPalettes
        }
        // Wraps any index, including negative ones, into the palette range
        val safeIndex = ((variantIndex % palettes.size) + palettes.size) % palettes.size
        return palettes[safeIndex]
    }

    /**
     * These shorthands return the night variants by passing daylight = false.
     */
    fun backgroundTop(mode: PlayMode): Int = backgroundTop(mode, false)
    fun backgroundBottom(mode: PlayMode): Int = backgroundBottom(mode, false)

    /**
     * Laser pointer, koi pond, spark moth and Cat TV ignore daylight. For laser pointer, bug hunt,
     * string tug and mouse holes, top and bottom return the same colour, giving a flat fill rather
     * than a gradient.
     */
    fun backgroundTop(mode: PlayMode, daylight: Boolean): Int = when (mode) {
        PlayMode.LASER_POINTER -> LASER_BG
        PlayMode.BUG_HUNT -> if (daylight) BUG_WHITE_BG else BUG_DARK_BG
        PlayMode.STRING_TUG -> if (daylight) STRING_BG_LIGHT else STRING_BG_DARK
        PlayMode.MOUSE_HOLES -> if (daylight) MOUSE_FLOOR_LIGHT else MOUSE_FLOOR_DARK
        PlayMode.BACKYARD_FEEDER -> if (daylight) DECK_LIGHT_TOP else DECK_TWILIGHT_TOP
        PlayMode.WHISPERING_MEADOW -> if (daylight) MEADOW_DAY_TOP else MEADOW_BG_TOP
        PlayMode.KOI_POND -> POND_BG_TOP
        PlayMode.PEEK_A_BOO_BOX -> if (daylight) BOX_DAY_TOP else BOX_BG_TOP
        PlayMode.SPARK_MOTH -> SPARK_BG_TOP
        // Opaque black, written inline instead of as a named constant.
        PlayMode.CAT_TV -> 0xFF000000.toInt()
    }

    /**
     * This must list the same modes as backgroundTop, so a new PlayMode needs both a top and a
     * bottom entry.
     */
    fun backgroundBottom(mode: PlayMode, daylight: Boolean): Int = when (mode) {
        PlayMode.LASER_POINTER -> LASER_BG
        PlayMode.BUG_HUNT -> if (daylight) BUG_WHITE_BG else BUG_DARK_BG
        PlayMode.STRING_TUG -> if (daylight) STRING_BG_LIGHT else STRING_BG_DARK
        PlayMode.MOUSE_HOLES -> if (daylight) MOUSE_FLOOR_LIGHT else MOUSE_FLOOR_DARK
        PlayMode.BACKYARD_FEEDER -> if (daylight) DECK_LIGHT_BOTTOM else DECK_TWILIGHT_BOTTOM
        PlayMode.WHISPERING_MEADOW -> if (daylight) MEADOW_DAY_BOTTOM else MEADOW_BG_BOTTOM
        PlayMode.KOI_POND -> POND_BG_BOTTOM
        PlayMode.PEEK_A_BOO_BOX -> if (daylight) BOX_DAY_BOTTOM else BOX_BG_BOTTOM
        PlayMode.SPARK_MOTH -> SPARK_BG_BOTTOM
        PlayMode.CAT_TV -> 0xFF000000.toInt()
    }
}
