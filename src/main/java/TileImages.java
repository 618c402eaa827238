/*
 * Caches tile sheet images and draws 18-by-18 tiles from them. Tile id / 10 picks one of 15
 * sheets, loaded on first use, and id % 10 the column, so tile 45 is column 5 of tiles4.png. The
 * constructor publishes the object as instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class TileImages {
  public static TileImages instance = null;
  public Image[] sheets = new Image[15];
  
  public TileImages()
  {
    this.reset();
    instance = this;
    this.init();
  }
  
  public void init() {}

  public void reset()
  {
    for (short i = 0; i < 15; i++) {
      this.sheets[i] = null;
    }
  }
  
  public void loadSheet(short tileId)
  {
    // A sheet that fails to load stays null.
    tileId /= 10;
    try
    {
      if (sheets[tileId] == null)
      {
        sheets[tileId] = Image.createImage("/crushed_imgs/tiles" + tileId + ".png");
      }
    } catch (Exception e) {}
  }
  
  public void drawTile(Graphics g, short tileId, int x, int y)
  {
    drawTileRotated(g, tileId, x, y, 0);
  }
  
  // Ids above 13 are composed of a base tile plus an overlay tile, optionally rotated.
  public void drawSprite(Graphics g, short spriteId, int x, int y)
  {
    short p1 = spriteId;
    short p2 = 0xFF;
    int r = 0;
    // Negative ids wrap into 0 to 255, so -1 becomes 255.
    spriteId = (short)((spriteId + 256) % 256);
    if (spriteId > 13)
    {
      if (spriteId <= 83)
      {
        // Ids 14 to 83 pair base (id - 14) / 10 with overlay 14 + (id - 14) % 10; 37 gives 2 and
        // 17.
        p1 = (short)(0 + (spriteId - 13 - 1) / 10);
        p2 = (short)(14 + (spriteId - 13 - 1) % 10);
      }
      else
      {
        // Above 83, id - 84 yields overlay 24 or 25, a base and a rotation; 100 gives overlay 24,
        // base 1, rotation 90.
        spriteId = (short)(spriteId - 83 - 1);
        p2 = (short)(24 + spriteId % 2);
        spriteId = (short)(spriteId - (p2 - 24));
        p1 = (short)(0 + spriteId / 2 % 7);
        spriteId = (short)(spriteId - (p1 - 0) * 2);
        r = (short)(spriteId / 7 / 2 * 90);
      }
    }
    
    drawTileRotated(g, p1, x, y, r);
    if (p2 != 0xFF) drawTileRotated(g, p2, x, y, r);
  }
  
  public void drawTileRotated(Graphics g, short tileId, int x, int y, int rotation)
  {
    loadSheet(tileId);
    int sheetIndex = tileId / 10;
    int t = Sprite.TRANS_NONE;
    // Sprite transforms turn clockwise, so a rotation of 90 here is a quarter turn
    // counterclockwise.
    if (rotation == 90)
    {
      t = Sprite.TRANS_ROT270;
    }
    else if (rotation == 180)
    {
      t = Sprite.TRANS_ROT180;
    }
    else if (rotation == 270)
    {
      t = Sprite.TRANS_ROT90;
    }
    g.drawRegion(sheets[sheetIndex], tileId % 10 * 18, 0, 18, 18, t, x, y, Graphics.TOP | Graphics.LEFT);
  }
}
