package veldator.alexa;

import java.io.DataInputStream;

/**
 * Type 14: breaks after as many of the hero's shots as its hit points; then shots pass it.
 */
public final class BreakableItem extends MapItem {
	public BreakableItem(DataInputStream stream) {
		super(stream);
	}

	public void activate() {
		if (--hitPoints <= 0) {
			setStatus((byte) 1);
		}
	}
}
