/*
 * How tracks are played; STREAM is the only mode and the settings' default.
 */
package com.mivorio.dev516441.app867202;

/**
 * How the stations' tracks are played: streamed by AudioService.
 */
public enum PlayerType {
	STREAM
}
