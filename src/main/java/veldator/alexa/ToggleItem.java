package veldator.alexa;

import java.io.DataInputStream;

/**
 * Type 19: an alarm zone. Walking into it unhidden starts the linked item; it is armed again once
 * the hero has left.
 */
public final class ToggleItem extends MapItem {
	public ToggleItem(DataInputStream stream) {
		super(stream);
	}

	public void activate() {
		if (status == 0 && GameScreen2.getPlayerState() == 0) {
			status = 1;
			startLinked();
		}
	}

	public void deactivate() {
		status = 0;
	}
}
