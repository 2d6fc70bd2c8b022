/*
 * Generates short procedural sound effects as single-channel 16-bit PCM arrays at 44.1 kHz, each
 * from its own seeded Random, so the same seed and flags always give the same samples. Each public
 * method allocates a DoubleArray and fills it with one of two things: sine oscillators whose phase
 * is accumulated sample by sample, or white noise. The result is shaped by attackDecayEnvelope
 * over normalized time, noise layers may pass through applyBandPass, and toShortPcm converts the
 * result. The object holds no mutable state. Within a method, the order of random draws fixes
 * every later value for a given seed, so adding or moving a draw changes the sound for every seed.
 */
package com.privovik.whiskerworld.audio

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tanh
import kotlin.random.Random

object SoundSynthesizer {

    /**
     * Used for every conversion from duration to samples, every phase increment and every filter
     * coefficient, so the returned arrays only sound as intended when played at this same rate.
     */
    const val SAMPLE_RATE = 44100

    private const val TWO_PI = 2.0 * PI

    /**
     * Builds 2 or 3 syllables (always 2 when soft), each an arched pitch sweep with a fast warble.
     * They are placed one after another with a 45 ms gap, after a 5 ms lead-in.
     */
    fun synthesizeBirdChirp(seed: Long, soft: Boolean = false): ShortArray {
        val random = Random(seed)
        val syllableCount = if (soft) 2 else random.nextInt(2, 4)
        val syllableGap = 0.045
        val syllableDuration = if (soft) 0.095 else random.nextDouble(0.085, 0.125)
        // For example, 3 syllables of 0.1 s give 0.3 + 2 * 0.045 + 0.02 = 0.41 s, or 18081
        // samples; the 0.02 s tail covers the 5 ms lead-in plus rounding.
        val totalDuration = syllableCount * syllableDuration + (syllableCount - 1) * syllableGap + 0.02
        val sampleCount = (totalDuration * SAMPLE_RATE).roundToInt()
        val output = DoubleArray(sampleCount)
        val amplitude = if (soft) 0.38 else 0.72
        // 0.005 s is 220.5 samples, which rounds to 221.
        var offset = (0.005 * SAMPLE_RATE).roundToInt()

        repeat(syllableCount) { index ->
            val syllableSamples = (syllableDuration * SAMPLE_RATE).roundToInt()
            // Each syllable draws its own arc and warble, in this order, so the second syllable's
            // values depend on the first syllable's draws.
            val arcFreqStart = random.nextDouble(2650.0, 3450.0)
            val arcFreqPeak = random.nextDouble(4600.0, 5950.0)
            val arcFreqEnd = random.nextDouble(3100.0, 4200.0)
            val warbleRate = random.nextDouble(28.0, 42.0)
            val warbleDepth = random.nextDouble(180.0, 320.0)
            var phase = 0.0
            for (i in 0 until syllableSamples) {
                val sampleIndex = offset + i
                // Stops writing if rounding pushes a syllable past the end of the buffer.
                if (sampleIndex >= sampleCount) break
                val tNorm = i.toDouble() / syllableSamples
                val baseFreq = when {
                    // For the first 45% the pitch rises from start to peak along a quarter sine,
                    // which rises fast and flattens near the peak; for the remaining 55% it falls
                    // linearly to the end pitch. At tNorm 0.225, u is 0.5 and sin(pi/4) is 0.707,
                    // so the pitch is 70.7% of the way up.
                    tNorm < 0.45 -> {
                        val u = tNorm / 0.45
                        arcFreqStart + (arcFreqPeak - arcFreqStart) * sin(PI * u * 0.5)
                    }
                    else -> {
                        val u = (tNorm - 0.45) / 0.55
                        arcFreqPeak + (arcFreqEnd - arcFreqPeak) * u
                    }
                }
                // Uses time local to the syllable, so every syllable's warble starts from zero
                // phase.
                val warble = sin(TWO_PI * warbleRate * (i / SAMPLE_RATE.toDouble())) * warbleDepth
                // A 5950 Hz peak plus a 320 Hz warble would reach 6270 Hz and is clamped to 6000.
                val freq = (baseFreq + warble).coerceIn(2500.0, 6000.0)
                // Phase is summed from each sample's frequency rather than computed as freq * t,
                // so the waveform stays continuous while the frequency changes and the sweep has
                // no clicks.
                phase += TWO_PI * freq / SAMPLE_RATE
                val env = attackDecayEnvelope(tNorm, attack = 0.10, decayPower = 1.35)
                val carrier = sin(phase) + 0.16 * sin(2.0 * phase)
                // Uses += so the buffer accumulates; with the gap, syllables do not overlap.
                output[sampleIndex] += carrier * env * amplitude
            }
            // The next syllable starts after this one's samples plus the gap, which is 1985
            // samples after rounding 1984.5.
            offset += (syllableGap * SAMPLE_RATE).roundToInt() + syllableSamples
        }

        return toShortPcm(output)
    }

    /**
     * Produces a single squeak of 85 to 125 ms with one rising-then-falling pitch arc.
     */
    fun synthesizeMouseSqueak(seed: Long): ShortArray {
        val random = Random(seed)
        val duration = random.nextDouble(0.085, 0.125)
        val sampleCount = (duration * SAMPLE_RATE).roundToInt()
        val output = DoubleArray(sampleCount)
        val arcStart = random.nextDouble(3200.0, 3700.0)
        val arcPeak = random.nextDouble(5200.0, 5850.0)
        val arcEnd = random.nextDouble(4300.0, 4900.0)
        var phase = 0.0

        for (i in 0 until sampleCount) {
            val tNorm = i.toDouble() / sampleCount
            val freq = when {
                tNorm < 0.42 -> {
                    val u = tNorm / 0.42
                    // The ease-out curve 1 - (1 - u)^2 climbs quickly and levels off at the peak
                    // when tNorm is 0.42; at u = 0.5 it has covered 75% of the rise.
                    arcStart + (arcPeak - arcStart) * (1.0 - (1.0 - u).pow(2.0))
                }
                else -> {
                    val u = (tNorm - 0.42) / 0.58
                    arcPeak + (arcEnd - arcPeak) * u
                }
            }
            phase += TWO_PI * freq / SAMPLE_RATE
            val env = attackDecayEnvelope(tNorm, attack = 0.12, decayPower = 1.6)
            val tone = sin(phase) + 0.24 * sin(2.0 * phase)
            // Plain assignment is enough here because only one voice writes to this buffer.
            output[i] = tone * env * 0.65
        }
        return toShortPcm(output)
    }

    /**
     * Produces noise with a steady low floor and randomly placed louder bursts, then band-passes
     * it to a random center between 3.1 and 5 kHz.
     */
    fun synthesizeRustle(seed: Long, soft: Boolean = false): ShortArray {
        val random = Random(seed)
        val duration = if (soft) {
            random.nextDouble(0.15, 0.20)
        } else {
            random.nextDouble(0.17, 0.24)
        }
        val sampleCount = (duration * SAMPLE_RATE).roundToInt()
        val noise = DoubleArray(sampleCount)

        // Draws 2 to 4 bursts and lays out all of them before the sample loop starts drawing noise
        // from the same Random.
        val spikeCount = random.nextInt(2, 5)
        val spikeCenters = DoubleArray(spikeCount) { random.nextDouble(0.12, 0.85) }
        val spikeWidths = DoubleArray(spikeCount) { random.nextDouble(0.05, 0.11) }

        for (i in 0 until sampleCount) {
            val tNorm = i.toDouble() / sampleCount
            // The 0.22 floor keeps faint noise between bursts. Each burst adds a Gaussian bump
            // that is 1 at its center and about 0.37 one width away. Overlapping bursts can push
            // the envelope above 1.
            var crinkleEnv = 0.22
            for (s in 0 until spikeCount) {
                val d = (tNorm - spikeCenters[s]) / spikeWidths[s]
                crinkleEnv += exp(-(d * d))
            }
            val macroEnv = attackDecayEnvelope(tNorm, attack = 0.08, decayPower = 1.2)
            noise[i] = random.nextDouble(-1.0, 1.0) * crinkleEnv * macroEnv
        }

        // Drawn after the noise loop, so this frequency also depends on how many samples came
        // before it.
        val centerFreq = random.nextDouble(3100.0, 5000.0)
        val filtered = applyBandPass(noise, centerFreq, q = 1.7)
        // The gain is applied after filtering, and the tanh in toShortPcm bounds any peaks that
        // remain.
        val gain = if (soft) 0.46 else 0.82
        for (i in filtered.indices) {
            filtered[i] *= gain
        }
        return toShortPcm(filtered)
    }

    /**
     * Sums three layers into one buffer: an impact tone with falling pitch, 1 or 3 bubble tones
     * with rising pitch, and band-passed splash noise.
     */
    fun synthesizeWaterPlop(seed: Long, bigSplash: Boolean = false): ShortArray {
        val random = Random(seed)
        val duration = if (bigSplash) 0.34 else 0.22
        val sampleCount = (duration * SAMPLE_RATE).roundToInt()
        val output = DoubleArray(sampleCount)

        val impactDuration = 0.045
        // The impact lasts 45 ms, or 1985 samples; the loop below is also capped at the buffer
        // length.
        val impactSamples = (impactDuration * SAMPLE_RATE).roundToInt()
        val impactStartHz = 1600.0
        var phase = 0.0
        for (i in 0 until impactSamples.coerceAtMost(sampleCount)) {
            val u = i.toDouble() / impactSamples
            // The pitch falls exponentially from 1600 Hz to 1600 * e^-1.43, about 383 Hz, by the
            // end of the impact.
            val freq = impactStartHz * exp(-1.43 * u)
            phase += TWO_PI * freq / SAMPLE_RATE
            val env = attackDecayEnvelope(u, attack = 0.08, decayPower = 2.0)
            output[i] += sin(phase) * env * (if (bigSplash) 0.52 else 0.42)
        }

        val bubbleCount = if (bigSplash) 3 else 1
        repeat(bubbleCount) { bubbleIndex ->
            val bubbleOffset = ((0.022 + bubbleIndex * 0.055) * SAMPLE_RATE).roundToInt()
            val bubbleLength = (random.nextDouble(0.065, 0.09) * SAMPLE_RATE).roundToInt()
            val f0 = random.nextDouble(480.0, 620.0) + bubbleIndex * 110.0
            val f1 = random.nextDouble(1380.0, 1680.0) + bubbleIndex * 140.0
            var bubblePhase = 0.0
            for (i in 0 until bubbleLength) {
                val si = bubbleOffset + i
                // Prevents a bubble from writing past the end of the buffer.
                if (si >= sampleCount) break
                val u = i.toDouble() / bubbleLength
                // The exponent 1.4 makes the upward sweep slow at first and faster toward the end.
                val freq = f0 + (f1 - f0) * u.pow(1.4)
                bubblePhase += TWO_PI * freq / SAMPLE_RATE
                val env = attackDecayEnvelope(u, attack = 0.12, decayPower = 1.6)
                val bubble = sin(bubblePhase) * env * (0.48 / (1.0 + bubbleIndex * 0.25))
                output[si] += bubble
            }
        }

        val splashDuration = if (bigSplash) 0.22 else 0.11
        val splashSamples = (splashDuration * SAMPLE_RATE).roundToInt()
        // The splash gets its own buffer because it must be filtered before mixing. At 0.11 or
        // 0.22 s it is shorter than the output buffer in both modes.
        val splashNoise = DoubleArray(splashSamples)
        for (i in 0 until splashSamples) {
            val u = i.toDouble() / splashSamples
            val env = attackDecayEnvelope(u, attack = 0.06, decayPower = 1.8)
            splashNoise[i] = random.nextDouble(-1.0, 1.0) * env
        }
        val filteredSplash = applyBandPass(splashNoise, if (bigSplash) 2600.0 else 2200.0, q = 1.2)
        val splashGain = if (bigSplash) 0.46 else 0.24
        for (i in filteredSplash.indices) {
            // The splash is mixed in from sample 0, so it overlaps the impact.
            if (i < output.size) output[i] += filteredSplash[i] * splashGain
        }

        return toShortPcm(output)
    }

    /**
     * Sums 2 or 3 sine partials at fixed ratios of a random base pitch. They share a vibrato that
     * fades out and an upward drift.
     */
    fun synthesizeSparkShimmer(seed: Long, mini: Boolean = false): ShortArray {
        val random = Random(seed)
        val duration = if (mini) 0.14 else 0.24
        val sampleCount = (duration * SAMPLE_RATE).roundToInt()
        val output = DoubleArray(sampleCount)
        val baseFreq = if (mini) random.nextDouble(3400.0, 4200.0) else random.nextDouble(2700.0, 3100.0)
        val harmonicRatios = if (mini) doubleArrayOf(1.0, 1.45) else doubleArrayOf(1.0, 1.5, 2.0)
        // One phase accumulator per partial keeps each partial continuous on its own.
        val phase = DoubleArray(harmonicRatios.size)
        var glissPhase = 0.0
        val glissRate = random.nextDouble(32.0, 48.0)

        for (i in 0 until sampleCount) {
            val u = i.toDouble() / sampleCount
            val env = attackDecayEnvelope(u, attack = 0.05, decayPower = 2.1)
            glissPhase += TWO_PI * glissRate / SAMPLE_RATE
            // The 140 Hz vibrato depth shrinks linearly to 0 by the end.
            val glissOffset = sin(glissPhase) * 140.0 * (1.0 - u)
            var sample = 0.0
            for (h in harmonicRatios.indices) {
                // A base of 3000 Hz with ratio 2.0 starts near 6000 Hz and drifts toward 6260 Hz;
                // the clamp keeps every partial within 1.2 to 7.2 kHz.
                val freq = (baseFreq * harmonicRatios[h] + glissOffset + 260.0 * u).coerceIn(1200.0, 7200.0)
                phase[h] += TWO_PI * freq / SAMPLE_RATE
                // The weights are 1, 0.571 and 0.4 for partials 0, 1 and 2.
                val harmonicWeight = 1.0 / (1.0 + h * 0.75)
                sample += sin(phase[h]) * harmonicWeight
            }
            output[i] = sample * env * (if (mini) 0.42 else 0.50)
        }
        return toShortPcm(output)
    }

    /**
     * Plays one descending whistle, a 48 ms pause, and then 2 or 3 buzzy notes (always 2 when
     * soft).
     */
    fun synthesizeChickadeeCall(seed: Long, soft: Boolean = false): ShortArray {
        val random = Random(seed)
        val deeCount = if (soft) 2 else random.nextInt(2, 4)
        val whistleDuration = 0.085
        val deeDuration = 0.092
        val gap = 0.042
        // With 3 notes, 0.015 + 0.085 + 0.048 + 3 * 0.134 + 0.02 gives 0.57 s; the 0.015 covers
        // the 8 ms lead-in.
        val totalDuration = 0.015 + whistleDuration + 0.048 + deeCount * (deeDuration + gap) + 0.02
        val sampleCount = (totalDuration * SAMPLE_RATE).roundToInt()
        val output = DoubleArray(sampleCount)
        val amplitude = if (soft) 0.42 else 0.78
        var offset = (0.008 * SAMPLE_RATE).roundToInt()

        val whistleSamples = (whistleDuration * SAMPLE_RATE).roundToInt()
        var phase = 0.0
        val wf0 = random.nextDouble(4450.0, 4750.0)
        val wf1 = random.nextDouble(3750.0, 4050.0)
        for (i in 0 until whistleSamples) {
            val si = offset + i
            if (si >= sampleCount) break
            val u = i.toDouble() / whistleSamples
            val freq = wf0 + (wf1 - wf0) * u
            phase += TWO_PI * freq / SAMPLE_RATE
            val env = attackDecayEnvelope(u, attack = 0.14, decayPower = 1.1)
            output[si] += (sin(phase) + 0.12 * sin(2.0 * phase)) * env * amplitude
        }
        // The notes begin after the whistle's samples plus 48 ms of silence.
        offset += (0.048 * SAMPLE_RATE).roundToInt() + whistleSamples

        repeat(deeCount) { deeIndex ->
            val deeSamples = (deeDuration * SAMPLE_RATE).roundToInt()
            // Each later note is centered 75 Hz lower, and inside a note the pitch falls a further
            // 4%.
            val deeBase = random.nextDouble(3050.0, 3380.0) - deeIndex * 75.0
            var deePhase = 0.0
            var amPhase = 0.0
            for (i in 0 until deeSamples) {
                val si = offset + i
                if (si >= sampleCount) break
                val u = i.toDouble() / deeSamples
                val freq = deeBase * (1.0 - 0.04 * u)
                deePhase += TWO_PI * freq / SAMPLE_RATE
                // A fixed 65 Hz amplitude modulation swings the level between 0.36 and 1.0, which
                // gives the notes their buzz.
                amPhase += TWO_PI * 65.0 / SAMPLE_RATE
                val buzzAm = 0.68 + 0.32 * sin(amPhase)
                val nasal = sin(deePhase) * 0.56 +
                    0.30 * sin(2.0 * deePhase) +
                    0.14 * sin(3.0 * deePhase)
                val env = attackDecayEnvelope(u, attack = 0.12, decayPower = 1.25)
                output[si] += nasal * buzzAm * env * amplitude * 0.92
            }
            offset += deeSamples + (gap * SAMPLE_RATE).roundToInt()
        }

        return toShortPcm(output)
    }

    /**
     * Produces noise pulsed at a wingbeat rate and band-passed. Startled mode is faster, has more
     * beats, is higher and is louder.
     */
    fun synthesizeWingFlutter(seed: Long, startled: Boolean = false): ShortArray {
        val random = Random(seed)
        val beats = if (startled) random.nextInt(5, 8) else random.nextInt(4, 6)
        val beatRateHz = if (startled) {
            random.nextDouble(22.0, 25.0)
        } else {
            random.nextDouble(19.0, 22.0)
        }
        // The duration is beats divided by rate, clamped to 0.2 to 0.4 s. For example, 4 beats at
        // 20 Hz gives 0.2 s and 7 beats at 22 Hz gives about 0.318 s, so roughly the drawn number
        // of pulses fits.
        val duration = (beats / beatRateHz).coerceIn(0.20, 0.40)
        val sampleCount = (duration * SAMPLE_RATE).roundToInt()
        val noise = DoubleArray(sampleCount)

        for (i in 0 until sampleCount) {
            val tSec = i / SAMPLE_RATE.toDouble()
            val tNorm = i.toDouble() / sampleCount
            // A raised cosine goes from 0 to 1 and back each beat, and the power 1.6 narrows the
            // pulses. Between beats the noise stays at the 0.2 floor.
            val beat = (0.5 - 0.5 * cos(TWO_PI * beatRateHz * tSec)).pow(1.6)
            val macroEnv = attackDecayEnvelope(tNorm, attack = 0.08, decayPower = if (startled) 1.5 else 1.2)
            noise[i] = random.nextDouble(-1.0, 1.0) * (0.20 + 0.80 * beat) * macroEnv
        }

        val centerFreq = if (startled) {
            random.nextDouble(1500.0, 2200.0)
        } else {
            random.nextDouble(950.0, 1450.0)
        }
        val filtered = applyBandPass(noise, centerFreq, q = 0.9)
        // The startled gain exceeds 1, so loud peaks depend on the tanh soft clip in toShortPcm.
        val gain = if (startled) 1.15 else 0.72
        for (i in filtered.indices) {
            filtered[i] *= gain
        }
        return toShortPcm(filtered)
    }

    /**
     * Produces 1 or 2 quick downward chips, or exactly 3 shorter and closer chips when excited.
     */
    fun synthesizeChipmunkChatter(seed: Long, excited: Boolean = false): ShortArray {
        val random = Random(seed)
        val chipCount = if (excited) 3 else random.nextInt(1, 3)
        val chipDuration = if (excited) 0.034 else random.nextDouble(0.036, 0.044)
        val chipGap = if (excited) 0.065 else random.nextDouble(0.075, 0.115)
        // Excited mode gives 3 * 0.034 + 2 * 0.065 + 0.025 = 0.257 s.
        val totalDuration = chipCount * chipDuration + (chipCount - 1) * chipGap + 0.025
        val sampleCount = (totalDuration * SAMPLE_RATE).roundToInt()
        val output = DoubleArray(sampleCount)
        val amplitude = if (excited) 0.82 else 0.66
        var offset = (0.005 * SAMPLE_RATE).roundToInt()

        repeat(chipCount) {
            val chipSamples = (chipDuration * SAMPLE_RATE).roundToInt()
            val startFreq = random.nextDouble(5800.0, 6250.0)
            val endFreq = random.nextDouble(2500.0, 2850.0)
            var phase = 0.0
            for (i in 0 until chipSamples) {
                val si = offset + i
                if (si >= sampleCount) break
                val u = i.toDouble() / chipSamples
                // The exponent 0.72 makes the drop fastest at the start; at u = 0.5 the sweep is
                // already 60.7% of the way down.
                val freq = startFreq + (endFreq - startFreq) * u.pow(0.72)
                phase += TWO_PI * freq / SAMPLE_RATE
                val env = attackDecayEnvelope(u, attack = 0.07, decayPower = 1.90)
                val tone = sin(phase) + 0.18 * sin(2.0 * phase)
                output[si] += tone * env * amplitude
            }
            offset += chipSamples + (chipGap * SAMPLE_RATE).roundToInt()
        }

        return toShortPcm(output)
    }

    /**
     * Plays two clicks at fixed times, each 16 ms long, mixing two tones with some noise; the
     * second click is quieter.
     */
    fun synthesizeSeedPeck(seed: Long): ShortArray {
        val random = Random(seed)
        val duration = 0.165
        val sampleCount = (duration * SAMPLE_RATE).roundToInt()
        val output = DoubleArray(sampleCount)
        // The offsets are 176 and 4763 samples, and each tap is 706 samples long.
        val tapOffsets = intArrayOf(
            (0.004 * SAMPLE_RATE).roundToInt(),
            (0.108 * SAMPLE_RATE).roundToInt()
        )
        val tapLength = (0.016 * SAMPLE_RATE).roundToInt()

        tapOffsets.forEachIndexed { tapIndex, offset ->
            val f1 = random.nextDouble(2050.0, 2450.0)
            val f2 = random.nextDouble(3350.0, 3800.0)
            var p1 = 0.0
            var p2 = 0.0
            val tapAmp = if (tapIndex == 0) 0.72 else 0.58
            for (i in 0 until tapLength) {
                val sampleIndex = offset + i
                if (sampleIndex >= sampleCount) break
                val u = i.toDouble() / tapLength
                p1 += TWO_PI * f1 / SAMPLE_RATE
                p2 += TWO_PI * f2 / SAMPLE_RATE
                val env = attackDecayEnvelope(u, attack = 0.06, decayPower = 2.6)
                val click = (sin(p1) * 0.65 + sin(p2) * 0.35) +
                    0.25 * random.nextDouble(-1.0, 1.0)
                output[sampleIndex] += click * env * tapAmp
            }
        }
        return toShortPcm(output)
    }

    /**
     * Produces 4 to 6 short noise bursts at a regular random interval, with the middle bursts
     * loudest, then band-passes the whole buffer.
     */
    fun synthesizeScamperRustle(seed: Long): ShortArray {
        val random = Random(seed)
        val stepCount = random.nextInt(4, 7)
        val stepInterval = random.nextDouble(0.038, 0.052)
        val duration = stepCount * stepInterval + 0.04
        val sampleCount = (duration * SAMPLE_RATE).roundToInt()
        val output = DoubleArray(sampleCount)

        var offset = 0
        // Each step lasts 24 ms, or 1058 samples, which is shorter than the smallest 38 ms
        // interval, so steps do not overlap.
        val stepLength = (0.024 * SAMPLE_RATE).roundToInt()
        repeat(stepCount) { step ->
            offset = (step * stepInterval * SAMPLE_RATE).roundToInt()
            // With 5 steps the scale is 0.775 for the first and last steps and 1.0 for the middle
            // one.
            val ampScale = 0.55 + 0.45 * sin(PI * (step + 1.0) / (stepCount + 1.0))
            for (i in 0 until stepLength) {
                val sampleIndex = offset + i
                if (sampleIndex >= sampleCount) break
                val u = i.toDouble() / stepLength
                val env = attackDecayEnvelope(u, attack = 0.12, decayPower = 1.9)
                output[sampleIndex] += random.nextDouble(-1.0, 1.0) * env * ampScale
            }
        }

        val centerFreq = random.nextDouble(3800.0, 5900.0)
        // The whole buffer is filtered, including the silent gaps, so each burst's filter ringing
        // can extend into the gap after it.
        val filtered = applyBandPass(output, centerFreq, q = 1.45)
        for (i in filtered.indices) {
            filtered[i] *= 0.92
        }
        return toShortPcm(filtered)
    }

    /**
     * Produces a 195 to 238 Hz buzz built from harmonics 1, 2, 3, 5 and 7, with vibrato, 28 Hz
     * flutter and a little noise.
     */
    fun synthesizeBugBuzz(seed: Long): ShortArray {
        val random = Random(seed)
        val duration = 0.36
        val sampleCount = (duration * SAMPLE_RATE).roundToInt()
        val output = DoubleArray(sampleCount)
        val baseFreq = random.nextDouble(195.0, 238.0)
        var phase = 0.0
        var wingPhase = 0.0

        for (i in 0 until sampleCount) {
            val u = i.toDouble() / sampleCount
            val tSec = i / SAMPLE_RATE.toDouble()
            // A 19 Hz vibrato of ±14 Hz acts on the shared phase, so every harmonic follows it in
            // proportion.
            wingPhase += TWO_PI * 19.0 / SAMPLE_RATE
            val wingMod = sin(wingPhase) * 14.0
            phase += TWO_PI * (baseFreq + wingMod) / SAMPLE_RATE
            val comb = sin(phase) * 0.35 +
                0.30 * sin(2.0 * phase) +
                0.22 * sin(3.0 * phase) +
                0.15 * sin(5.0 * phase) +
                0.10 * sin(7.0 * phase)
            // The flutter varies the level between 0.44 and 1.0.
            val flutter = 0.72 + 0.28 * sin(TWO_PI * 28.0 * tSec)
            // A decay power below 1 keeps the sound loud longer; at halfway through the decay the
            // level is 0.616 rather than 0.5.
            val env = attackDecayEnvelope(u, attack = 0.08, decayPower = 0.70)
            output[i] = (comb * flutter + 0.08 * random.nextDouble(-1.0, 1.0)) * env * 0.62
        }
        return toShortPcm(output)
    }

    /**
     * Combines a falling thump with band-passed noise, and both use the same envelope.
     */
    fun synthesizeBugSplat(seed: Long): ShortArray {
        val random = Random(seed)
        val duration = 0.115
        val sampleCount = (duration * SAMPLE_RATE).roundToInt()
        val output = DoubleArray(sampleCount)
        val noise = DoubleArray(sampleCount)
        var phase = 0.0

        for (i in 0 until sampleCount) {
            val u = i.toDouble() / sampleCount
            // The pitch starts at 1100 Hz and falls to about 221 Hz by the end.
            val freq = 180.0 + 920.0 * exp(-3.1 * u)
            phase += TWO_PI * freq / SAMPLE_RATE
            val env = attackDecayEnvelope(u, attack = 0.04, decayPower = 2.4)
            output[i] = sin(phase) * env * 0.58
            noise[i] = random.nextDouble(-1.0, 1.0) * env
        }
        // The noise is filtered at a fixed 2.8 kHz. It is the same length as the output, so
        // indices line up when mixing.
        val filtered = applyBandPass(noise, 2800.0, q = 1.1)
        for (i in output.indices) {
            output[i] += filtered[i] * 0.55
        }
        return toShortPcm(output)
    }

    /**
     * Produces an 85 ms linear chirp upward, from 3.8 to 4.6 kHz up to 5.8 to 6.6 kHz.
     */
    fun synthesizeLaserZip(seed: Long): ShortArray {
        val random = Random(seed)
        val duration = 0.085
        val sampleCount = (duration * SAMPLE_RATE).roundToInt()
        val output = DoubleArray(sampleCount)
        val startFreq = random.nextDouble(3800.0, 4600.0)
        val endFreq = random.nextDouble(5800.0, 6600.0)
        var phase = 0.0

        for (i in 0 until sampleCount) {
            val u = i.toDouble() / sampleCount
            val freq = startFreq + (endFreq - startFreq) * u
            phase += TWO_PI * freq / SAMPLE_RATE
            val env = attackDecayEnvelope(u, attack = 0.08, decayPower = 1.80)
            output[i] = (sin(phase) + 0.18 * sin(2.0 * phase)) * env * 0.48
        }
        return toShortPcm(output)
    }

    /**
     * Outside the open range 0 to 1 it returns 0, so every sound's first sample is silent. Inside,
     * it rises along a quarter sine over the first `attack` fraction and then decays as (1 -
     * u)^decayPower. For example, with attack 0.1 and tNorm 0.55, u is 0.5, giving 0.5 at power 1
     * and 0.25 at power 2.
     */
    private fun attackDecayEnvelope(tNorm: Double, attack: Double, decayPower: Double): Double {
        if (tNorm <= 0.0 || tNorm >= 1.0) return 0.0
        return if (tNorm < attack) {
            sin(tNorm / attack * (PI * 0.5))
        } else {
            val u = (tNorm - attack) / (1.0 - attack)
            (1.0 - u).coerceAtLeast(0.0).pow(decayPower)
        }
    }

    // Biquad band-pass with 0 dB peak gain at centerHz.
    private fun applyBandPass(input: DoubleArray, centerHz: Double, q: Double): DoubleArray {
        // omega is the center frequency in radians per sample. alpha sets the bandwidth: a higher
        // q gives a smaller alpha and a narrower band. For example, 2200 Hz with q 1.2 gives omega
        // of about 0.313 and alpha of about 0.128.
        val omega = TWO_PI * centerHz / SAMPLE_RATE
        val alpha = sin(omega) / (2.0 * q)
        val cosOmega = cos(omega)
        val b0 = alpha
        val b1 = 0.0
        val b2 = -alpha
        val a0 = 1.0 + alpha
        val a1 = -2.0 * cosOmega
        val a2 = 1.0 - alpha

        // Dividing by a0 once lets the recurrence run without a division per sample; nb1 is always
        // 0.
        val nb0 = b0 / a0
        val nb1 = b1 / a0
        val nb2 = b2 / a0
        val na1 = a1 / a0
        val na2 = a2 / a0

        val output = DoubleArray(input.size)
        // The state starts at zero on every call, so each buffer is filtered independently. The
        // output is the same length as the input, so any ringing past the end is dropped.
        var x1 = 0.0
        var x2 = 0.0
        var y1 = 0.0
        var y2 = 0.0
        for (i in input.indices) {
            val x0 = input[i]
            // The recurrence is y[n] = b0 x[n] + b1 x[n-1] + b2 x[n-2] - a1 y[n-1] - a2 y[n-2].
            val y0 = nb0 * x0 + nb1 * x1 + nb2 * x2 - na1 * y1 - na2 * y2
            output[i] = y0
            // The history must shift only after y0 is computed; shifting first would feed the
            // current sample back in as the previous one.
            x2 = x1
            x1 = x0
            y2 = y1
            y1 = y0
        }
        return output
    }

    // tanh soft-clips before scaling to 16-bit PCM.
    private fun toShortPcm(samples: DoubleArray): ShortArray {
        val out = ShortArray(samples.size)
        for (i in samples.indices) {
            // tanh maps any sum into the open range -1 to 1 and compresses large values smoothly;
            // 1.0 becomes 0.7616, or 24955 after scaling.
            val limited = tanh(samples[i])
            // The range is symmetric and never reaches -32768.
            out[i] = (limited * Short.MAX_VALUE).roundToInt()
                .coerceIn(-Short.MAX_VALUE.toInt(), Short.MAX_VALUE.toInt())
                .toShort()
        }
        return out
    }
}
