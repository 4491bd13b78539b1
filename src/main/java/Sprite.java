/*
 * Holds an image as a 16-bit ARGB 4444 pixel array through Nokia's DirectGraphics. One constructor
 * decodes a resource image and reads its pixels once, and the other cuts a tile out of an existing
 * sprite's array. The draw methods blit the array with transparency after applying the anchor.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

  public static int FLAG_MIRROR_X = 0x2000;
  public static int FLAG_MIRROR_Y = 0x4000;
  public short[] pixels;
  public short width;
  public short height;
  
  /**
   * tx and ty are tile indices in a grid of width by height tiles. For example, source width 64
   * with 16x16 tiles, tx 2 and ty 1 gives left 32 and top 16, and row i is copied from
   * (i+16)*64+32. The tile must lie inside the source.
   */
  public Sprite(Sprite s, int tx, int ty, int width, int height) {
    this.width = (short)width;
    this.height = (short)height;
    short left = (short)(tx*width);
    short top = (short)(ty*height);
    
    pixels = new short[width*height];  
    for(int i=0;i<height;i++){
      System.arraycopy(s.pixels, (i+top)*s.width+left, pixels, i*width, width);
    }
      
  }

	public Sprite(String res) throws Exception {
    byte[] b = ResourceLoader.readBytes(res);
		Image m = DirectUtils.createImage(b, 0, b.length);
		
		width = (short)m.getWidth();
		height = (short)m.getHeight();
    DirectGraphics gc = DirectUtils.getDirectGraphics(m.getGraphics());
		pixels = new short[width * height];
    gc.getPixels(pixels, 0, width, 0, 0, width, height, DirectGraphics.TYPE_USHORT_4444_ARGB);
    
    
  }
  
  public void draw(Graphics g, int x, int y, int anchor) {
    int tx=x,ty=y;
    int sw = width, sh = height;    
    // Converts x and y to the top-left corner: RIGHT subtracts the width, HCENTER half of it, and
    // BOTTOM and VCENTER do the same with the height.
    if((anchor & Graphics.RIGHT) != 0)
      tx -= sw;
    else if((anchor & Graphics.HCENTER) != 0)
      tx -= (sw >> 1);

    if((anchor & Graphics.BOTTOM) != 0)
      ty -= sh;
    else if((anchor & Graphics.VCENTER) != 0)
      ty -= (sh >> 1);
    
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
      
      dg.drawPixels(pixels, true, 0, width, tx, ty, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB); 

  
  }
    public void drawWithTransform(Graphics g, int x, int y, int anchor, int transform) {
    int tx=x,ty=y;
    int sw = width, sh = height;    
    if((anchor & Graphics.RIGHT) != 0)
      tx -= sw;
    else if((anchor & Graphics.HCENTER) != 0)
      tx -= (sw >> 1);

    if((anchor & Graphics.BOTTOM) != 0)
      ty -= sh;
    else if((anchor & Graphics.VCENTER) != 0)
      ty -= (sh >> 1);
    
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
      
      // transform is passed as the DirectGraphics manipulation argument, where draw passes 0.
      dg.drawPixels(pixels, true, 0, width, tx, ty, width, height, transform, DirectGraphics.TYPE_USHORT_4444_ARGB); 

  
  }
}
