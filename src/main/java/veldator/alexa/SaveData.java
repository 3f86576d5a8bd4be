package veldator.alexa;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The hero's weapons: for each of the five slots whether it is owned and its ammunition, saved in
 * the layout GameScreen.writeSettings writes.
 */
public final class SaveData {
	public static final int SLOTS = 5;
	public final boolean[] owned = new boolean[SLOTS];
	public final int[] ammo = new int[SLOTS];
	/** Set when a shot of kind 0 comes back to its launch point. */
	public boolean targetReached;

	/** The first ownedSlots slots are owned, and every slot holds startAmmo. */
	public void init(int ownedSlots, int startAmmo) {
		for (int slot = 0; slot < SLOTS; slot++) {
			owned[slot] = slot < ownedSlots;
			ammo[slot] = startAmmo;
		}
		targetReached = false;
	}

	public void save(DataOutputStream stream) throws IOException {
		for (int slot = 0; slot < SLOTS; slot++) {
			stream.writeBoolean(owned[slot]);
			stream.writeInt(ammo[slot]);
		}
	}

	public void load(DataInputStream stream) throws IOException {
		for (int slot = 0; slot < SLOTS; slot++) {
			owned[slot] = stream.readBoolean();
			ammo[slot] = stream.readInt();
		}
	}
}
