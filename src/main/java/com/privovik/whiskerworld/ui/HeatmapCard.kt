/*
 * Draws a card that turns a CatStatsSnapshot's heat grid into a picture of where pounces landed.
 * HeatmapCard sizes a box to the grid's column-to-row ratio and splits a Canvas into equal cells.
 * It draws faint guide lines, then paints one translucent circle for each cell whose heat passes a
 * small threshold, scaled by that cell's share of maxHeatValue. Colours come from
 * GameRenderer.heatColor, while alpha and radius are set here. When maxHeatValue is not positive,
 * no circles are drawn and a placeholder label shows, with a fixed three-entry legend below.
 */
package com.privovik.whiskerworld.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.privovik.whiskerworld.engine.GameRenderer
import com.privovik.whiskerworld.model.CatStatsSnapshot

import kotlin.math.max

@Composable
fun HeatmapCard(snapshot: CatStatsSnapshot, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFF0A1326))
            .border(1.dp, Color(0xFF1F3256), RoundedCornerShape(16.dp))
            .padding(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Paw Pounce Heatmap", color = Color(0xFFD6F4FF), fontSize = 14.sp)
        Spacer(Modifier.height(10.dp))
        // Width is fixed at 150dp and height follows heatmapCols / heatmapRows, so each cell keeps
        // the grid's proportions; for example, 12 columns by 16 rows gives a 150 by 200dp box.
        Box(
            modifier = Modifier
                .width(150.dp)
                .aspectRatio(snapshot.heatmapCols.toFloat() / snapshot.heatmapRows)
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFF040914))
                .border(1.5.dp, Color(0xFF28416E), RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(Modifier.fillMaxSize()) {
                val cols = snapshot.heatmapCols
                val rows = snapshot.heatmapRows
                val cellW = size.width / cols
                val cellH = size.height / rows

                // Grid lines
                for (c in 1 until cols) {
                    // Only every third column boundary gets a line, and the loop starts at 1 so no
                    // line falls on the outer edge; 12 columns gives lines at 3, 6 and 9.
                    if (c % 3 == 0) {
                        val x = c * cellW
                        drawLine(
                            Color(0x189BB4D8),
                            Offset(x, 0f),
                            Offset(x, size.height),
                            1f
                        )
                    }
                }
                // Rows are marked at every fourth boundary instead.
                for (r in 1 until rows) {
                    if (r % 4 == 0) {
                        val y = r * cellH
                        drawLine(
                            Color(0x189BB4D8),
                            Offset(0f, y),
                            Offset(size.width, y),
                            1f
                        )
                    }
                }

                // Requiring a positive maximum keeps the division in norm away from zero or
                // negative divisors.
                if (snapshot.maxHeatValue > 0f) {
                    // Radius is based on the larger cell side, so even the smallest circle (0.55
                    // times this) spills past its cell and hot neighbours blend together.
                    val baseR = max(cellW, cellH) * 0.95f
                    for (r in 0 until rows) for (c in 0 until cols) {
                        // heatmapGrid is read row-major, so cell (r, c) sits at r * cols + c and
                        // the grid needs at least rows * cols values.
                        val heat = snapshot.heatmapGrid[r * cols + c]
                        if (heat <= 0.01f) continue
                        // Heat 5 with maxHeatValue 10 gives norm 0.5, alpha 0.18 + 0.34 = 0.52 and
                        // radius 0.8 * baseR. The hottest cell gets alpha 0.86, under the 0.9 cap,
                        // and radius 1.05 * baseR.
                        val norm = (heat / snapshot.maxHeatValue).coerceIn(0f, 1f)
                        val cx = (c + 0.5f) * cellW
                        val cy = (r + 0.5f) * cellH
                        val argb = GameRenderer.heatColor(norm)
                        drawCircle(
                            color = Color(argb).copy(
                                alpha = (0.18f + norm * 0.68f).coerceIn(0f, 0.9f),
                            ),
                            radius = baseR * (0.55f + norm * 0.5f),
                            center = Offset(cx, cy),
                        )
                    }
                }
            }
            // The label is a sibling of the Canvas inside the centred Box, so it is drawn over the
            // bare grid lines.
            if (snapshot.maxHeatValue <= 0f) {
                Text("No pounces yet", color = Color(0x669BB4D8), fontSize = 11.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LegendDot(Color(0xFF00E5FF), "Warm")
            LegendDot(Color(0xFFFFEA00), "Active")
            LegendDot(Color(0xFFFFFFFF), "Hotspot")
        }
    }
}

@Composable
private fun LegendDot(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier
            .size(8.dp)
            .clip(CircleShape)
            .background(color))
        Spacer(Modifier.width(5.dp))
        Text(label, color = Color(0xFF9BB4D8), fontSize = 11.sp)
    }
}
