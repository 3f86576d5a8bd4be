package com.veldator.j2me.util;

/**
 * Turns the device's key codes into the codes GameScreen.handleKey switches on: 0 left soft key, 1
 * right soft key, 2 fire, 3 right, 4 left, 5 up, 6 down, 9 clear. Any other key gives 0xFFFF.
 */
public final class KeyMapper {
	public static char mapKey(int keyCode) {
		switch (keyCode) {
		case -6:
			return '\0';
		case -7:
			return '\1';
		case -5:
			return '\2';
		case -4:
			return '\3';
		case -3:
			return '\4';
		case -1:
			return '\5';
		case -2:
			return '\6';
		case -8:
			return 9;
		default:
			return '\uFFFF';
		}
	}
}
