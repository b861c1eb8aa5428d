package com.mivorio.dev516441.app867202;

/**
 * Holds the work a station waits to do on the audio cache service it is connected to; dropped with
 * the connection.
 */
final class PendingTaskHolder {
}
