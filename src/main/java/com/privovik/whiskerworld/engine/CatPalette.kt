/*
 * Supplies packed ARGB color values for prey variants and scene backdrops. Named color constants
 * feed fixed arrays of three-color triads, one array per PreyKind. paletteCount reports how many
 * triads a kind has, and paletteFor picks one by a variant index that may be any Int, wrapping it
 * into range. backgroundTop and backgroundBottom give the two ends of a backdrop for a PlayMode,
 * and for some modes a daylight flag selects a lighter pair. No method here changes any value, so
 * calls can come in any order.
 */
package com.privovik.whiskerworld.engine

import com.privovik.whiskerworld.model.PlayMode

/**
 * Each constant packs alpha in its top byte, then red, green and blue. A literal whose top byte is
 * 0x80 or more is above Int.MAX_VALUE (0x7FFFFFFF), so Kotlin types it as Long, and toInt() keeps
 * the same 32 bits as a negative Int.
 */
object CatPalette {
    /**
     * For example, 0xFFE040FB is read as a Long and becomes a negative Int with the same bits.
     * Without toInt() the constant would be a Long and could not be returned from the Int-typed
     * functions below.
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
    const val SPARK_STAR = 0x26D6F4FF  // Star particles, low alpha (15%)
    const val LASER_RED = 0xFFFF2020.toInt()
    /**
     * This holds the same value as CORAL_AMBER, but the two are separate constants, so changing
     * one leaves the other as it is.
     */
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
     * The top byte 0x16 is below 0x80, so this literal already fits an Int and needs no toInt().
     * The same holds for DECK_PLANK_LINE, DECK_GRAIN, CORNER_DOT_IDLE and CORNER_RING_TRACK.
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
     * DECK_PLANK_LINE and DECK_GRAIN share the RGB value 8C7654 and differ only in alpha, 0x18
     * against 0x1F, so the grain is slightly more opaque.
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
     * The idle dot's alpha is 0x24 and the armed dot's alpha is 0x80, and both use the 00E5FF
     * color of ELECTRIC_BLUE. Because 0x8000E5FF is above 0x7FFFFFFF, the armed value needs
     * toInt() while the idle one does not.
     */
    const val CORNER_DOT_IDLE = 0x249EB8DC
    const val CORNER_DOT_ARMED = 0x8000E5FF.toInt()
    /**
     * The ring track reuses the same 00E5FF color with alpha 0x33, while progress is
     * BRIGHT_YELLOW's FFEA00 at alpha 0xE6.
     */
    const val CORNER_RING_TRACK = 0x3300E5FF
    const val CORNER_RING_PROGRESS = 0xE6FFEA00.toInt()

    const val JET_BLACK = 0xFF131820.toInt()
    const val SLATE_DARK = 0xFF0A111F.toInt()

    const val BUG_ONYX = 0xFF0D1015.toInt()
    const val BUG_CHARCOAL = 0xFF181D26.toInt()
    const val BUG_DARK_BG = 0xFF0A0D14.toInt()
    /**
     * In daylight, BUG_HUNT returns this color for both backdrop ends.
     */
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
     * Each triad array is read only through paletteFor and paletteCount, and its length sets how
     * many variants a kind cycles through. Most arrays hold four triads, the chipmunk array holds
     * three and the mini spark array holds six. Every array must keep at least one triad, or the
     * modulo in paletteFor would divide by zero.
     */
    private val spiderPalettes = arrayOf(
        PreyColorTriad(BUG_ONYX, BUG_CHARCOAL, CORAL_AMBER),
        PreyColorTriad(JET_BLACK, SLATE_DARK, ICE_SILVER),
        PreyColorTriad(BUG_CHARCOAL, BUG_ONYX, WARM_GOLD),
        PreyColorTriad(SLATE_DARK, BUG_ONYX, ELECTRIC_BLUE),
    )

    private val cockroachPalettes = arrayOf(
        PreyColorTriad(ROACH_ESPRESSO, BUG_ONYX, ROACH_AMBER),
        PreyColorTriad(ROACH_AMBER, JET_BLACK, CHIPMUNK_GOLD),
        PreyColorTriad(BUG_ONYX, ROACH_ESPRESSO, ACORN_NUT),
        PreyColorTriad(JET_BLACK, ROACH_AMBER, WARM_GOLD),
    )

    private val buzzFlyPalettes = arrayOf(
        PreyColorTriad(FLY_MIDNIGHT, ICE_SILVER, EMERALD_MINT),
        PreyColorTriad(BUG_ONYX, CRISP_WHITE, SKY_AZURE),
        PreyColorTriad(JET_BLACK, PEARL_LILAC, BRIGHT_YELLOW),
        PreyColorTriad(SLATE_DARK, TURQUOISE_AQUA, ELECTRIC_BLUE),
    )

    /**
     * The first two laser triads pair a dot color with its own halo constant, LASER_GREEN with
     * LASER_GREEN_HALO and LASER_RED with LASER_RED_HALO.
     */
    private val laserDotPalettes = arrayOf(
        PreyColorTriad(LASER_GREEN, LASER_GREEN_HALO, CRISP_WHITE),
        PreyColorTriad(LASER_RED, LASER_RED_HALO, BRIGHT_YELLOW),
        PreyColorTriad(ELECTRIC_BLUE, SKY_AZURE, CRISP_WHITE),
        PreyColorTriad(BRIGHT_YELLOW, WARM_GOLD, CRISP_WHITE),
    )

    private val holeMousePalettes = arrayOf(
        PreyColorTriad(MOUSE_CHARCOAL, MOUSE_TAIL_PINK, CRISP_WHITE),
        PreyColorTriad(MOUSE_UMBER, MOUSE_TAIL_PINK, PEACH_GOLD),
        PreyColorTriad(MOUSE_SLATE, SAKURA_LIGHT, ICE_SILVER),
        PreyColorTriad(BUG_ONYX, MOUSE_TAIL_PINK, CANARY_YELLOW),
    )

    private val tugStringPalettes = arrayOf(
        PreyColorTriad(ROYAL_COBALT, BRIGHT_YELLOW, CRISP_WHITE),
        PreyColorTriad(HOT_FUCHSIA, ELECTRIC_BLUE, CANARY_YELLOW),
        PreyColorTriad(EMERALD_MINT, WARM_GOLD, ROYAL_COBALT),
        PreyColorTriad(TANGERINE_BRIGHT, TURQUOISE_AQUA, JET_BLACK),
    )

    private val songbirdPalettes = arrayOf(
        PreyColorTriad(CHICKADEE_SLATE, CRISP_WHITE, JET_BLACK),
        PreyColorTriad(FINCH_YELLOW, JET_BLACK, CRISP_WHITE),
        PreyColorTriad(JAY_BLUE, CRISP_WHITE, JET_BLACK),
        PreyColorTriad(SWALLOW_INDIGO, CHICKADEE_BUFF, JAY_SKY),
    )

    /**
     * With only three triads, paletteCount returns 3 for CHIPMUNK and paletteFor wraps variant 3
     * back to the first triad.
     */
    private val chipmunkPalettes = arrayOf(
        PreyColorTriad(CHIPMUNK_RUSSET, CHIPMUNK_BELLY, JET_BLACK),
        PreyColorTriad(CHIPMUNK_GOLD, CHIPMUNK_BELLY, JET_BLACK),
        PreyColorTriad(CHIPMUNK_CHESTNUT, FUZZY_CREAM, JET_BLACK),
    )

    private val fireflyPalettes = arrayOf(
        PreyColorTriad(BRIGHT_YELLOW, NEON_LIME, TURQUOISE_AQUA),
        PreyColorTriad(TURQUOISE_AQUA, ELECTRIC_BLUE, CANARY_YELLOW),
        PreyColorTriad(NEON_LIME, SPRING_LIME, VIVID_VIOLET),
        PreyColorTriad(TANGERINE_BRIGHT, BRIGHT_YELLOW, ICE_SILVER),
    )

    private val mothPalettes = arrayOf(
        PreyColorTriad(ELECTRIC_BLUE, CRISP_WHITE, BRIGHT_YELLOW),
        PreyColorTriad(VIVID_VIOLET, PEARL_LILAC, TURQUOISE_AQUA),
        PreyColorTriad(TURQUOISE_AQUA, ICE_SILVER, MAGENTA_ORCHID),
        PreyColorTriad(WARM_GOLD, PEACH_GOLD, ROYAL_COBALT),
    )

    private val beetlePalettes = arrayOf(
        PreyColorTriad(EMERALD_MINT, ELECTRIC_BLUE, BRIGHT_YELLOW),
        PreyColorTriad(ROYAL_COBALT, VIVID_VIOLET, TURQUOISE_AQUA),
        PreyColorTriad(CHARTREUSE, TURQUOISE_AQUA, CORAL_AMBER),
        PreyColorTriad(HOT_FUCHSIA, INDIGO_GLOW, CANARY_YELLOW),
    )

    private val koiPalettes = arrayOf(
        PreyColorTriad(WARM_GOLD, CRISP_WHITE, CORAL_AMBER),
        PreyColorTriad(CRISP_WHITE, TANGERINE_BRIGHT, ROYAL_COBALT),
        PreyColorTriad(BRIGHT_YELLOW, ICE_SILVER, ELECTRIC_BLUE),
        PreyColorTriad(TANGERINE_BRIGHT, CANARY_YELLOW, VIVID_VIOLET),
    )

    private val minnowPalettes = arrayOf(
        PreyColorTriad(ICE_SILVER, ELECTRIC_BLUE, BRIGHT_YELLOW),
        PreyColorTriad(TURQUOISE_AQUA, CRISP_WHITE, NEON_LIME),
        PreyColorTriad(SKY_AZURE, PEARL_LILAC, CANARY_YELLOW),
        PreyColorTriad(CANARY_YELLOW, TURQUOISE_AQUA, CRISP_WHITE),
    )

    private val mousePalettes = arrayOf(
        PreyColorTriad(FUZZY_CREAM, BRIGHT_YELLOW, ELECTRIC_BLUE),
        PreyColorTriad(ICE_SILVER, SAKURA_LIGHT, TURQUOISE_AQUA),
        PreyColorTriad(PEARL_LILAC, CANARY_YELLOW, VIVID_VIOLET),
        PreyColorTriad(PEACH_GOLD, CORAL_AMBER, SKY_AZURE),
    )

    private val yarnPalettes = arrayOf(
        PreyColorTriad(ELECTRIC_BLUE, CRISP_WHITE, BRIGHT_YELLOW),
        PreyColorTriad(MAGENTA_ORCHID, CANARY_YELLOW, TURQUOISE_AQUA),
        PreyColorTriad(NEON_LIME, ROYAL_COBALT, CRISP_WHITE),
        PreyColorTriad(TANGERINE_BRIGHT, VIVID_VIOLET, CANARY_YELLOW),
    )

    private val featherWandPalettes = arrayOf(
        PreyColorTriad(BRIGHT_YELLOW, ELECTRIC_BLUE, MAGENTA_ORCHID),
        PreyColorTriad(TURQUOISE_AQUA, VIVID_VIOLET, NEON_LIME),
        PreyColorTriad(CORAL_AMBER, CANARY_YELLOW, ROYAL_COBALT),
        PreyColorTriad(HOT_FUCHSIA, TURQUOISE_AQUA, CRISP_WHITE),
    )

    private val sparkMothPalettes = arrayOf(
        PreyColorTriad(ELECTRIC_BLUE, BRIGHT_YELLOW, VIVID_VIOLET),
        PreyColorTriad(HOT_FUCHSIA, TURQUOISE_AQUA, CANARY_YELLOW),
        PreyColorTriad(NEON_LIME, ROYAL_COBALT, PEARL_LILAC),
        PreyColorTriad(TANGERINE_BRIGHT, ELECTRIC_BLUE, MAGENTA_ORCHID),
    )

    /**
     * The six triads are the most of any kind, and each uses CRISP_WHITE as its middle color.
     */
    private val miniSparkPalettes = arrayOf(
        PreyColorTriad(ELECTRIC_BLUE, CRISP_WHITE, SKY_AZURE),
        PreyColorTriad(BRIGHT_YELLOW, CRISP_WHITE, TANGERINE_BRIGHT),
        PreyColorTriad(MAGENTA_ORCHID, CRISP_WHITE, VIVID_VIOLET),
        PreyColorTriad(TURQUOISE_AQUA, CRISP_WHITE, NEON_LIME),
        PreyColorTriad(VIVID_VIOLET, CRISP_WHITE, ELECTRIC_BLUE),
        PreyColorTriad(CORAL_AMBER, CRISP_WHITE, BRIGHT_YELLOW),
    )

    /**
     * Returns the length of the kind's array, so callers can pick variants from 0 until this
     * count. The when has no else branch, so it compiles only while it names every PreyKind, and a
     * new kind needs an entry here and in paletteFor.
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
     * Picks the kind's array with the same mapping as paletteCount, then reduces variantIndex into
     * its bounds, so any Int selects a triad and large or negative indexes repeat the cycle.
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
     * The one-argument forms pass daylight = false, so they always return the night colors for
     * modes that have both sets.
     */
    fun backgroundTop(mode: PlayMode): Int = backgroundTop(mode, false)
    fun backgroundBottom(mode: PlayMode): Int = backgroundBottom(mode, false)

    /**
     * LASER_POINTER, KOI_POND, SPARK_MOTH and CAT_TV ignore daylight. For the other modes, true
     * selects the light constant, for example BUG_WHITE_BG instead of BUG_DARK_BG for BUG_HUNT.
     * The when lists every PlayMode with no else branch, so a new mode must be added here and in
     * backgroundBottom.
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
        // CAT_TV uses an inline opaque black instead of a named constant, and backgroundBottom
        // returns the same value.
        PlayMode.CAT_TV -> 0xFF000000.toInt()
    }

    /**
     * This must stay in step with backgroundTop. LASER_POINTER, BUG_HUNT, STRING_TUG, MOUSE_HOLES
     * and CAT_TV return the same color as the top, while BACKYARD_FEEDER, WHISPERING_MEADOW,
     * KOI_POND, PEEK_A_BOO_BOX and SPARK_MOTH return a separate bottom color.
     */
    fun backgroundBottom(mode: PlayMode, daylight: Boolean): Int = when (mode) {
        PlayMode.LASER_POINTER -> LASER_BG
        PlayMode.BUG_HUNT -> if (daylight) BUG_WHITE_BG else BUG_DARK_BG
        PlayMode.STRING_TUG -> if (daylight) STRING_BG_LIGHT else STRING_BG_DARK
        PlayMode.MOUSE_HOLES -> if (daylight) MOUSE_FLOOR_LIGHT else MOUSE_FLOOR_DARK
        PlayMode.BACKYARD_FEEDER -> if (daylight) DECK_LIGHT_BOTTOM else DECK_TWILIGHT_BOTTOM
        PlayMode.WHISPERING_MEADOW -> if (daylight) MEADOW_DAY_BOTTOM else MEADOW_BG_BOTTOM
        // KOI_POND has one pair for both daylight values, POND_BG_TOP above and POND_BG_BOTTOM
        // here.
        PlayMode.KOI_POND -> POND_BG_BOTTOM
        PlayMode.PEEK_A_BOO_BOX -> if (daylight) BOX_DAY_BOTTOM else BOX_BG_BOTTOM
        PlayMode.SPARK_MOTH -> SPARK_BG_BOTTOM
        PlayMode.CAT_TV -> 0xFF000000.toInt()
    }
}
