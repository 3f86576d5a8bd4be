package veldator.alexa;

import java.io.DataInputStream;

/**
 * Type 18: the first of the hero's shots that hits it starts the item it is linked to.
 */
public final class TargetItem extends MapItem {
	public TargetItem(DataInputStream stream) {
		super(stream);
	}

	public void activate() {
		if (status == 0) {
			setStatus((byte) 1);
			startLinked();
		}
	}
}
