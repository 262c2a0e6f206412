package com.dalrono.coinvalue.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dalrono.coinvalue.AppViewModel
import com.dalrono.coinvalue.GroupState
import com.dalrono.coinvalue.scan.TextReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decode the picked image off the main thread and hand it to the view model. */
internal suspend fun processPickedImage(g: GroupState, vm: AppViewModel, context: Context, uri: Uri, capturing: MutableState<Boolean>) {
    // Decoding runs on the IO dispatcher so the caller's thread is not blocked.
    val bmp = withContext(Dispatchers.IO) { TextReader.decode(context, uri, 4000) }
    // On a null bitmap, capturing is left unchanged and only the error is set.
    if (bmp != null) { capturing.value = false; vm.processGroup(bmp) }
    else g.error = "Couldn't open that image."
}
