package veldator.alexa;

/**
 * A fixed set of sprites. obtain hands out a free one at the head of the list first walks;
 * release unlinks it but keeps its own next, so a walk can go on past a released sprite.
 */
public final class SpritePool {
	private final BaseSprite[] sprites;
	private final boolean[] used;
	private BaseSprite head;

	public SpritePool(BaseSprite[] sprites) {
		this.sprites = sprites;
		this.used = new boolean[sprites.length];
		for (int i = 0; i < sprites.length; i++) {
			sprites[i].pool = this;
		}
	}

	public BaseSprite obtain() {
		for (int i = 0; i < sprites.length; i++) {
			if (!used[i]) {
				used[i] = true;
				sprites[i].next = head;
				head = sprites[i];
				return head;
			}
		}
		return null;
	}

	public void release(BaseSprite sprite) {
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] == sprite && used[i]) {
				used[i] = false;
				if (head == sprite) {
					head = sprite.next;
				} else {
					BaseSprite previous = head;
					while (previous.next != sprite) {
						previous = previous.next;
					}
					previous.next = sprite.next;
				}
				return;
			}
		}
	}

	public BaseSprite first() {
		return head;
	}
}
