package veldator.alexa;

import java.io.DataInputStream;

/**
 * Type 15: a floor switch, down while the hero is on it; going down starts the linked item.
 */
public final class SwitchItem extends MapItem {
	public SwitchItem(DataInputStream stream) {
		super(stream);
	}

	public void setPressed(byte pressed) {
		if (pressed == 1 && status == 0) {
			startLinked();
		}
		status = pressed;
	}
}
