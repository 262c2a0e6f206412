/*
 * Wraps the navigation content in the app theme and a full-size surface painted with the theme's
 * background colour, so every screen inherits both.
 */
package com.dalrono.coinvalue

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dalrono.coinvalue.ui.CoinTheme

/** The app's root composable: the theme around the navigation graph. */
@Composable
fun CoinValueApp() {
    CoinTheme {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            MainNavHostContent()
        }
    }
}
