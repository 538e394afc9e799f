package com.minoto.TravisScott;

/**
 * How tracks reach the player; this app streams them.
 */
public enum PlayerType
{
	STREAM
}
