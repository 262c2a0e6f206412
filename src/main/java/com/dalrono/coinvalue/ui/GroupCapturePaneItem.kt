/*
 * Builds the capture item of a lazy list by picking one of three branches from hasCamera and
 * cameraPermissionGranted, then always adding the error text and the action row. The caller owns
 * both permission MutableStates, and this code only reads them. In the camera branch, errors from
 * GroupCamera are written into group.error, and the same item reads that field below the camera.
 */
package com.dalrono.coinvalue.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrono.coinvalue.GroupState

/**
 * Capture area of the group scan list: a notice when there is no camera,
 * a permission prompt while the camera is not granted, otherwise the live camera; then the
 * optional error text and the action row.
 */
@Composable
internal fun LazyItemScope.GroupCapturePaneItem(
    hasCamera: Boolean,
    onGroupBitmap: (Bitmap) -> Unit,
    group: GroupState,
    cameraPermissionGranted: MutableState<Boolean>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    permissionAsked: MutableState<Boolean>,
    onGallery: () -> Unit,
    onSettings: () -> Unit,
    onResults: (() -> Unit)?,
) {
    // hasCamera is checked first, so a device without a camera never shows the permission prompt,
    // whatever the permission state.
    if (!hasCamera) {
        DisclaimerCard("This device has no camera. Pick a photo of your coins from the gallery.")
    } else if (!cameraPermissionGranted.value) {
        Column {
            DisclaimerCard(
                "Camera permission is off. You can still pick a photo from the gallery. To shoot live, allow the camera."
            )
            Row(
                modifier = Modifier
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keyed on the launcher, so the click lambda stays the same across recompositions
                // and is rebuilt only when a different launcher is passed in.
                val onAllowClick = remember<() -> Unit>(cameraPermissionLauncher) {
                    {
                        // The Boolean result of this request goes to the callback the caller
                        // registered with the launcher, not to this code.
                        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                    }
                }
                Button(onClick = onAllowClick) {
                    Text("Allow camera")
                }
                // The settings shortcut only appears once the permission has been asked for.
                if (permissionAsked.value) {
                    val onSettingsClick = remember<() -> Unit>(context) {
                        {
                            // Opens the system app-details screen for this package, found through
                            // a package URI built from context.packageName, where the camera
                            // permission can be turned on by hand.
                            context.startActivity(
                                Intent(
                                    "android.settings.APPLICATION_DETAILS_SETTINGS",
                                    Uri.fromParts("package", context.packageName, null)
                                )
                            )
                        }
                    }
                    TextButton(onClick = onSettingsClick) {
                        Text("Open settings")
                    }
                }
            }
        }
    } else {
        // Remembered per group instance, so a new GroupState gets a handler that writes into its
        // own error field.
        val handleCameraError = remember<(String) -> Unit>(group) {
            { value: String ->
                group.error = value
            }
        }
        GroupCamera(onGroupBitmap, handleCameraError)
    }
    // Shown only while group.error is non-null; the top padding separates it from the item above.
    group.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp)) }
    FlowRow(
        modifier = Modifier.padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // This row sits outside the three branches, so Gallery and Settings stay reachable with no
        // camera or no permission.
        GroupCapturePaneFlowRowContent(onGallery, onSettings, onResults)
    }
}
