/*
 * Renders a scrollable status panel from the current CalmeRelUiState, showing the ESP32 link and
 * the local model state, plus model setup controls while no model is loaded. Download, cancel and
 * scan requests go to the view model, while storage-access and file-picking requests go to
 * callbacks supplied by the caller. The demo URL text and the status-detail dialog flag are
 * MutableState objects owned by the caller, and this class only reads and writes them. Each branch
 * reads state.value during composition, so any state change recomposes the panel and can change
 * which controls appear.
 */
package com.calmerel.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calmerel.app.CalmeRelUiState
import com.calmerel.app.CalmeRelViewModel

/**
 * 狀態面板：ESP32 連線、本地 AI 模型狀態，以及模型下載、掃描與選檔操作。
 */
internal class SystemStatusPanel(
    private val state: State<CalmeRelUiState>,
    private val viewModel: CalmeRelViewModel,
    private val demoUrlInput: MutableState<String>,
    private val onRequestAllFilesAccess: () -> Unit,
    private val onPickModelFile: () -> Unit,
    private val showStatusDetailDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The scroll state is remembered across recompositions, so the scroll position survives
        // state changes.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // 1️⃣ ESP32 連線狀態
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The tint is green only while esp32Connected is true, and there is no content
                // description, so the status text beside the icon is what states the connection.
                Icon(
                    imageVector = Icons.Filled.Sensors,
                    contentDescription = null,
                    tint = if (state.value.esp32Connected) lightGreenColor else lightGrayColor
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    text = state.value.esp32StatusText,
                    color = if (state.value.esp32Connected) inkDark else inkMuted,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            HorizontalDivider(color = cardBorder)

            // 2️⃣ 本地 AI 模型狀態
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Filled.Memory,
                    contentDescription = null,
                    tint = if (state.value.isModelLoaded) lightGreenColor else lightGrayColor
                )
                Spacer(Modifier.width(10.dp))
                val prefix = t("本地 AI：", "Local AI: ")
                // Conditions are checked in order, so isModelLoaded takes priority. If
                // isLoadingModel and isDownloadingModel are both true and no model is loaded, the
                // loading text is shown instead of the installing text.
                val statusText = when {
                    state.value.isModelLoaded -> t("已就緒", "Ready")
                    state.value.isLoadingModel -> t("準備中...", "Loading...")
                    state.value.isDownloadingModel -> t("下載安裝中...", "Installing...")
                    else -> t("未就緒", "Not Ready")
                }
                Text(
                    text = prefix + statusText,
                    color = if (state.value.isModelLoaded) brandGreen else inkMuted,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge
                )
            }

            // The setup section is present only while no model is loaded, and it is removed on the
            // next recomposition after isModelLoaded becomes true.
            if (!state.value.isModelLoaded) {
                HorizontalDivider(color = cardBorder)

                // While a download runs, only its status, a progress bar and a cancel button are
                // shown. The URL field and the other setup buttons are removed, so no second
                // download or scan can be started from this panel.
                if (state.value.isDownloadingModel) {
                    Text(
                        text = state.value.downloadStatusText,
                        color = brandGreen,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Progress is passed as a lambda and clamped to 0.01..1. A reported 0 still
                    // draws a sliver of the bar, and 1.2 draws a full bar. The 50 percent clip
                    // rounds both ends of the 10dp bar.
                    LinearProgressIndicator(
                        progress = { state.value.downloadProgress.coerceIn(0.01f, 1f) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(10.dp)
                            .clip(RoundedCornerShape(percent = 50)),
                        color = brandGreen,
                        trackColor = tileNeutral,
                    )
                    OutlinedButton(onClick = { viewModel.cancelModelDownload() }, modifier = Modifier.fillMaxWidth()) { Text(t("取消", "Cancel")) }
                } else {
                    Text(
                        text = t("新手機一鍵高速安裝（連上示範電腦熱點／同 Wi-Fi，免帳密）：", "1-Tap Fast Setup on a New Phone (via Demo PC Wi-Fi, no login):"),
                        color = inkDark,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Edits go straight into demoUrlInput, which the download button also reads,
                    // so the button always sends the text that is currently shown.
                    OutlinedTextField(
                        value = demoUrlInput.value,
                        onValueChange = { demoUrlInput.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(t("網址", "URL")) },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )
                    // The button is disabled while isLoadingModel is true. It starts a download
                    // using the current URL text.
                    Button(
                        onClick = { viewModel.downloadModelFromDemoServer(demoUrlInput.value) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.value.isLoadingModel,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = brandGreen)
                    ) { Text(t("下載", "Download")) }

                    // With all-files access, a click scans for a preloaded model and the label
                    // says so. Without access, a click only calls
                    // onRequestAllFilesAccess and no scan starts here.
                    OutlinedButton(
                        onClick = {
                            if (state.value.hasAllFilesAccess) viewModel.scanAndLoadPreloadedModel()
                            else onRequestAllFilesAccess()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.value.isLoadingModel,
                        shape = RoundedCornerShape(12.dp),
                        border = BorderStroke(1.dp, brandGreen)
                    ) {
                        Text(
                            text = if (state.value.hasAllFilesAccess) t("📂 掃描並載入手機模型", "📂 Scan & Load Phone Model") else t("🔑 開啟宇宙檔案訪問權限並掃描手機模型", "🔑 Grant Global Storage Access & Scan Model"),
                            color = brandGreen,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // The dialog flag is set to false before onPickModelFile is called, and the
                    // button sits at the end of the column.
                    TextButton(
                        onClick = {
                            showStatusDetailDialog.value = false
                            onPickModelFile()
                        },
                        modifier = Modifier.align(Alignment.End)
                    ) { Text(t("選檔", "Pick File")) }
                }
            }
        }
    }
}
