/*
 * Holds fixed composable lambdas for the settings screen: one text-field placeholder and several
 * button bodies. Each button body runs in a RowScope and lays out an optional icon, a spacer and a
 * label side by side. Keeping them as vals of one object lets every call site reuse the same
 * lambda instance.
 */
package com.syratec.omniclip.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Coffee
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syratec.omniclip.ui.theme.FluentTheme

object ComposableSingletonsSettingsScreenKt {
	/**
	 * Takes no receiver, unlike the button bodies, so it can fill a slot that expects a plain
	 * composable.
	 */
	internal val pairingLinkPlaceholder: @Composable () -> Unit = {
		Text("Paste pairing link or scan QR")
	}

	/**
	 * Icon and label both read FluentTheme.colors.textColor each time this runs, so they follow
	 * the active theme.
	 */
	internal val connectButtonContent: @Composable RowScope.() -> Unit = {
		Icon(Icons.Default.Link, null, tint = FluentTheme.colors.textColor)
		Spacer(Modifier.width(8.dp))
		Text("Connect", color = FluentTheme.colors.textColor)
	}

	/**
	 * Uses fixed white instead of a theme color, so it does not change with the theme.
	 */
	internal val scanQrButtonContent: @Composable RowScope.() -> Unit = {
		Icon(Icons.Default.QrCodeScanner, null, tint = Color.White)
		Spacer(Modifier.width(8.dp))
		Text("Scan QR", color = Color.White)
	}

	internal val githubSponsorButtonContent: @Composable RowScope.() -> Unit = {
		Icon(Icons.Outlined.FavoriteBorder, null, modifier = Modifier.size(20.dp), tint = Color.White)
		Spacer(Modifier.width(8.dp))
		Text("GitHub Sponsor", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
	}

	/**
	 * Icon and label share one color constant, so changing the color means editing both lines. The
	 * icon is smaller and the gap narrower than in the other buttons.
	 */
	internal val buyMeACoffeeButtonContent: @Composable RowScope.() -> Unit = {
		Icon(Icons.Default.Coffee, null, modifier = Modifier.size(15.dp), tint = Color(0xFFFFDD00))
		Spacer(Modifier.width(6.dp))
		Text("Buy me a coffee", color = Color(0xFFFFDD00), fontSize = 13.sp, fontWeight = FontWeight.Medium)
	}

	/**
	 * Label only, with no icon or spacer.
	 */
	internal val cancelScanningButtonContent: @Composable RowScope.() -> Unit = {
		Text("Cancel scanning", color = FluentTheme.colors.textColor)
	}
}
