/*
 * Draws the owner menu as one scrolling column of sections. Apart from the voice test's phrase and
 * emotion, it holds no state of its own, and every action leaves through a callback. Settings
 * controls use small update objects, each copying the passed settings with one field changed and
 * handing the result to onChange. The caller must therefore recompose with the new settings for
 * later edits to build on earlier ones. The update section picks its buttons from the
 * UpdateCheckState, and the private helpers fix section and label styling and slider accessibility
 * names.
 */
package com.privovik.whiskerworld.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privovik.whiskerworld.model.CatStatsSnapshot
import com.privovik.whiskerworld.model.GameSettings
import com.privovik.whiskerworld.model.PlayMode
import com.privovik.whiskerworld.update.UpdateCheckState
import com.privovik.whiskerworld.update.UpdateInfo
import com.privovik.whiskerworld.voice.VoiceEmotion
import java.io.File

/**
 * The owner's menu over the play field: every setting, the stats and heatmap, Cat TV clips,
 * the voice test, selfies and app updates.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OwnerMenuOverlay(
    settings: GameSettings,
    stats: CatStatsSnapshot,
    secondsToRotate: Int,
    currentClipName: String,
    downloadedClipCount: Int,
    manifestClipCount: Int,
    selfieCount: Int,
    hasFrontCamera: Boolean,
    versionName: String,
    versionCode: Long,
    updateState: UpdateCheckState,
    onChange: (GameSettings) -> Unit,
    onClose: () -> Unit,
    onSkipClip: () -> Unit,
    onRefreshAll: () -> Unit,
    onRedownload: () -> Unit,
    onTestSpeech: (VoiceEmotion) -> Unit,
    onTestDog: () -> Unit,
    onSpeakPhrase: (String, VoiceEmotion) -> Unit,
    onCheckForUpdate: () -> Unit,
    onDownloadApk: (UpdateInfo) -> Unit,
    onInstallDownloadedApk: (File, UpdateInfo) -> Unit,
    onResetStats: () -> Unit,
    onTestSound: () -> Unit,
    onOpenDownloadPage: () -> Unit,
    onOpenInstallPermissionSettings: () -> Unit,
    onExit: () -> Unit,
) {
    // Fills the screen with an opaque-leaning background over the play field. The column scrolls
    // so that every section stays reachable on small screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xF0081020))
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // weight(1f) on the title pushes the Close button to the right edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Owner Menu", color = Color.White, fontSize = 22.sp, modifier = Modifier.weight(1f))
            Button(onClick = onClose) { Text("Close") }
        }

        Section("Play mode")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each mode gets one of three action types. CAT_TV has its own, modes declared up to
            // STRING_TUG use PlayModeAction, and later ones use PlayModeAltAction. Reordering the
            // enum therefore changes which action a mode gets.
            PlayMode.entries.forEach { mode ->
                val select = when {
                    mode == PlayMode.CAT_TV -> PlayModeCatTvAction(onChange, settings)
                    mode.ordinal <= PlayMode.STRING_TUG.ordinal -> PlayModeAction(onChange, settings, mode)
                    else -> PlayModeAltAction(onChange, settings, mode)
                }
                // The filled button marks the current mode, and the others are outlined.
                if (mode == settings.mode) {
                    Button(onClick = select) { Text(mode.displayName) }
                } else {
                    OutlinedButton(onClick = select) { Text(mode.displayName) }
                }
            }
        }
        SettingSwitch("Auto-rotate modes", settings.autoRotateModes, AutoRotateModesUpdate(onChange, settings))
        // Shown only while auto-rotate is on. The seconds come from the caller and do not tick
        // here.
        if (settings.autoRotateModes) Label("Next mode in ${secondsToRotate}s")

        Section("Prey")
        // A steps value of 0 makes the slider continuous across 0.6 to 1.6.
        SettingSlider(
            "Prey speed: ${settings.speedLabel()}", settings.preySpeedMultiplier, 0.6f..1.6f, 0,
            PreySpeedUpdate(onChange, settings),
        )
        // The presets are 0.7, 1.0 and 1.45, all inside the slider's 0.6 to 1.6 range.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = LazySpeedAction(onChange, settings)) { Text("Lazy") }
            OutlinedButton(onClick = NormalSpeedAction(onChange, settings)) { Text("Normal") }
            OutlinedButton(onClick = ZoomiesSpeedAction(onChange, settings)) { Text("Zoomies") }
        }
        SettingSlider(
            "Prey size: ${"%.2f".format(settings.preySizeMultiplier)}x", settings.preySizeMultiplier, 0.7f..1.5f, 0,
            PreySizeUpdate(onChange, settings),
        )
        // Three steps between 1 and 5 give stops at 1, 2, 3, 4 and 5. MaxPreyCountUpdate rounds
        // and clamps the value as well.
        SettingSlider(
            "Max prey: ${settings.maxPreyCount}", settings.maxPreyCount.toFloat(), 1f..5f, 3,
            MaxPreyCountUpdate(onChange, settings),
        )
        SettingSwitch("Progressive difficulty", settings.progressiveDifficulty, ProgressiveDifficultyUpdate(onChange, settings))
        SettingSwitch("Daylight backdrop", settings.daylightBackdrop, DaylightBackdropUpdate(onChange, settings))
        SettingSwitch("Live heatmap", settings.showLiveHeatmap, ShowLiveHeatmapUpdate(onChange, settings))

        Section("Sound and touch")
        // The percentage is truncated, not rounded: 0.559 becomes 55%.
        SettingSlider(
            "Volume: ${(settings.audioVolume * 100).toInt()}%", settings.audioVolume, 0f..1f, 0,
            AudioVolumeUpdate(onChange, settings),
        )
        SettingSwitch("Real animal audio", settings.realAudioEnabled, RealAudioEnabledUpdate(onChange, settings))
        SettingSwitch("Haptics", settings.hapticsEnabled, HapticsEnabledUpdate(onChange, settings))
        Button(onClick = onTestSound) { Text("Test sound") }

        Section("Stats")
        Label("Catches: ${stats.totalCatches}  Pounces: ${stats.totalPounces}  Hit rate: ${stats.hitRatePercent}%")
        // Modes with zero catches are left out of the list.
        stats.catchesByMode.filterValues { it > 0 }.forEach { (mode, count) -> Label("${mode.displayName}: $count") }
        HeatmapCard(stats)
        Button(onClick = onResetStats) { Text("Reset stats") }

        Section("Cat TV")
        // An empty clip title is shown as "-".
        Label("Now playing: ${currentClipName.ifEmpty { "-" }}")
        Label("Downloaded clips: $downloadedClipCount of $manifestClipCount")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = onSkipClip) { Text("Skip clip") }
            OutlinedButton(onClick = onRefreshAll) { Text("Refresh all") }
            OutlinedButton(onClick = onRedownload) { Text("Re-download missing") }
        }

        Section("Voice")
        // The phrase and emotion survive recomposition but are lost when the overlay leaves
        // composition.
        var phrase by remember { mutableStateOf("") }
        var emotion by remember { mutableStateOf(VoiceEmotion.HAPPY) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Tapping an emotion both speaks it at once and selects it for the Speak button below.
            VoiceEmotion.entries.forEach { e ->
                OutlinedButton(onClick = {
                    emotion = e
                    onTestSpeech(e)
                }) { Text("Say ${e.label}") }
            }
            OutlinedButton(onClick = onTestDog) { Text("Dog") }
        }
        OutlinedTextField(
            value = phrase,
            onValueChange = { phrase = it },
            label = { Text("Phrase") },
            modifier = Modifier.fillMaxWidth(),
        )
        // Disabled while the phrase is empty or only whitespace.
        Button(onClick = { onSpeakPhrase(phrase, emotion) }, enabled = phrase.isNotBlank()) {
            Text("Speak (${emotion.label})")
        }

        Section("Cat selfies")
        SettingSwitch("Cat selfie on catch", settings.catSelfieEnabled, CatSelfieEnabledUpdate(onChange, settings))
        // The switch above is shown even when there is no front camera. Only this label changes.
        Label(if (hasFrontCamera) "Selfies saved: $selfieCount" else "No front camera on this device")

        Section("App")
        Label("Version $versionName ($versionCode)")
        Label(updateStateText(updateState))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Available shows Download, and Downloaded shows Install plus Allow installs. Checking
            // and Downloading show nothing, and Idle, UpToDate or Failed show Check. Smart casts
            // work because updateState is a parameter.
            when (updateState) {
                is UpdateCheckState.Available ->
                    Button(onClick = { onDownloadApk(updateState.info) }) { Text("Download ${updateState.info.versionName}") }
                is UpdateCheckState.Downloaded -> {
                    Button(onClick = { onInstallDownloadedApk(updateState.file, updateState.info) }) { Text("Install") }
                    OutlinedButton(onClick = onOpenInstallPermissionSettings) { Text("Allow installs") }
                }
                is UpdateCheckState.Checking, is UpdateCheckState.Downloading -> Unit
                else -> OutlinedButton(onClick = onCheckForUpdate) { Text("Check for update") }
            }
            // The download page button is shown in every update state.
            OutlinedButton(onClick = onOpenDownloadPage) { Text("Download page") }
        }
        Button(onClick = onExit) { Text("Exit app") }
    }
}

/**
 * An exhaustive when, so a new UpdateCheckState will not compile until it has text here. Failed
 * shows its message unchanged.
 */
private fun updateStateText(state: UpdateCheckState): String = when (state) {
    UpdateCheckState.Idle -> "Updates not checked yet"
    UpdateCheckState.Checking -> "Checking for updates…"
    UpdateCheckState.UpToDate -> "Up to date"
    is UpdateCheckState.Available -> "Update available: ${state.info.versionName}"
    is UpdateCheckState.Downloading -> "Downloading ${state.info.versionName}: ${state.pct}%"
    is UpdateCheckState.Downloaded -> "Downloaded ${state.info.versionName}"
    is UpdateCheckState.Failed -> state.message
}

@Composable
private fun Section(title: String) {
    Text(title, color = Color(0xFFFFEA00), fontSize = 16.sp, modifier = Modifier.padding(top = 8.dp))
}

@Composable
private fun Label(text: String) {
    Text(text, color = Color(0xFFD6F4FF), fontSize = 13.sp)
}

/** The whole row toggles, so the label is the control's target. */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // toggleable makes a tap anywhere on the row flip the value.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = Color.White, modifier = Modifier.weight(1f))
        // A null handler makes the Switch display-only, so each tap reaches only the row's
        // toggleable and is handled once.
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
private fun SettingSlider(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    steps: Int,
    onValueChange: (Float) -> Unit,
) {
    Label(label)
    // The accessibility name is the label up to its first colon: "Prey speed: Normal" becomes
    // "Prey speed", so the name stays fixed while the value changes.
    Slider(
        value = value,
        onValueChange = onValueChange,
        valueRange = range,
        steps = steps,
        modifier = Modifier.semantics { contentDescription = label.substringBefore(':') },
    )
}
