/*
 * Names each connection step with a string resource id; label resolves it through tr on every
 * read, following the current language.
 */
package com.example.vpn.android

import com.example.vpn.android.i18n.tr

enum class ConnectionStage(val labelId: Int) {
  CHECKING(R.string.text_checking_access_040),
  RESTORING(R.string.text_loading_saved_connection_041),
  DEVICE(R.string.text_preparing_device_042),
  CONFIG(R.string.text_getting_server_settings_043),
  STARTING(R.string.text_starting_tunnel_044),
  HANDSHAKE(R.string.text_waiting_for_vpn_server_045);

  val label get() = tr(labelId)
}
