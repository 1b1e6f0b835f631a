/*
 * Abstract base for UI elements with a visibility flag set by show and hide; subclasses supply
 * isDone, render and update, while focus, enter and key callbacks default to doing nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget
{
    public boolean visible = false;
    
    abstract public boolean isDone();
    abstract public void render(Graphics g);
    abstract public void update();
    
    public void onFocusChanged(boolean val) {};    
    public void onEnter() {};
    public void onKeyPressed(int keyCode) {};
    
    public void show() {visible = true;};    
    public void hide() {visible = false;};
    
}
