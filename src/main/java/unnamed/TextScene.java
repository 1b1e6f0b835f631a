/*
 * One Widget class with three behaviours, chosen by constructor overload and kept in kind: the
 * title, a level, and a scrolling text. Once Platform has switched to the scene, the game thread
 * calls onEnter and then update and render every frame. update first lets App.handleInput consume
 * the frame. A scroll scene hands control back to App.scene through Platform.setScene once its
 * text has passed or a key is pressed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import app.App;

/**
 * The screens App opens: the title (the main scene), the scene of level levelNumber, and a text
 * that scrolls up, such as the end text.
 */
public class TextScene extends Widget
{
    public static int previousLevel;
    public static int levelNumber;

    private static final int TITLE = 0;
    private static final int LEVEL = 1;
    private static final int SCROLL = 2;

    /**
     * TITLE, LEVEL or SCROLL, fixed by which constructor ran.
     */
    private int kind;
    private int speed;
    private int position;
    private int textHeight;

    /** The main scene: the title line with the middle soft key. */
    public TextScene(short id)
    {
        kind = TITLE;
    }

    /** The scene of level levelNumber: its picture, one of its first five messages and a "Level N" subtitle. */
    public TextScene(Object unused)
    {
        kind = LEVEL;
        // levelNumber must be set before construction; it is copied into App.levelIndex and shown
        // one-based, so levelNumber 0 shows texts[2] followed by 1.
        App.levelIndex = levelNumber;
        App.loadLevel();
        App.showMessage((byte) 0, 0, 0);
        App.showSubtitle(App.texts[2] + " " + (levelNumber + 1), null, 0);
    }

    /** A text wrapped to the view and scrolled up speed pixels a frame. */
    public TextScene(String resource, int speed)
    {
        kind = SCROLL;
        this.speed = speed;
        String[] lines = App.loadTexts(resource, App.largeFont, App.viewWidth);
        App.setScrollItems(App.largeFont, lines, App.viewWidth, App.viewHeight);
        // Starts just below the view: position is the y of the first line and falls by speed each
        // update.
        position = App.viewHeight;
        // The total height counts App.largeFont.xFixed pixels per line.
        textHeight = lines.length * App.largeFont.xFixed;
    }

    /** Entering the main scene starts it afresh. */
    public void onEnter()
    {
        if (kind == TITLE) {
            App.state = App.STATE_IDLE;
            App.gameState = 0;
            App.setSoftKeyLabels(1);
        }
    }

    /** Whether the scrolled text has passed. */
    public boolean isDone()
    {
        // Done once the bottom of the last line, position + textHeight, reaches 0; e.g. a view of
        // 320, 10 lines of 20 and speed 2 take (320 + 200) / 2 = 260 updates.
        return kind == SCROLL && position + textHeight <= 0;
    }

    public void update()
    {
        // When handleInput returns true, nothing below runs in that frame.
        if (App.handleInput()) {
            return;
        }
        Platform platform = Platform.instance;
        switch (kind) {
            case TITLE:
                // Once gameState is 106, as set below, the title scene runs App.updateLevel
                // instead of the title.
                if (App.gameState == 106) {
                    App.updateLevel();
                    break;
                }
                App.updateTitle();
                // When updateTitle leaves gameState at 101, the scene moves it to 106 in the same
                // frame and resets levelCount.
                if (App.gameState == 101) {
                    // The run begins once this subtitle has left.
                    App.state = App.STATE_ACTIVE;
                    App.levelCount = 0;
                    App.gameState = 106;
                    App.showSubtitle(App.texts[1], null, 8);
                }
                break;
            case LEVEL:
                // 0x4000 is the bit Platform sets for the right soft key, -7.
                if ((platform.keyState & 0x4000) != 0) {
                    // Asks whether to quit; handleInput takes the answer.
                    platform.keyState = 0;
                    App.exitRequested = true;
                    App.setSoftKeyLabels(2);
                    break;
                }
                App.tickMessage();
                App.updateLevel();
                break;
            case SCROLL:
                position -= speed;
                // 0x1010 covers key 5 and select, so either one skips the rest of the text; the
                // bits are cleared at once so the frame after does not act on them.
                if (isDone() || (platform.keyState & 0x1010) != 0) {
                    platform.keyState = 0;
                    App.clearScroll();
                    // The switch happens on the next frame, through Platform's pending scene.
                    platform.setScene(App.scene);
                }
                break;
        }
    }

    public void render(Graphics g)
    {
        if (kind == SCROLL) {
            App.paintScroll(g, 0, 0, position);
            return;
        }
        // The scroll kind returned above, so only the title and level kinds clear the view to
        // black here.
        g.setColor(0);
        g.fillRect(0, 0, App.viewWidth, App.viewHeight);
        if (kind == LEVEL) {
            App.paintMessage(g);
            App.paintSubtitle(g, App.viewCenterY);
        } else if (App.gameState == 106) {
            App.paintSubtitle(g, App.viewCenterY);
        } else {
            App.largeFont.drawString(g, App.texts[1], App.viewCenterX, App.viewCenterY, 17);
        }
    }
}
