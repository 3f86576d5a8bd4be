/*
 * A map item, read from a stream, that plays three animations of the shared boss sprite in turn: a
 * looping idle one, a one-shot one begun by startPhase, and a looping final one. paint stores the
 * one-shot draw's return value, and update moves to the last phase once that value is -1. The
 * switch therefore depends on paint having run during phase 1.
 */
package veldator.alexa;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class AnimSprite extends MapItem {
	private byte frameResult;
	private byte phase;

	public AnimSprite(DataInputStream stream) {
		try {
			// Reads in order: a skipped byte, x and y as ints, width and height as bytes, then a
			// trailing skipped byte. A read failure is only printed, and the fields set so far
			// keep their values.
			stream.readByte();
			setX(stream.readInt());
			setY(stream.readInt());
			setWidth(stream.readByte());
			setHeight(stream.readByte());
			stream.readByte();
			this.type = 16;
			this.phase = 0;
			this.active = true;
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void startPhase() {
		if (0 == this.phase) {
			this.phase = 1;
			this.animStart = GameScreen2.getElapsedMillis();
		}
	}

	public final boolean isBlocking() {
		return false;
	}

	public final boolean isIdle() {
		return this.phase == 0;
	}

	public final void update(long time) {
		switch (this.phase) {
		case 0: {
		}
			break;
		case 1: {
			if (-1 == this.frameResult) {
				this.phase = 2;
			}
		}
			break;
		}
	}

	public final void paint(Graphics g, long time, int offsetX, int offsetY) {
		switch (this.phase) {
		case 0: {
			GameScreen.bossSprite.draw(g, 36, time, this.getScreenX() - offsetX, this.getScreenY() - offsetY, (byte) 0, true);
		}
			break;
		case 1: {
			this.frameResult = (byte) GameScreen.bossSprite.draw(g, 37, time - this.animStart, this.getScreenX() - offsetX, this.getScreenY() - offsetY,
					(byte) 0, false);
		}
			break;
		case 2: {
			GameScreen.bossSprite.draw(g, 38, time, this.getScreenX() - offsetX, this.getScreenY() - offsetY, (byte) 0, true);
		}
			break;
		}
	}
}
