package com.dalrono.coinvalue

import android.graphics.Bitmap

/** Saves a bitmap to the app store and records the saved photo on [st]. */
internal suspend fun AppViewModel.savePhoto(st: ScanState, img: Bitmap): Boolean =
    st.photos.add(store.savePhoto(img))
