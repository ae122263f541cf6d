package com.syratec.omniclip.ui

/**
 * CONNECTING lasts until the socket opens; AWAITING_APPROVAL until the desktop answers the pairing
 * request.
 */
enum class ConnectionStatus {
    DISCONNECTED,
    CONNECTING,
    AWAITING_APPROVAL,
    CONNECTED
}
