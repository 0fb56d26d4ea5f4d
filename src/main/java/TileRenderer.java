/*
 * Draws the scrolling tile map through an off-screen buffer used as a ring of tile columns.
 * invalidate loads the backdrop, tile sheets and map for the GameWorld's level and flags a full
 * redraw. After that, render paints each visible column once and hands off to scrollColumns on
 * every call. scrollColumns repaints the column just scrolled past with the map column entering at
 * the right, over several frames, and can also redraw single cells.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileRenderer {
	
	private GameWorld game;
	
	public int tileSize = 12;
	public int viewWidth;
	public boolean dirty;
	public boolean firstDraw;
	public int level = -1;

	public Image backdrop;
	public Image tileSheet;
	public Image tileSheet2;
	public Image buffer;
	public Graphics bufferGraphics;

	public TileRenderer(GameWorld game) {
		this.game = game;
		this.viewWidth = game.screenWidth;
		this.createBuffer();
	}

	public final void invalidate() {
		this.loadBackdrop();
		this.loadAssets();
		
		this.level = this.game.level;
		// dirty makes the next render repaint every column. firstDraw makes the following
		// scrollColumns pass cover all 15 rows at once.
		this.dirty = true;
		this.firstDraw = true;
	}

	private void loadBackdrop() {
		if (this.game.backdropMode == 1 || this.game.backdropMode == 2) {	
			this.backdrop = this.game.loadImage("/b.dat", this.game.level - 1);	
		}
	}

	private void loadAssets() {
		this.loadTileSheets();
		this.loadMap();
	}
	
	private void loadMap() {
		this.game.map = this.game.buildMap(this.game.level, false);
	}

	private void createBuffer() {
		// The buffer is one column wider than render fills and 15 rows tall, so a 176-pixel view
		// gives (14 + 2) * 12 = 192 by 180 pixels.
		this.buffer = Image.createImage((this.viewWidth / this.tileSize + 2) * this.tileSize, 15 * this.tileSize);
		this.bufferGraphics = this.buffer.getGraphics();
	}

	private void loadTileSheets() {
		// The sheet index is level - 1. Levels 1 and 2 also load a second sheet at index 6 + level
		// (level 2 reads index 8), and other levels keep the earlier second sheet.
		this.tileSheet = this.game.loadImage("/t.dat", this.game.level - 1);
		
		if (this.game.level == 1 || this.game.level == 2) {
			this.tileSheet2 = this.game.loadImage("/t.dat", 7 + this.game.level - 1);
		}
		else if (this.game.level == 7) {
			return;
		}
	}

	public final void drawView(Graphics graphics) {
		// Shifted left by the scroll position, so column 3 with pixelOffset 5 puts the buffer's
		// left edge at -41.
		graphics.drawImage(this.buffer, -(this.game.column * this.tileSize + this.game.pixelOffset), 0 - this.game.offsetY, Graphics.TOP | Graphics.LEFT);	
		
		// The buffer wraps around, so its start is drawn again after its end
		int offset = -((this.game.column - 2) * this.tileSize + this.game.pixelOffset);	
		offset += this.viewWidth;	
		
		if (this.viewWidth - offset > 0) {	
			graphics.drawImage(this.buffer, offset, 0 - this.game.offsetY, Graphics.TOP | Graphics.LEFT);	
		}
	}

	public final void render() {
		if (this.dirty) {	
			if (this.game.level == 3) {	
				this.loadMap();
			}	
			
			int pixelX = 0;	
			
			for (int col = 0; col < this.viewWidth / this.tileSize + 1; col++) {	
				for (int row = 0; row < 15; row++) {	
					this.bufferGraphics.setClip(pixelX, this.tileSize * row, this.tileSize, this.tileSize);
					
					int srcX;	
					
					// The cell is black when there is no backdrop, or in level 1 while the
					// right-edge map column (scrollColumn + viewWidth / tileSize) lies outside
					// 112..215.
					if (this.game.backdropMode == 0 || (this.game.level == 1 && (this.game.scrollColumn + this.viewWidth / this.tileSize < 112 || this.game.scrollColumn + this.viewWidth / this.tileSize >= 216)))	
					{	
						this.bufferGraphics.setColor(0, 0, 0);	
						this.bufferGraphics.fillRect(pixelX, this.tileSize * row, this.tileSize, this.tileSize);	
					}	
					else {	
						// The backdrop repeats every width / tileSize columns and height /
						// tileSize rows. The image is drawn shifted so the clipped cell shows
						// backdrop cell (srcX, srcY).
						srcX = (col) % (this.backdrop.getWidth() / this.tileSize);
						srcX *= this.tileSize;
						
						int srcY = (row) % (this.backdrop.getHeight() / this.tileSize);
						srcY *= this.tileSize;

						this.bufferGraphics.drawImage(this.backdrop, pixelX - srcX, (this.tileSize * row) - srcY, Graphics.TOP | Graphics.LEFT);	
					}
					
					short mapTile = this.game.map[col + this.game.scrollColumn][row];	
					short tile = mapTile;
					
					if (this.game.tileRemap[mapTile] != 0) {	
						tile = this.game.tileRemap[mapTile];	
					}
					
					// Sheets hold 32 tiles per row, so tile 35 comes from (36, 12).
					int sx = (tile % 32) * this.tileSize;	
					int sy = (tile / 32) * this.tileSize;	
					
					// The transform belongs to the tile as stored in the map
					if (tile != 0) {	
						this.bufferGraphics.drawRegion(this.tileSheet, sx, sy, this.tileSize, this.tileSize, this.game.tileTransform[mapTile], pixelX, this.tileSize * row, Graphics.TOP | Graphics.LEFT);	
					}
				}	
				
				pixelX += this.tileSize;	
			}	
			
			this.dirty = false;	
		}	
		
		this.scrollColumns(0, 0, 0, false);	
	}
	
	public final void scrollColumns(int x1, int x2, int newTile, boolean partial) {
		if (!partial) {
			// Spreads the 15 rows over the frames a tile takes to scroll. With scrollSpeed 2, 150
			// / 6 = 25 rounds up to 30, which gives 3 rows per call, and pixelOffset 4 starts at
			// row 6. scrollSpeed must lie in 1..tileSize, or this divides by zero.
			int tileRows = 150 / (this.tileSize / this.game.scrollSpeed);
			
			if (tileRows % 10 > 0) {	
				tileRows = tileRows - (tileRows % 10) + 10; 	
			}
			
			tileRows /= 10;
			
			int startRow = this.game.pixelOffset / this.game.scrollSpeed * tileRows;
			
			if (this.firstDraw) {
				startRow = 0;
				tileRows = 15;
				this.firstDraw = false;
			}	
			
			int col;
			
			for (int row = startRow; row < startRow + tileRows; row++) {	
				if (row < 15) {	
					// This is the buffer column just scrolled past; when column is 0 it wraps to
					// columnCount - 1.
					col = this.game.column - 1;
					if (col < 0) {
						col += this.game.columnCount;
					}
					
					this.bufferGraphics.setClip(this.tileSize * col, row * this.tileSize, this.tileSize, this.tileSize);
					int srcX;	
					
					if (this.game.backdropMode == 0 || (this.game.level == 1 && (this.game.scrollColumn + this.viewWidth / this.tileSize < 112 || this.game.scrollColumn + this.viewWidth / this.tileSize >= 216))) {	
						this.bufferGraphics.setColor(0, 0, 0);	
						this.bufferGraphics.fillRect(this.tileSize * col, this.tileSize * row, this.tileSize, this.tileSize);	
					}
					else {	
						srcX = (this.game.scrollColumn) % (this.backdrop.getWidth() / this.tileSize);
						srcX *= this.tileSize;
						
						int srcY = (row) % (this.backdrop.getHeight() / this.tileSize);	
						srcY *= this.tileSize;	
	
						this.bufferGraphics.drawImage(this.backdrop, (col * this.tileSize) - srcX, (row * this.tileSize) - srcY, Graphics.TOP | Graphics.LEFT);	
						
						// Black band that narrows or widens at the edges of the backdrop section in level 1
						if (this.game.level == 1 && ((this.game.scrollColumn + this.viewWidth / this.tileSize >= 112 && this.game.scrollColumn + this.viewWidth / this.tileSize < 124) || (this.game.scrollColumn + this.viewWidth / this.tileSize >= 204 && this.game.scrollColumn + this.viewWidth / this.tileSize < 216))) {	
							int fadeHeight;	
							
							// The band shrinks from 12 to 1 pixel across columns 112..123 and
							// grows from 0 to 11 across 204..215, centred in the cell. A right
							// edge of 118 gives a 6-pixel band starting 3 pixels down.
							if (this.game.scrollColumn + this.viewWidth / this.tileSize < 124) {	
								fadeHeight = 124 - (this.game.scrollColumn + this.viewWidth / this.tileSize);
							}
							else {	
								fadeHeight = this.tileSize - (216 - (this.game.scrollColumn + this.viewWidth / this.tileSize));
							}
							
							this.bufferGraphics.setColor(0, 0, 0);	
							
							this.bufferGraphics.fillRect(this.tileSize * col, (this.tileSize * row) + (this.tileSize / 2 - fadeHeight / 2), this.tileSize, fadeHeight);	
						}
					}	
					
					Image tileSheet;	
					int tile;
					
					// Tiles from tileOffsets[level - 1] upward come from the second sheet,
					// renumbered from 0. This path applies no remap and no transform.
					if ((tile = this.game.map[this.game.scrollColumn + 1 + this.viewWidth / this.tileSize][row]) < this.game.tileOffsets[this.game.level - 1]) {	
						tileSheet = this.tileSheet;	
					}	
					else {	
						tileSheet = this.tileSheet2;	
						tile -= this.game.tileOffsets[this.game.level - 1];	
					}
					
					int sx = (tile % 32) * this.tileSize;	
					int sy = (tile / 32) * this.tileSize;	
					
					// Tile 0 draws nothing, which leaves the backdrop or black fill showing.
					if (tile > 0) {	
						this.bufferGraphics.drawRegion(tileSheet, sx, sy, this.tileSize, this.tileSize, 0, this.tileSize * col, row * this.tileSize, Graphics.TOP | Graphics.LEFT);	
					}
				}
			}
		}
		else {	
			// Redraws one cell with newTile. x1 and x2 are converted to pixels and later reused as
			// scratch.
			x1 = GameWorld.toPixel(x1);	
			x2 = GameWorld.toPixel(x2);	
			
			// With tileSize 12, x1 30 and pixelOffset 4, this gives (34 / 12 + 1) * 12 = 36, and
			// column 5 then adds 48, for 84.
			int destX = (x1 + this.game.pixelOffset) / this.tileSize + 1;	
			destX *= this.tileSize;	
			
			int destY = x2 / this.tileSize * this.tileSize;	
			
			x1 = this.game.column - 1;	
			if (x1 < 0) {	
				x1 += this.game.columnCount;	
			}	
			
			destX += this.tileSize * x1;	
			
			if (destX >= this.buffer.getWidth()) {	
				destX -= this.buffer.getWidth();	
			}	
			
			this.bufferGraphics.setClip(destX, destY, this.tileSize, this.tileSize);
			
			x1 = (newTile % 32) * this.tileSize;	
			x2 = (newTile / 32) * this.tileSize;
			
			if (newTile != 0) {	
				this.bufferGraphics.drawRegion(this.tileSheet, x1, x2, this.tileSize, this.tileSize, 0, destX, destY, Graphics.TOP | Graphics.LEFT);	
			}
			else {	
				this.bufferGraphics.setColor(0, 0, 0);	
				this.bufferGraphics.fillRect(destX, destY, this.tileSize, this.tileSize);	
			}
		}
	}
}
