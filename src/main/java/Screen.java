/*
 * Contract for a screen: paint draws it, render shows it, onKey handles a key.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public interface Screen
{
    void paint(Graphics g);
    void render(Canvas canvas);
    void onKey(byte keyCode);
}
