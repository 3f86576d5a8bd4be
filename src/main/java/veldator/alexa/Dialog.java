/*
 * Modal overlay that shows static or scrolling text, a fading image, a three-option menu or a
 * text-entry box, chosen by a layout type and an input mode. A static runner builds the dialog,
 * stores it in parent.overlay and blocks in runLoop. runLoop calls update at a fixed step and
 * repaints the parent, and render draws from the same fields. update advances auto-scroll or fade
 * and refreshes the entry soft keys. It reads keys only once finished is set, so timed and
 * auto-scrolling dialogs ignore input until they end. The runner then returns result.
 */
package veldator.alexa;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Dialog{
    /**
     * Returned by the runners. It stays Result_NoAction unless a key handler sets it, for example
     * when backspace closes an empty entry box.
     */
    public int result = Result_NoAction;
    public GameScreen game;
    public int mode = 0;
    public int clazz = 0;
    public long startTime;
    /**
     * Fade level for type 5. update steps it from 255 down to 0 over two seconds, and render
     * passes it to the overlay image.
     */
    public int elapsed;
    /**
     * Gates key handling in update. It is set at once for most types, after the fade for type 5,
     * and when scrolling reaches the end for type 4.
     */
    public boolean finished = false;
    public BitmapFont font;
    public char[] text = "".toCharArray();
    /**
     * Wrapped line ranges from the font, which scrollPos turns into a first row and offset. Left
     * null for type 6.
     */
    public short[][] lines;
    public char[] title = "".toCharArray();
    public int width = 200;
    public int height =0;
    public int baseY = 0;
    public int textWidth = 0;
    public int pad = 0;
    public int areaHeight = 0;
    public int areaY = 0;
    public int hintY = 0;
    private int selected;
    /**
     * Text indices of the menu entries. When there are three entries, the one at position 1 also
     * shows the sound on/off text.
     */
    private int[] options={30, 17, 31};
    private byte numOptions = (byte) options.length;
    /**
     * While a scroll key stays held, 1 keeps scrolling up and 2 keeps scrolling down on each tick;
     * -1 stops.
     */
    public int pendingScroll = -1;
    public boolean scrollable = false;
    /**
     * Pixel offset into the wrapped text, from 0 up to (lines.length - visibleRows) rows of
     * lineHeight + lineGap.
     */
    public int scrollPos =0;
    public int visibleRows =0;
    public int buttons;
    /**
     * Cleared by the key handlers to end runLoop.
     */
    private boolean running;
    public Image backgroundImage;

    /**
     * Types 0 to 4 share one 234 by 204 panel. Example with lineHeight 14 and lineGap 2 (row 16):
     * areaHeight is 184 and visibleRows is 11, so the 176-pixel block is centred and areaY becomes
     * 85 + 92 - 88 = 89, or 91 when scrollable. Other types keep zero geometry.
     */
    private Dialog(int mode, int type, char[] text, char[] title, BitmapFont font, GameScreen parent, int buttons){
        this.mode = mode;
        this.clazz = type;
        this.text = text;
        this.title = title;
        this.font = font;
        this.game = parent;
        // The byte cast keeps only the low eight bits; -1 from runLoading stays -1.
        this.buttons = (byte)buttons;
        switch(type) {
            case 3:
            case 4://图片对话框
            case 0:
            case 1:
            case 2:{
                this.height = 204;
                this.width = 234;
                this.baseY = 75;
                this.pad = 12;
                this.areaY = this.baseY + 10;
                this.textWidth = this.width - 10 * 2;
                this.hintY = this.baseY + (this.height >> 1);
                break;
            }
            case 6: {//菜单对话框
                // The menu needs no wrapping or layout, so no lines are built and keys are read
                // from the first tick.
                this.finished = true;
                this.scrollable = false;
                return;
            }
        }
        // Types 4 and 5 start unfinished: the fade times from startTime and the scroller finishes
        // at its end, so neither takes keys before then.
        if (type == Dialog.clazz5 || type == 4) {
            this.startTime = GameScreen2.currentTimeMillis();
            this.finished = false;
        } else {
            this.finished = true;
        }
        this.areaHeight = this.height - 20;
        if (title != null && type== Dialog.clazz1) {
            this.areaY = this.areaY + 2;
            this.areaHeight -= 2;
        }
        if (text != null) {
            this.lines = font.wrapLines(text, this.textWidth);
        }
        // Gap-separated rows, so 12 lines at row 16 need 190 pixels and exceed 184, which makes
        // the dialog scrollable. 11 lines need 174 and stay static.
        int textHeight = this.lines.length * (font.lineHeight + font.lineGap) - font.lineGap;
        this.pendingScroll = -1;
        if (textHeight > this.areaHeight) {
            this.scrollable = true;
        }
        this.visibleRows = this.areaHeight / (font.lineHeight + font.lineGap);
        if (this.scrollable) {
            this.areaY = this.areaY + (this.areaHeight >> 1) - (this.visibleRows * (font.lineHeight + font.lineGap) >> 1) + font.lineGap;
        } else {
            this.areaY = this.areaY + (this.areaHeight >> 1) - (this.visibleRows * (font.lineHeight + font.lineGap) >> 1);
        }
    }

    private void drawMenu(Graphics graphics){
        int yPos = 99;
        // Half the difference between a 23-pixel row and the font's line height, used to lift the
        // pointer to the text.
        int sizeScale = (23 - GameScreen.font.lineHeight) >> 1;
        // Seven nested fills, each 2 pixels smaller per side, frame the menu backdrop.
        graphics.setColor(3345409);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(7157769);
        graphics.fillRect(10, 20, 220, 280);
        graphics.setColor(9857574);
        graphics.fillRect(12, 22, 216, 276);
        graphics.setColor(11174197);
        graphics.fillRect(14, 24, 212, 272);
        graphics.setColor(12097357);
        graphics.fillRect(16, 26, 208, 268);
        graphics.setColor(13349225);
        graphics.fillRect(18, 28, 204, 264);
        graphics.setColor(14469253);
        graphics.fillRect(20, 30, 200, 260);
        graphics.setColor(15655085);
        graphics.fillRect(22, 32, 196, 256);
        if(this.title!=null&&!this.title.equals("")){
            this.font.drawText(graphics, this.title, 24, 41, 188, 23, 3);
        }
        // For the second of three entries, the label and the on/off state are measured and drawn
        // as one string, so the pointer lines up with the longer text.
        String isOn = GameMIDlet.soundEnabled ? GameScreen.texts[19] : GameScreen.texts[20];
        for(int i = 0 ;i < numOptions; i++) {
            if(i==selected){
                if(numOptions==3&&i==1){
                    // The pointer ends just left of the centred text: x is 120 minus half the text
                    // width minus the pointer width.
                    graphics.drawImage(GameScreen.pointerImage, 240/2 - font.charsWidth((GameScreen.texts[options[i]] + ' ' + isOn).toCharArray())/2 - GameScreen.pointerImage.getWidth(), yPos - sizeScale - GameScreen.pointerImage.getHeight()/5, 0);
                }else{
                    graphics.drawImage(GameScreen.pointerImage, 240/2 - font.charsWidth(GameScreen.texts[options[i]].toCharArray())/2 - GameScreen.pointerImage.getWidth(), yPos - sizeScale - GameScreen.pointerImage.getHeight()/5, 0);
                }
            }
            graphics.setClip(0, 0, 240, 320);
            if(numOptions==3&&i==1){
                this.font.drawString(graphics, GameScreen.texts[options[i]] + ' ' + isOn, 240/2, yPos, 17);
            }else{
                this.font.drawString(graphics, GameScreen.texts[options[i]], 240/2, yPos, 17);
            }
            // Rows sit 30 pixels apart from y 99, so three entries land at 99, 129 and 159.
            yPos += 30;
        }
        graphics.setClip(0, 0, 240, 320);
        GameScreen.drawSoftKeys(graphics, this.buttons);
    }

    /**
     * Dispatches on layout type. Type 4 scrolls text over a vertically centred image, type 5 fades
     * an image, and type 6 is the menu. Type 3 paints a black panel before the title and text. The
     * default draws the same text layout without clearing the screen. In types 3 and the default
     * the mode picks scrolled rows, centred text or an entry box.
     */
    public final void render(Graphics graphics) {
        switch(this.clazz) {
            case 4:
            {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(this.backgroundImage, 0, (320 - this.backgroundImage.getHeight()) >> 1, 20);
                // The start row is scrollPos / row and the y shifts up by the remainder. For
                // example, scrollPos 37 with row 16 starts at row 2, 5 pixels higher.
                this.font.drawLines(graphics, this.text, this.lines, this.pad, this.areaY - (this.scrollPos % (this.font.lineHeight + this.font.lineGap)), this.textWidth - 5, 1, this.scrollPos / (this.font.lineHeight + this.font.lineGap), this.visibleRows);
                GameScreen.font.drawString(graphics, GameScreen.texts[32], 3, 320 - (GameScreen.font.lineHeight + 3), 20);
                break;
            }
            case 5: {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(this.backgroundImage, 0, (320 - this.backgroundImage.getHeight()) >> 1, 20);
                // An image built each frame from elapsed is drawn over the background, so the
                // picture changes as update lowers elapsed.
                graphics.drawImage(GameScreen2.createSolidImage(240, this.backgroundImage.getHeight(), this.elapsed, 0), 0,  (320 - this.backgroundImage.getHeight()) >> 1, 20);
                GameScreen.font.drawText(graphics, GameScreen.texts[79], 0, 0, 240, 320, 3);
                GameScreen.font.drawString(graphics, GameScreen.texts[32], 3, 320 - (GameScreen.font.lineHeight + 3), 20);
                break;
            }
            case 6:{
                drawMenu(graphics);
                break;
            }
            case 3:{
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                if (this.title != null && !this.title.equals("")) {
                    this.font.drawText(graphics, this.title, 24, 41, 188, 23, 3);
                }
                // Clipping to the text area keeps partly scrolled rows from spilling outside it.
                graphics.setClip(this.pad, this.areaY, this.textWidth, this.areaHeight);
                switch(this.mode) {
                    case 0:
                    case 1:
                    case 2: {
                        if (this.scrollable) {
                            this.font.drawLines(graphics, this.text, this.lines, this.pad, this.areaY - (this.scrollPos % (this.font.lineHeight + this.font.lineGap)), this.textWidth - 5, 1, this.scrollPos / (this.font.lineHeight + this.font.lineGap), this.visibleRows);
                            break;
                        } else {
                            this.font.drawText(graphics, this.text, this.pad, this.areaY, this.textWidth, this.areaHeight, 3);
                            break;
                        }
                    }
                    case 4: {
                        this.font.drawText(graphics, this.text, this.pad, this.areaY, this.textWidth, this.areaHeight, 17);
                        break;
                    }
                }
                graphics.setClip(0, 0, 240, 320);
                switch(this.mode) {
                    case 4: {
                        // Mode 4 adds a box at hintY showing the shared typed text.
                        graphics.drawRect(2, this.hintY, 234, 15);
                        this.font.drawText(graphics, GameScreen.typedText.toString(), 2 + 2, this.hintY, 236 - 4, 16, 3);
                        break;
                    }
                }
                if (this.scrollable) {
                    drawRibbon(graphics, -13925469);
                }
                // Mode 2 is the loading dialog, which has no soft keys.
                if (this.mode == 2) {
                    return;
                }
                GameScreen.drawSoftKeys(graphics, this.buttons);
                break;
            }
            default: {
                graphics.setClip(0, 0, 240, 320);
                if (this.title != null && !this.title.equals("")) {
                    this.font.drawText(graphics, this.title, 24, 41, 188, 23, 3);
                }
                // Fixed panel clip, the same rectangle the constructor lays out for types 0 to 4.
                graphics.setClip(2, 75, 234, 204);
                switch(this.mode) {
                    case 0:
                    case 1:
                    case 2: {
                        if (this.scrollable) {
                            this.font.drawLines(graphics, this.text, this.lines, this.pad, this.areaY - (this.scrollPos % (this.font.lineHeight + this.font.lineGap)), this.textWidth, 1, this.scrollPos / (this.font.lineHeight + this.font.lineGap), this.visibleRows);
                            break;
                        } else {
                            this.font.drawText(graphics, this.text, this.pad, this.areaY, this.textWidth, this.areaHeight, 3);
                            break;
                        }
                    }
                    case 4: {
                        this.font.drawText(graphics, this.text, this.pad, this.areaY, this.textWidth, this.areaHeight, 17);
                        break;
                    }
                }
                graphics.setClip(0, 0, 240, 320);
                switch(this.mode) {
                    case 4: {
                        graphics.drawRect(2, this.hintY, 234, 15);
                        this.font.drawText(graphics, GameScreen.typedText.toString(), 2 + 2, this.hintY, 236 - 4, 16, 3);
                        break;
                    }
                }
                if (this.scrollable) {
                    drawRibbon(graphics, -13925469);
                }
                if (this.mode == 2) {
                    return;
                }
                GameScreen.drawSoftKeys(graphics, this.buttons);
                break;
            }
        }
    }

    /**
     * Draws two five-line triangles near the bottom centre as scroll marks. The left one spans
     * widths 9 down to 1 from y 295 up to 291, so it is widest at the bottom. The right one, 11
     * pixels further right, is widest at y 290 and narrows downward.
     */
    public static final void drawRibbon(Graphics graphics, int ribbonColor) {
        graphics.setColor(ribbonColor);
        graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < 5; i++) {
            int ribbonSize = 9 - 2 * i;
            // Subtraction binds tighter than the shift, so this is (238 - ribbonSize) >> 1, which
            // keeps each row centred. For example, width 9 gives 114.
            int ribbonStart = 240 - (ribbonSize + 2) >> 1;
            int ribbonEnd = ribbonStart - 4;
            graphics.drawLine(ribbonEnd, 290 - i + 5, ribbonEnd + ribbonSize, 290 - i + 5);
            graphics.drawLine(ribbonEnd + 11, 290 + i, ribbonEnd + ribbonSize + 11, 290 + i);
        }
    }

    /**
     * Blocks the calling thread until a key handler clears running. The overlay is then removed
     * and key state cleared, so the closing press does not reach the parent.
     */
    public static final int runDialog(int mode, int type, char[] text, char[] title, BitmapFont font, GameScreen parent, int buttons) {
        parent.overlay = new Dialog(mode, type, text, title, font, parent, buttons);
        parent.overlay.runLoop();
        int result = parent.overlay.result;
        parent.overlay = null;
        GameScreen.clearKeyState();
        return result;
    }

    /**
     * Types 4 and 5 draw backgroundImage without a null check, so they need this runner.
     */
    public static final int runDialogWithImage(int mode, int type, char[] text, char[] title, BitmapFont font, GameScreen parent, int buttons, Image backgroundImage) {
        parent.overlay = new Dialog(mode, type, text, title, font, parent, buttons);
        parent.overlay.backgroundImage = backgroundImage;
        parent.overlay.runLoop();
        int result = parent.overlay.result;
        parent.overlay = null;
        GameScreen.clearKeyState();
        return result;
    }

    /**
     * Forces one synchronous repaint and then blocks on task.join. No update loop runs, so no keys
     * are read and the display stays as first drawn. If join is interrupted, the exception leaves
     * before overlay is cleared.
     */
    public static void runLoading(int type, char[] text, char[] title, BitmapFont font, Thread task, GameScreen parent) throws InterruptedException{
        parent.overlay = new Dialog(Modeclazz2, type, text, title, font, parent, -1);
        parent.repaint();
        parent.serviceRepaints();
        task.join();
        parent.overlay = null;
        System.gc();
    }

    private void update() {
        switch (this.clazz) {
            case Dialog.clazz4:
            {
                // Type 4 auto-scrolls one pixel per tick until scrollDown reports the end.
                scrollDown();
                break;
            }
            case Dialog.clazz5: {
                long timeElapsed = GameScreen2.currentTimeMillis() - this.startTime;
                if (timeElapsed > 2000L) {
                    this.finished = true;
                } else {
                    // Linear from 255 at the start to 0 at two seconds; for example, 1000 ms gives
                    // about 127.
                    this.elapsed = GameScreen2.lerpInt(255, 0, timeElapsed, 2000L);
                }
                break;
            }
        }
        switch (this.mode) {
            case 4: {
                if (GameScreen.typedText.length() == 0) {
                    // Soft keys follow the typed length: none typed shows back, one or two show
                    // delete, and three or more show delete plus OK.
                    this.buttons = BTN_BACK;
                } else if (GameScreen.typedText.length() < 3) {
                    this.buttons = BTN_DELETE;
                } else if (GameScreen.typedText.length() >= 3) {
                    this.buttons = BTN_INPUT;
                }
                break;
            }
        }
        if (this.finished) {
            if (this.clazz==Dialog.clazz6) {
                handleMenuKeys();
            } else {
                handleKeys();
            }
        }
        // Repeats the held scroll direction each tick, after handleKeys has had the chance to
        // reset it.
        if (this.scrollable) {
            if (this.pendingScroll == 1) {
                scrollUp();
            } else if (this.pendingScroll == 2) {
                scrollDown();
            }
        }
    }
    private final void handleMenuKeys(){
        // Moving up stops at the first entry, while moving down wraps from the last entry back to
        // 0.
        if (GameScreen.keyPresses[0] > 0 || GameScreen.keyPresses[9] > 0) {
            this.selected --;
            if (this.selected < 0) {
                this.selected = 0;
            }
        } else if (GameScreen.keyPresses[1] > 0 || GameScreen.keyPresses[15] > 0) {
            this.selected = (selected + 1) % this.numOptions;
        }
        if (GameScreen.keyPresses[5] > 0 || GameScreen.keyPresses[4] > 0 || GameScreen.keyPresses[12] > 0) {
            switch(this.mode) {
                case 0:
                    this.running = false;
                    break;
                case Modeclazz1: {
                    this.result = Result_Okay;
                    this.running = false;
                    break;
                }case 5: {
                // In mode 5 the sound entry only toggles the flag and keeps the menu open. Any
                // other entry applies the flag to Audio, starts or stops music, and returns its
                // index.
                if (this.numOptions==3&&this.selected==1) {
                    GameMIDlet.soundEnabled = !GameMIDlet.soundEnabled;
                } else {
                    Audio.getInstance().setEnabled(GameMIDlet.soundEnabled);
                    if (GameMIDlet.soundEnabled) {
                        GameScreen.playMusic(GameScreen.gameMusicId);
                    } else {
                        Audio.getInstance().stop();
                    }
                    this.result = this.selected;
                    this.running = false;
                }
                break;
            }

            }
        }
        if (GameScreen.keyPresses[6] > 0) {
            switch(this.mode) {
                case 0: {
                    this.running = false;
                    break;
                }
                case Modeclazz1: {
                    this.result = Result_Cancel;
                    this.running = false;
                    break;
                }
                case 5: {
                    // Backing out of mode 5 returns 0, the same result as choosing the first
                    // entry.
                    this.result = 0;
                    this.running = false;
                    break;
                }
            }
        }
    }

    private void handleKeys() {
        if (GameScreen2.checkKey0()) {
            return;
        }
        // Continuous scrolling stops as soon as none of the four scroll keys is held.
        if (this.scrollable) {
            if (GameScreen.keyDown[0] || GameScreen.keyDown[9] || GameScreen.keyDown[1] || GameScreen.keyDown[15]) {
            } else {
                this.pendingScroll = -1;
            }
        }
        if (this.scrollable && (GameScreen.keyPresses[0] > 0 || GameScreen.keyPresses[9] > 0)) {
            // A fresh press scrolls once at once and then keeps going through pendingScroll.
            this.pendingScroll = 1;
            scrollUp();
        } else if (this.scrollable && (GameScreen.keyPresses[1] > 0 || GameScreen.keyPresses[15] > 0)) {
            this.pendingScroll = 2;
            scrollDown();
        }
        if (GameScreen.keyPresses[5] > 0) {
            switch(this.mode) {
                case 0: {
                    this.result = Result_Okay;
                    this.running = false;
                    break;
                }
                case Modeclazz1: {
                    this.result = Result_Okay;
                    this.running = false;
                    break;
                }
                case 4: {
                    // Entry mode closes on OK only when the OK bit is set, which update does once
                    // three or more characters are typed.
                    if ((this.buttons & BTN_OK) == BTN_OK) {
                        this.running = false;
                    }
                    break;
                }
            }
        }
        if (GameScreen.keyPresses[6] > 0) {
            switch(this.mode) {
                case Modeclazz1: {
                    // The result is set to cancel even when neither bit lets the dialog close.
                    this.result = Result_Cancel;
                    if ((this.buttons & BTN_CANCEL) == BTN_CANCEL) {
                        this.running = false;
                    }
                    if ((this.buttons & BTN_BACK) == BTN_BACK) {
                        this.running = false;
                    }
                    break;
                }
                case 4: {
                    backspace();
                    break;
                }
            }
        }
        // Each counted press removes one character, and once the text is empty the next one closes
        // the dialog.
        while (GameScreen.keyPresses[19] > 0) {
            backspace();
            GameScreen.keyPresses[19] -= 1;
        }
    }

    /**
     * On empty text the dialog closes and leaves result unchanged.
     */
    private void backspace() {
        if (GameScreen.typedText.length() > 0) {
            GameScreen.typedText.deleteCharAt(GameScreen.typedText.length() - 1);
        } else {
            this.running = false;
        }
    }

    private void scrollDown(){
        this.scrollPos++;
        // The end is (lines - visibleRows) rows. For example, 14 lines with 11 visible at row 16
        // clamp at 48 and mark the dialog finished.
        if (this.scrollPos >= (this.lines.length - this.visibleRows) * (this.font.lineHeight + this.font.lineGap)) {
            this.scrollPos = (this.lines.length - this.visibleRows) * (this.font.lineHeight + this.font.lineGap);
            this.finished = true;
        }
    }

    private void scrollUp(){
        this.scrollPos--;
        if (this.scrollPos < 0) {
            this.scrollPos = 0;
        }
    }

    /**
     * Zeroing the accumulator keeps time from before the dialog from producing a burst of updates.
     */
    private void runLoop() {
        GameScreen.lastFrameTime = GameScreen2.currentTimeMillis();
        GameScreen.frameAccumulator = 0;
        this.running = true;
        while (this.running) {
            GameScreen.frameRendered = false;
            GameScreen.frameAccumulator = (int)(GameScreen.frameAccumulator + GameScreen.computeFrameDelta());
            // Fixed step of 1000 / 33 = 30 ms in integer division. Several updates may run to
            // catch up, and one repaint follows only if any ran.
            while (GameScreen.frameAccumulator > 1000 / 33 && this.running) {
                GameScreen.updateKeyStates();
                GameScreen.frameRendered = true;
                GameScreen.frameAccumulator -= 1000 / 33;
                update();
            }
            if (GameScreen.frameRendered) {
                this.game.repaint();
                this.game.serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bit flags combined in buttons. BTN_INPUT is BTN_DELETE plus BTN_OK.
     */
    public final static byte BTN_CANCEL = 2;
    public final static byte BTN_OK = 1;
    public final static byte BTN_BACK = 4;
    public final static byte BTN_DELETE = 8;
    public final static byte BTN_INPUT = 9;

    public final static int Result_Okay = 1;
    public final static int Result_Cancel = 2;
    public final static int Result_NoAction = 0;

    final static byte clazz1 = 1;
    final static byte clazz4=4;
    final static byte clazz5=5;
    final static byte clazz6=6;

    final static byte Modeclazz2=2;
    final static byte Modeclazz1=1;
}
