/*
 * Only streaming exists, so STREAM, ordinal 0, is the only value.
 */
package com.selreria.wannaone;

/**
 * How AudioService plays; its ordinal travels as the PLAYER_TYPE extra.
 */
public enum PlayerType {
	STREAM
}
