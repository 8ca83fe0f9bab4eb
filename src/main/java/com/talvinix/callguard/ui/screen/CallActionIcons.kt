/*
 * Stores three call-action icons as composable lambdas, each drawing one rounded Material icon
 * with a text description at a fixed size.
 */
package com.talvinix.callguard.ui.screen

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object CallActionIcons {
  /**
   * Built once with the object, so every read returns the same lambda instance.
   */
  val ignoreIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.VolumeOff, "Ignore", Modifier.size(24.dp))
  }

  val answerIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Call, "Answer", Modifier.size(24.dp))
  }

  /**
   * Drawn at 28 dp, larger than the 24 dp of the other two icons.
   */
  val endCallIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.CallEnd, "End call", Modifier.size(28.dp))
  }
}
