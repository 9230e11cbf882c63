/*
 * Hosts the Compose UI and turns its callbacks into camera, gallery, document-picker and settings
 * launches, passing non-null results to the shared view model. Capture checks the camera
 * permission first and requests it if missing; the camera opens only when it is already held or
 * just granted. Every onResume calls refreshStorageAccessAndAutoScanModel, so it also runs when
 * the user comes back from the all-files settings page.
 */
package com.calmerel.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import com.calmerel.app.ui.CalmeRelAppRoot

class MainActivity : ComponentActivity() {
    private val viewModel: CalmeRelViewModel by viewModels()

    /**
     * Launchers are created as fields because registerForActivityResult must be called before the
     * activity is started. TakePicturePreview delivers a small bitmap, or null when the user
     * cancels.
     */
    private val takePictureLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
            if (bitmap != null) viewModel.setCapturedPhoto(bitmap)
        }

    /**
     * A denial does nothing, so the camera is not opened.
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) takePictureLauncher.launch(null)
        }

    // 從相簿選圖
    private val pickImageLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) viewModel.setCapturedPhotoFromUri(uri)
        }

    private val pickModelLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) viewModel.importModelFromUri(uri)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            CalmeRelAppRoot(
                viewModel = viewModel,
                onCaptureClick = { launchCameraWithPermission() },
                onDailyPickClick = { pickImageLauncher.launch("image/*") },
                onLoadModelClick = {
                    pickModelLauncher.launch(arrayOf("*/*"))
                },
                onGrantAllFilesClick = { requestAllFilesAccess() },
            )
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.refreshStorageAccessAndAutoScanModel()
    }

    // Android 11+ 開啟「所有檔案存取權」設定頁；較舊版本直接掃描並載入預置模型
    private fun requestAllFilesAccess() {
        // From Android 11 (R), all-files access is granted on a system settings screen instead of
        // through a runtime dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:$packageName"),
                    ),
                )
            } catch (_: Throwable) {
                // If the per-app page cannot be opened, this falls back to the general all-files
                // list. If that also fails, the tap is ignored.
                try {
                    startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
                } catch (_: Throwable) { }
            }
        } else {
            viewModel.scanAndLoadPreloadedModel()
        }
    }

    private fun launchCameraWithPermission() {
        val hasCameraPermission = ContextCompat.checkSelfPermission(
            this, Manifest.permission.CAMERA,
        ) == PackageManager.PERMISSION_GRANTED
        if (hasCameraPermission) {
            takePictureLauncher.launch(null)
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

}
