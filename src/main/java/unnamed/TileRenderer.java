/*
 * Draws a Level's tiles through a 256x352 off-screen image used as a wrapping ring. updateView
 * draws only the tile rows and columns that a move newly exposes, and paint copies the visible
 * 240x320 part to the screen in up to four pieces. The back layer goes into the buffer, while
 * paintSprites draws the front layer straight onto the screen each frame. initBuffer must run
 * before updateView or paint, resetViewport measures how far the map holds tiles, and updateView
 * with reloadAll fills the buffer first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileRenderer{

	
    public static Level map;
    public static int bufferWidth;
    public static int bufferHeight;
    public static Image buffer;
    public static Graphics bufferGraphics;
    /**
     * Inclusive tile range held in the buffer; updateView compares each new range with it to find
     * the strips to redraw.
     */
    public static int viewTileX;
    public static int viewTileXEnd;
    public static int viewTileY;
    public static int viewTileYEnd;

    public static boolean drawEnabled;
    /**
     * Pixel extent up to the first empty back-layer cell on row 0 or column 0, set by
     * resetViewport; camera positions are scaled to it.
     */
    public static int mapPixelWidth;
    public static int mapPixelHeight;

    /**
     * The camera update moves scrollOffset with its horizontal movement and wraps it by this
     * image's width.
     */
    public static Image scrollImage;
    public static int scrollOffset;
    private static final int channelWidth[]={
        320,320,320,320,
        320,320,320,320,
        320,320,320,320,
        320,320,320,320,
        320,320,320,320,
        320,320,320,320,
        320,320,320,320,
        320,320};
    private static final String[] scrollBg={
    	"snow","ry",
    	"ry",""
    	,"","","",
    	"snow",
    	"snow",
    	"ks"
    	,"ry","",""};
   public static Image tileImageA;
   public static Image tileImageB;
   /**
    * Layer indexes tested in renderTileRegion; only layerBack is drawn into the buffer.
    */
   public static byte layerBack = 0;
	public static byte layerFront = 1;

	public static byte layerObject = 2;
    /**
     * When false, paint skips the buffer copy and draws only the front layer.
     */
    public static boolean wrapEnabled = true;
	
    public TileRenderer(Level level)
    {
        map = level;
    }
    
    public static final void resetViewport(int mapIndex)
    {
        mapPixelWidth=findEmptyX();
        mapPixelHeight=findEmptyY();
        if(GameWorld.isFlagSet((byte)2) ||
           GameWorld.isFlagSet((byte)4))
        {
           
        }
        else
        {
            // Without flag 2 or 4 the camera update skips its background scroll step, since it
            // also needs scrollImage to be non-null.
            scrollImage=null;
        }
    }
    
    private static int findEmptyX()
    {
        for(int x=0;x<Level.widthInTiles;x++)
        {
            // A -1 at column 20 of row 0 gives 320 pixels.
            if(map.backLayer[x]==-1)return x*16;
        }
        return Level.widthInTiles*16;
    }
    
    private static int findEmptyY()
    {
        for(int y=0;y<Level.heightInTiles;y++)
        {
            if(map.backLayer[y*Level.widthInTiles]==-1)return y*16;
        }
        return Level.heightInTiles*16;
    }
 
    public static final void initBuffer()
    {
        // Matches the 16 columns and 22 rows that updateView keeps, one column and two rows more
        // than a 240x320 screen holds.
        bufferWidth=256;
        bufferHeight=352;
        buffer=Image.createImage(bufferWidth,bufferHeight);
        bufferGraphics=buffer.getGraphics();
    }
    
	/**
	 * Maps a map pixel position to tile coordinates of the visible window, scaled by how much of
	 * the map holds tiles. A map exactly one screen wide skips the scaling, as in paint.
	 */
	public final void updateView(int x, int y, boolean reloadAll) {
		if(map.pixelWidth - 240 != 0) {
			// E.g. a 480-pixel map whose tiles end at 400: x=240 becomes 240*160/240=160, tile
			// column 10.
			x = x * (mapPixelWidth - 240)
				/ (map.pixelWidth  - 240);
		}
		int startTileX = x / 16;
		if(map.pixelHeight - 320 != 0) {
			y = y * (mapPixelHeight  - 320)
				/ (map.pixelHeight  - 320);
		}
		int startTileY = y / 16;
		int endTileX = startTileX + 15;
		int endTileY = startTileY + 20 + 1;
        
		if(reloadAll)
		{
			this.renderTileRegion(startTileX, startTileY, endTileX, endTileY);
			// Recording the range here means the two checks below find no change after a full
			// reload.
			viewTileX = startTileX;
			viewTileY = startTileY;
			viewTileXEnd = endTileX;
			viewTileYEnd = endTileY;
		}
		
		if((viewTileX != startTileX) || (viewTileXEnd != endTileX)) {
			int startRegion;
			int endRegion;
			
			// A move right draws the columns past the old end, a move left the columns before the
			// old start; e.g. old 5..20 and new 7..22 redraws only 21..22.
			if(viewTileX < startTileX) {
				startRegion = viewTileXEnd + 1;
				endRegion = endTileX;
			} else {
				startRegion = startTileX;
				endRegion = viewTileX - 1;
			}
			
			this.renderTileRegion(startRegion, startTileY, endRegion,
					endTileY);
			viewTileX = startTileX;
			viewTileXEnd = endTileX;
		}
		if((viewTileY != startTileY) || (viewTileYEnd != endTileY)) {
			int startRegion2;
			int endRegion2;
			if(viewTileY < startTileY) {
				startRegion2 = viewTileYEnd + 1;
				endRegion2 = endTileY;
			} else {
				startRegion2 = startTileY;
				endRegion2 = viewTileY - 1;
			}
			// Spans the new column range, so the corner cells exposed by a diagonal move are drawn
			// too.
			this.renderTileRegion(startTileX, startRegion2, endTileX, endRegion2);
			viewTileY = startTileY;
			viewTileYEnd = endTileY;
		}
	}
    
    public final void renderTileRegion(int startTileX,int startTileY,int endTileX,int endTileY)
    {
        // Clamping keeps indexes inside the map arrays; a range wholly outside the map ends with
        // start past end and draws nothing.
        if(startTileX < 0)
        {
            startTileX=0;
        }
        if(startTileY < 0)
        {
            startTileY=0;
        }
        if(endTileX >= Level.widthInTiles)
        {
            endTileX=Level.widthInTiles-1;
        }
        if(endTileY >= Level.heightInTiles)
        {
            endTileY=Level.heightInTiles-1;
        }
        
        // Buffer positions wrap, so tile row 23 lands at 368%352=16.
        int pixelY = startTileY * 16 % bufferHeight;
        for(int y=startTileY;y<=endTileY;y++)
        {
            int pixelX = startTileX * 16 % bufferWidth;
            for(int x=startTileX;x<=endTileX;x++)
            {
                for(int layer=0;layer<map.layerCount;layer++)
                {
                    int i=y*Level.widthInTiles + x;
                    int currTile = 0;
                    if(layer==layerBack)
                    {
                        currTile = map.backLayer[i];
                        // Values below -1 are masked to 0..255, e.g. -2 becomes 254, while -1
                        // remains the empty marker.
                        if(currTile < -1)currTile&=0xFF;
                    }
                    else if(layer==layerFront)
                    {
                        currTile = map.frontLayer[i];
                        if(currTile < -1)currTile&=0xFF;
                    }
                    else if(layer==layerObject)
                    {
                        currTile = map.tileAt(x,y);
                    }
                    
                    if(currTile >= 0)
                    {
                        if(layer==0)
                        {
                            // Two lookups: the cell's pair in backTiles gives a frame-table index
                            // and a transform, and that index's pair in backFrames gives the tile
                            // set and frame. Anchor 20 is TOP|LEFT.
                            int offset=currTile<<1;
                            byte tileNumber = map.backTiles[offset];
                            int frame=tileNumber&0xFF;

                            byte transform=map.backTiles[offset+1];

                            offset = frame<<1;
                            tileNumber=map.backFrames[offset++];
                            frame=map.backFrames[offset]&0xFF;
                            Level.tileSets[tileNumber]
                               .drawFrame(
                                     bufferGraphics,
                                     frame,
                                     pixelX,
                                     pixelY,
                                     20,
                                     transform
                               );
                        }
                    }
                    else if(layer==0)
                    {
                        // Empty back cells are painted black so old pixels left in the reused ring
                        // don't show.
                        bufferGraphics.setColor(0);
                        bufferGraphics.setClip(pixelX, pixelY, 16, 16);
                        bufferGraphics.fillRect(pixelX,pixelY,16,16);
                    }
                }
                pixelX+=16;
                if(pixelX >= bufferWidth)
                {
                    pixelX-=bufferWidth;
                }
            }
            pixelY+=16;
            if(pixelY >= bufferHeight)
            {
                pixelY-=bufferHeight;
            }
        }
    }
    
   public final void paint(Graphics graphics,int viewX, int viewY)
    {
	    // The unscaled position is kept for the front layer, while the buffer copy uses the scaled
	    // one.
	    int offsetY=viewY;
        int offsetX=viewX;
        viewX = 0;
        if(map.pixelWidth-240 != 0){
        	viewX = offsetX * (mapPixelWidth  - 240)
				/ (map.pixelWidth  - 240);
        }
        if(map.pixelHeight-320 != 0){
	        viewY = viewY * (mapPixelHeight  - 320)
				/ (map.pixelHeight  - 320);
        }
        
        // bufferOffsetX is where the view's left edge sits in the ring and viewOffsetX where its
        // right edge falls; when right is not past left the view wraps. E.g. viewX=300 gives 44
        // and 28, so piece 1 takes 212 columns from 44 and piece 2 the last 28 from 0.
        int bufferOffsetX = viewX % bufferWidth;
        int viewOffsetX = (viewX + 240)
			% bufferWidth;
        int bufferOffsetY;
        int viewOffsetY;
        
        // At the bottom edge the source row is set to mapPixelHeight-320, and viewOffsetY 0 sends
        // the copy to the wrapping branch with a lower piece of height zero.
        if(viewY >= mapPixelHeight - 320){
        	bufferOffsetY = mapPixelHeight - 320;
        	viewOffsetY = 0;
        } else {
        	bufferOffsetY = viewY % bufferHeight;
        	viewOffsetY = (viewY + 320)
				% bufferHeight;
        }
        
        if(drawEnabled)
        {
            // Copy order follows
            // 1 2
            // 3 4
            if(!wrapEnabled)
            {
                paintSprites(
                   graphics,
                   (short)(offsetX/16),
                   (short)(offsetY/16),
                   (byte)(offsetX%16),
                   (byte)(offsetY%16)
                );
            }
            else if(viewOffsetX > bufferOffsetX) {
            	/* No horizontal wrapping */
                if(viewOffsetY > bufferOffsetY) {
                	/* No vertical wrapping */
                	// copy 1
                    TileRenderer.drawImageClipped(
                       graphics, bufferOffsetX, bufferOffsetY, 240,
                       320, 0, 0);
                } else {	
                	// copy 1 and 3 due vertical wrapping
                	// copy 1
                    TileRenderer.drawImageClipped(
                       graphics, bufferOffsetX, bufferOffsetY, 240,
                       320 - viewOffsetY, 0, 0);
                    // copy 3
                    TileRenderer.drawImageClipped(
                       graphics, bufferOffsetX, 0, 240,
                       viewOffsetY, 0, 320 - viewOffsetY);
                }
            } else {
            	/* Horizontal wrapping neccesary (copy 1/2 and 3/4) */
                if(viewOffsetY > bufferOffsetY) {
                	/* No vertical wrapping */
	                // copy 1
	                TileRenderer.drawImageClipped(
	                   graphics, bufferOffsetX, bufferOffsetY,
	                   240 - viewOffsetX, 320, 0, 0);
	                // copy 2
	                TileRenderer.drawImageClipped(
                       graphics, 0, bufferOffsetY, viewOffsetX,320,
                       240 - viewOffsetX, 0);
                } else {
                	/* Vertical wrapping neccesary (copy 1/2 and 3/4) */
	            	// copy 1
	                TileRenderer.drawImageClipped(
	                   graphics, bufferOffsetX, bufferOffsetY,
	                   240 - viewOffsetX, 320 - viewOffsetY, 0, 0);
	                // copy 3
	                TileRenderer.drawImageClipped(
	                   graphics, bufferOffsetX, 0,
	                   240 - viewOffsetX, viewOffsetY, 0, 320 - viewOffsetY);
	                // copy 2
	                TileRenderer.drawImageClipped(
	                   graphics, 0, bufferOffsetY,
	                   viewOffsetX, 320 - viewOffsetY, 240 - viewOffsetX, 0);
	                // copy 4
	                TileRenderer.drawImageClipped(
	                   graphics, 0, 0, viewOffsetX,
	                   viewOffsetY, 240 - viewOffsetX, 320 - viewOffsetY);
                }
            }
        }
        
        if(drawEnabled)
        {
            // Front tiles go over the copied back layer, placed by whole tiles plus the leftover
            // 0..15 pixels.
            paintSprites(
               graphics,
               (short)(offsetX/16),
               (short)(offsetY/16),
               (byte)(offsetX%16),
               (byte)(offsetY%16)
            );
        }
    }
   
    // Draws the front layer directly onto the screen, unbuffered
    private void paintSprites(Graphics graphics,int startTileX,int startTileY
            ,int currOffsetX,int currOffsetY)
    {
        // 16 columns and 21 rows cover a 240x320 screen shifted by up to 15 pixels.
        int endTileX=startTileX+15;
        int endTileY=startTileY+20;
        
        for(int y=startTileY;y<=endTileY;y++)
        {
            if(y < 0)continue;
            // Past the bottom or right edge every later cell is outside too, so the loop stops.
            if(y >= Level.heightInTiles)
            {
                break;
            }
            for(int x=startTileX;x<=endTileX;x++)
            {
                if(x < 0)continue;
                if(x >= Level.widthInTiles)
                {
                    break;
                }
                int screenX= (x-startTileX)*Level.tileWidth-currOffsetX;
                int screenY= (y-startTileY)*Level.tileHeight-currOffsetY;
                int currTile=0;
                currTile=map.frontLayer[y*Level.widthInTiles+x];
                // Every value except -1 is masked to 0..255, so only -1 marks an empty front cell.
                if(currTile!=-1)currTile&=0xFF;
                if(currTile > -1)
                {
                    byte tileSet;
                    // Same two-step lookup as the back layer: the frontTiles pair gives a
                    // frame-table index and a transform, and the frontFrames pair gives the tile
                    // set and frame.
                    int offset=(tileSet=map.frontTiles[currTile<<1])&0xFF;

                    
                    byte frame=map.frontTiles[(currTile<<1)+1];
                    offset = offset<<1;
                    tileSet=map.frontFrames[offset++];
                    frame=map.frontFrames[offset];
   
                    Level.tileSets[tileSet]
                        .drawFrame(
                              graphics,
                              frame&0xFF,
                              screenX,
                              screenY,
                              20,
                              map.frontTiles[(currTile<<1)+1]
                        );
                }
            }
        }
    }
    
    public static final void drawImageClipped(Graphics graphics, int sourceX, int sourceY,
			int width, int height, int targetX, int targetY) {
		// The clip limits drawing to the target rectangle, and the whole buffer is shifted so
		// (sourceX, sourceY) lands on the target; e.g. source (44,0) to (0,0) draws it at (-44,0).
		// The clip is left set on return.
		graphics.setClip(targetX, targetY, width, height);
		graphics.drawImage(TileRenderer.buffer, targetX - sourceX, targetY - sourceY, 20);
	}
}
