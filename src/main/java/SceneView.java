/*
 * Loads a level's bodies from packed bytes into a PhysicsWorld, sorts them by their extra code
 * into role arrays, and builds menu, item-grid and paged level-select layouts from those arrays.
 * Positions and sizes are 16.16 fixed point in world units with y pointing up; screenX, screenY,
 * renderSprite and drawSelection multiply by GameScreen2.precisionBase, add scrollX or scrollY and
 * flip y against the screen height. The layout methods read arrays that classifySprites fills and
 * the grounds that parseLevel picks, and renderSprite needs the body tags that loadSheets assigns.
 * Each frame updateSprites steps the world, freezes resting bodies while dirty is set and eases
 * the camera, and key navigation moves the selection between bodies carrying flag 0x100.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SceneView {
    // Pairs of (item sprite code, item id).
    public static final int[] ITEM_SPRITE_CODES = { 501, 201, 502, 297, 503, 204, 504, 292, 505, 277, 506, 206, 507,
            298, 508, 299, 509, 291, 510, 290 };
    /**
     * Item bodies coded 501 to 514, one per code in code order as collectSlots finds them;
     * placeItems later rewrites each placed body's extra to its item id.
     */
    public Body[] itemSprites;
    /**
     * Bodies coded 60 to 64; linkPairs pairs each with the trapBases entry of the same index when
     * both arrays have equal length.
     */
    public Body[] enemySprites;
    /**
     * Bodies coded 65 and 66, paired by index with bonusSprites in linkPairs.
     */
    public Body[] trapSprites;
    /**
     * Bodies coded 75 and 76.
     */
    public Body[] bonusSprites;
    /**
     * Bodies coded 90 to 99.
     */
    public Body[] rowSprites;
    /**
     * Bodies coded 120 to 129.
     */
    public Body[] gaugeSprites;
    /**
     * Templates coded 700 to 714 that buildLevelSelect copies for level cells, one template per
     * page, cycling when pages outnumber templates.
     */
    public Body[] tileSprites;
    /**
     * Bodies coded 800 to 814 whose positions give each level cell's place on a page; their count
     * is the number of levels per page.
     */
    public Body[] slotSprites;
    /**
     * Bodies coded 900 to 903; rebuildMarkers sizes spawnedPlaceholders by this array.
     */
    public Body[] menuSprites;
    /**
     * Copies made by linkPairs, one per enemy sprite, coded 1000 plus the index.
     */
    public Body[] enemyCopies;
    /**
     * Copies made by linkPairs, coded 1100 plus the index.
     */
    public Body[] trapCopies;
    /**
     * Bodies coded 910 to 913 that rebuildMarkers copies.
     */
    public Body[] menuItemSprites;
    /**
     * Copies made by rebuildMarkers, coded 1, 2, 3 and so on, each carrying flag 0x100.
     */
    public Body[] spawnedPlaceholders;
    /**
     * Bodies coded 70 to 74; linkPairs removes them from the world.
     */
    public Body[] trapBases;
    /**
     * Single bodies found by classifySprites by exact code: 1000 here, then 6, 5, 7, 4 and 720 for
     * the next five fields, and 905, 906 and 1001 for the two buttons and cursorTarget.
     */
    public Body firstItem;
    public Body lastItem;
    public Body startMarker;
    public Body closeButton;
    public Body titleSprite;
    /**
     * Copied once per level-select page; each copy gets extra page + 1.
     */
    public Body tileSprite;
    public Body prevButton;
    public Body nextButton;
    public Body cursorTarget;
    /**
     * Cell of the current level on the level-select page, set by setScrollTarget to the body coded
     * 101 plus GameScreen2.currentLevel, or null when no body has that code.
     */
    public Body focusTarget;
    /**
     * Inactive bodies whose timer is 1 to 5, gathered by collectFaces.
     */
    public Body[] faces;
    /**
     * Body the key cursor is on; drawSelection draws the cursor at its screen position.
     */
    public Body selected;
    /**
     * Index of selected in spriteList.bodies as set by selectFirstSelectable and advanceSelection;
     * moveSelection changes selected without updating it.
     */
    public int selectedIndex;
    public Body spareSprite;
    /**
     * When true, scrollCamera eases scrollX so the selected body drifts toward the horizontal
     * centre.
     */
    public boolean followCursor;
    /**
     * Body marked by level tag 107; parseLevel never takes it as a ground even when massless.
     */
    public Body leader;
    /**
     * Shared by all instances and reused on each findNearestNeighbour call; it holds up to one
     * neighbour per direction, so entries beyond the current count are stale.
     */
    public static Body[] neighbourBuffer = new Body[4];
    /**
     * Pixel x of the first item column from placeItems, without the scroll offset; endX holds the
     * last column.
     */
    public int startX;
    public int endX;
    /**
     * Set by showLevelSelect and cleared by resetScene; while set, scrollCamera keeps moving
     * scrollX toward targetX.
     */
    public boolean scrollPending;
    /**
     * World x of the level-select page being shown; scrollCamera resets it to baseX after each
     * use.
     */
    public int targetX;
    public int baseX;
    /**
     * Horizontal distance between level-select pages, 1.5 times the ground width; for a ground 160
     * units wide pages sit 240 apart.
     */
    public int slotSpacing;
    public int currentPage;
    /**
     * Geometry scale for parseLevel in 16.16; 8192 divides widths, heights and positions by 8, so
     * a stored width of 80 units becomes 10.
     */
    public static int scale = 8192;
    /**
     * Block limit from level tag 109; when nonzero it replaces the computed allowedBlocks.
     */
    public int limit;
    public int allowedBlocks;
    /**
     * Up to three massless, non-leader bodies picked by parseLevel; grounds[0] is the reference
     * for item cells, page spacing, scroll steps and fitGroundToScreen.
     */
    public Body[] grounds;
    public int groundCount;
    public Image cursorImage;
    public Image cursorImageSelected;
    public Image cursorImagePressed;
    /**
     * When true, resetScene sets gravity to zero.
     */
    public boolean compact = false;
    public int zoomLimit = 447000;
    /**
     * Camera offset in 16.16 screen pixels, added after a world coordinate is scaled by
     * precisionBase.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Parallel to sheetNames: textures[i] is the sheet loaded for sheetNames[i], and a body's tag
     * indexes both; init sizes both to eight entries.
     */
    public Sprite[] textures;
    public String[] sheetNames;
    public int sheetCount;
    /**
     * When true, updateSprites freezes dynamic bodies that have stayed slow.
     */
    public boolean dirty;
    /**
     * Bodies are stepped and drawn only while they are in this world; removeBody takes them out of
     * both.
     */
    public PhysicsWorld spriteList;

    /**
     * Sets up a world with downward gravity; init then resets it, which writes the same gravity
     * again.
     */
    public SceneView() {
        Vec2 gravity;
        (gravity = new Vec2()).vecX = 0;
        gravity.vecY = -655360;
        this.spriteList = new PhysicsWorld(gravity, 30);
        this.init();
    }

    /**
     * Runs resetScene before replacing the sheet tables, so every previously loaded texture is
     * dropped and loadSheets must load sheets again.
     */
    public final void init() {
        this.resetScene();
        this.textures = new Sprite[8];
        this.sheetNames = new String[8];
        this.sheetCount = 0;
    }

    /**
     * Empties the world and puts the camera at its start: world x 0 at the horizontal screen
     * centre and world y 0 a fixed distance above the screen bottom.
     */
    public final void resetScene() {
        this.spriteList.reset();
        this.spriteList.gravity.vecX = 0;
        this.spriteList.gravity.vecY = -655360;
        if (this.compact) {
            this.spriteList.gravity.vecY = 0;
        }
        this.scrollX = 0;
        this.scrollY = 0;
        // Half the screen width in 16.16 pixels, e.g. 120 << 16 for a 240-pixel screen, so world x
        // 0 lands on the centre column.
        this.scrollX = GameScreen2.screenWidth >> 1 << 16;
        // The product is cut to a whole pixel: the >> 16 then << 16 clears the fraction bits.
        this.scrollY = 20 * GameScreen2.precisionBase >> 16 << 16;
        this.scrollPending = false;
        this.dirty = false;
        this.followCursor = false;
        // The role arrays point at bodies the reset removed, so they are dropped too.
        this.clearSpriteRefs();
        this.leader = null;
    }

    /**
     * Only portrait or square screens change; the first ground becomes four pixels wider than the
     * screen, converted to world units through inverseScale. Requires grounds[0] from parseLevel.
     */
    public final void fitGroundToScreen() {
        if (GameScreen2.screenWidth <= GameScreen2.screenHeight) {
            this.grounds[0].size.vecX = (int) ((long) (GameScreen2.screenWidth + 4) * GameScreen2.inverseScale);
        }
    }

    /**
     * Does nothing before classifySprites has found item sprites.
     */
    public final void layoutItems(Menu screen) {
        if (this.itemSprites == null) {
            return;
        }
        this.placeItems(screen);
        this.dirty = true;
    }

    /**
     * Lays out the item sprites for the menu's current row as a grid two cells tall, filling
     * column by column. The grid comes from the body coded 501 when present, else from grounds[0]:
     * cells a fifth of its width, the first column half a cell in from its left edge and the top
     * row two cells above its top edge. Every item sprite is removed from the world first and only
     * the placed ones go back in.
     */
    private void placeItems(Menu screen) {
        Body anchor = null;
        for (int idx = 0; idx < this.itemSprites.length; idx++) {
            if (this.itemSprites[idx].extra == 501) {
                anchor = this.itemSprites[idx];
                break;
            }
        }
        int column = 0;
        int row = 0;
        int cellW;
        int cellH;
        int originX;
        int originY;
        if (anchor == null) {
            // Square cells: for a ground 100 wide each cell is 20 by 20.
            cellH = cellW = this.grounds[0].size.vecX / 5;
            originX = this.grounds[0].pos.vecX - (this.grounds[0].size.vecX >> 1) + (cellW >> 1);
            originY = this.grounds[0].pos.vecY + (this.grounds[0].size.vecY >> 1) + cellH * 2;
        } else {
            originX = anchor.pos.vecX;
            originY = anchor.pos.vecY;
            cellW = anchor.size.vecX;
            cellH = anchor.size.vecY;
        }
        this.startX = originX;
        this.endX = originX;
        // Removing all first means item sprites that are not placed stay out of the world.
        for (int idx = 0; idx < this.itemSprites.length; idx++) {
            this.spriteList.removeBody(this.itemSprites[idx]);
        }
        int pairCount = ITEM_SPRITE_CODES.length >> 1;
        int placed = 0;
        // Slot 0 is skipped; a slot shows only when its option value for the current row is
        // nonzero.
        for (int slot = 1; slot < screen.items.length; slot++) {
            if (screen.optionValues[screen.currentRow][slot] != 0) {
                short itemId = screen.itemCodes[slot];
                int spriteCode = -1;
                // Reverse lookup in the pair table: item id 297 sits at odd index 3, so pair 1
                // gives sprite code 502.
                for (int pair = 0; pair < pairCount; pair++) {
                    if (ITEM_SPRITE_CODES[(pair << 1) + 1] == itemId) {
                        spriteCode = ITEM_SPRITE_CODES[pair << 1];
                        break;
                    }
                }
                // The first slot without a sprite code or without a matching body ends the layout,
                // so later slots are not placed.
                if (spriteCode < 0) {
                    break;
                }
                int found = -1;
                for (int idx = 0; idx < this.itemSprites.length; idx++) {
                    if (this.itemSprites[idx].extra == spriteCode) {
                        found = idx;
                        break;
                    }
                }
                if (found < 0) {
                    break;
                }
                Body item;
                (item = this.itemSprites[found]).extra = itemId;
                item.pos.vecX = originX + column * cellW;
                // Row 1 sits one cell below row 0 because world y points up.
                item.pos.vecY = originY - row * cellH;
                // Two rows per column: placements 0, 1 and 2 go to (column 0, row 0), (column 0,
                // row 1) and (column 1, row 0).
                if (++row >= 2) {
                    column++;
                    row = 0;
                }
                this.spriteList.addBody(item);
                placed++;
            }
        }
        // Last column holding an item: 4 placed gives originX + cellW, 5 placed gives originX + 2
        // * cellW, and 0 placed gives originX - cellW.
        this.endX = originX + ((placed >> 1) - 1) * cellW;
        if ((placed >> 1) * 2 != placed) {
            this.endX = originX + (placed >> 1) * cellW;
        }
        // Both ends become whole pixels via precisionBase, without the camera scroll.
        this.startX = (int) ((long) this.startX * GameScreen2.precisionBase >> 16) >> 16;
        this.endX = (int) ((long) this.endX * GameScreen2.precisionBase >> 16) >> 16;
    }

    /**
     * Also starts the scroll so scrollCamera keeps moving toward the chosen page.
     */
    public final void showLevelSelect(Menu screen) {
        this.buildLevelSelect(screen);
        this.scrollPending = true;
        this.dirty = true;
    }

    /**
     * Replaces the template bodies with paged level cells: each page gets a copy of grounds[0], a
     * copy of tileSprite and up to one cell per slot template, all shifted by page * slotSpacing.
     * Cells are coded 100 + level, start without flag 0x100 and get 0x800 when their level is
     * above the unlocked count. grounds[0] itself stays out of the world but still serves
     * setScrollTarget and scrollCamera as reference. Needs slotSprites and tileSprites non-empty.
     */
    private void buildLevelSelect(Menu screen) {
        Body ground = this.grounds[0];
        this.currentPage = 0;
        this.slotSpacing = ground.size.vecX * 3 >> 1;
        this.spriteList.removeBody(this.grounds[0]);
        this.spriteList.removeBody(this.tileSprite);
        for (int idx = 0; idx < this.tileSprites.length; idx++) {
            this.spriteList.removeBody(this.tileSprites[idx]);
        }
        for (int idx = 0; idx < this.slotSprites.length; idx++) {
            this.spriteList.removeBody(this.slotSprites[idx]);
        }
        int levelCount = screen.game.levelCount;
        // Levels up to maxLevel + 1 are open; trial mode caps that at 4 and cheats open all
        // levels.
        int unlocked = screen.game.maxLevel + 1;
        if (GameScreen2.trialMode) {
            if (unlocked > 4) {
                unlocked = 4;
            }
        } else if (GameScreen2.cheatsEnabled && !GameScreen2.trialMode) {
            unlocked = screen.game.levelCount;
        }
        int pageCount;
        // Ceiling division: 23 levels with 10 slots gives 2, and 20 < 23 raises it to 3 pages.
        if ((pageCount = levelCount / this.slotSprites.length) * this.slotSprites.length < levelCount) {
            pageCount++;
        }
        int perPage = this.slotSprites.length;
        int level = 1;
        int tileIndex = 0;
        int tileCount = this.tileSprites.length;
        for (int page = 0; page < pageCount && level <= levelCount; page++) {
            Body pageGround;
            (pageGround = new Body()).copyFrom(ground);
            // Every body on a page gets the same offset, so scrolling alone brings a page into
            // view.
            int offset = page * this.slotSpacing;
            pageGround.pos.vecX += offset;
            this.spriteList.addBody(pageGround);
            pageGround.extra = 0;
            Body pageTile;
            (pageTile = new Body()).copyFrom(this.tileSprite);
            pageTile.pos.vecX += offset;
            // Page tiles are coded 1, 2, 3 by page, not 100 plus a level.
            pageTile.extra = page + 1;
            this.spriteList.addBody(pageTile);
            int slot = 0;
            for (; slot < perPage && level <= levelCount; level++, slot++) {
                Body cell;
                (cell = new Body()).copyFrom(this.tileSprites[tileIndex]);
                cell.pos.vecX = this.slotSprites[slot].pos.vecX;
                cell.pos.vecY = this.slotSprites[slot].pos.vecY;
                cell.pos.vecX += offset;
                cell.extra = 100 + level;
                // 0x100 is cleared here and later set by setScrollTarget only for cells of the
                // shown page.
                cell.flags &= ~0x100;
                if (level > unlocked) {
                    cell.flags |= 0x800;
                }
                this.spriteList.addBody(cell);
                if (level == unlocked) {
                    // setScrollTarget below resets focusTarget to the current level's cell, so
                    // this value does not survive the method.
                    this.focusTarget = cell;
                }
            }
            // Each page uses the next template, wrapping: with 2 templates, pages 0, 1 and 2 use
            // templates 0, 1 and 0.
            if (++tileIndex >= tileCount) {
                tileIndex = 0;
            }
        }
        int page;
        // Opens the page holding GameScreen2.currentLevel: level index 14 with 10 per page opens
        // page 1, clamped to the last page.
        if ((page = GameScreen2.currentLevel / perPage) >= pageCount) {
            page = pageCount - 1;
        }
        this.currentPage = page;
        this.setScrollTarget(screen, page);
        // The camera jumps straight to the page using the same target formula as scrollCamera, so
        // the first scroll step finds no distance left.
        this.scrollX = -(int) ((long) this.targetX * GameScreen2.precisionBase >> 16) + (GameScreen2.screenWidth >> 1 << 16);
    }

    /**
     * Swaps each enemy sprite for a fresh copy coded 1000 + index and each trap sprite for a copy
     * coded 1100 + index, removing the originals and their paired bodies from the world. A group
     * is handled only when both of its arrays exist and have the same length.
     */
    public final void linkPairs() {
        boolean pairEnemies = this.enemySprites != null && this.trapBases != null
                && this.enemySprites.length == this.trapBases.length;
        boolean pairTraps = this.trapSprites != null && this.bonusSprites != null
                && this.trapSprites.length == this.bonusSprites.length;
        if (pairEnemies) {
            this.enemyCopies = new Body[this.enemySprites.length];
            for (int idx = 0; idx < this.trapBases.length; idx++) {
                // Flags are set before copying, so each copy starts with 768, that is bits 0x100
                // and 0x200 both on.
                this.enemySprites[idx].flags = 768;
                this.trapBases[idx].flags = 768;
                this.enemyCopies[idx] = new Body();
                this.enemyCopies[idx].copyFrom(this.enemySprites[idx]);
                this.enemyCopies[idx].extra = 1000 + idx;
                this.spriteList.removeBody(this.enemySprites[idx]);
                // The paired base is removed and not replaced.
                this.spriteList.removeBody(this.trapBases[idx]);
                this.spriteList.addBody(this.enemyCopies[idx]);
            }
        }
        if (pairTraps) {
            this.trapCopies = new Body[this.trapSprites.length];
            for (int idx = 0; idx < this.bonusSprites.length; idx++) {
                this.trapSprites[idx].flags = 768;
                this.bonusSprites[idx].flags = 768;
                this.trapCopies[idx] = new Body();
                this.trapCopies[idx].copyFrom(this.trapSprites[idx]);
                this.trapCopies[idx].extra = 1100 + idx;
                this.spriteList.removeBody(this.trapSprites[idx]);
                this.spriteList.removeBody(this.bonusSprites[idx]);
                this.spriteList.addBody(this.trapCopies[idx]);
            }
        }
        this.dirty = true;
    }

    /**
     * Takes the prev and next buttons and all menu bodies out of the world; with spawn true it
     * adds one copy of menuItemSprites[i] for each menu sprite index i, active, flagged 0x100 and
     * coded i + 1. Requires menuSprites and menuItemSprites non-null, and menuItemSprites at least
     * as long as menuSprites when spawning.
     */
    public final void rebuildMarkers(boolean spawn) {
        this.spriteList.removeBody(this.prevButton);
        this.spriteList.removeBody(this.nextButton);
        for (int idx = 0; idx < this.menuSprites.length; idx++) {
            this.spriteList.removeBody(this.menuSprites[idx]);
        }
        for (int idx = 0; idx < this.menuItemSprites.length; idx++) {
            this.spriteList.removeBody(this.menuItemSprites[idx]);
        }
        if (spawn) {
            this.spawnedPlaceholders = new Body[this.menuSprites.length];
            for (int idx = 0; idx < this.spawnedPlaceholders.length; idx++) {
                Body marker;
                (marker = new Body()).copyFrom(this.menuItemSprites[idx]);
                this.spriteList.addBody(marker);
                marker.active = true;
                // Flag 0x100 lets findSpriteInDirection and selectFirstSelectable pick the marker.
                marker.flags |= 0x100;
                marker.extra = idx + 1;
                this.spawnedPlaceholders[idx] = marker;
            }
        }
    }

    public final void markDirty() {
        this.dirty = true;
    }

    /**
     * Draws bodies in world order at unit scale 0x10000, so later bodies paint over earlier ones.
     */
    public final void renderAll(Renderer r) {
        for(int idx = 0; idx < this.spriteList.bodyCount; ++idx) {
            Body body = this.spriteList.bodies[idx];
            renderSprite(r, body, 0x10000);
        }

    }
    /**
     * Draws nothing unless GameScreen2.keyMode is on. With showPressed and a pressed image it
     * draws that image; otherwise state 1 or 2 draws one half-width frame of the selected image,
     * and any other case draws the disabled image. Anchor 6 is Graphics.LEFT | Graphics.VCENTER.
     */
    public static final void drawCursor(Graphics graphics, Image disabled, Image selected, Image pressed, int x, int y, int alpha, boolean showPressed) {
    	if(!GameScreen2.keyMode) {
    		return;
    	}
    	
        int drawX = x;
        int drawY = y;
        if (showPressed && pressed != null) {
            graphics.drawImage(pressed, drawX, drawY, 6);
        } else if (alpha > 0 && alpha <= 2 && (!showPressed || pressed != null)) {
        	if(alpha > 0) {
        		if(selected != null) {
        			int w = selected.getWidth() >> 1;
        			int h = selected.getHeight();
        			// State 1 passes an offset of 0 and state 2 an offset of -w to
        			// Menu.drawRegion, along with a width of w.
        			int src = alpha - 1;
        			if(src < 2) {
        				Menu.drawRegion(graphics, selected, drawX, drawY, 6, w, h, -w * src, 0);
        			}
        		}
        	}
        } else if (disabled != null) {
            graphics.drawImage(disabled, drawX, drawY, 6);
        }

    }

    /**
     * Converts the selected body's world position to screen pixels the same way screenX and
     * screenY do and draws the cursor there; state and pressed pass straight to drawCursor.
     */
    public final void drawSelection(Graphics graphics, int state, boolean pressed) {
        if(!GameScreen2.keyMode) {
    		return;
    	}
    	
    	int precision = GameScreen2.precisionBase;
    	int screenX, screenY;
    	if(this.selected != null) {
    		screenX = (int)((long)this.selected.pos.vecX * (long)precision >> 16) + scrollX >> 16;
    		screenY = GameScreen2.screenHeight - ((int)((long)this.selected.pos.vecY * (long)precision >> 16) + scrollY >> 16);
    		
    		SceneView.drawCursor(graphics, cursorImage, cursorImageSelected, cursorImagePressed, screenX, screenY, state, pressed);
    	}
    }

    /**
     * Draws one body as a textured quad. The body's axes give two half-extent vectors, one along
     * its width and one along its height, whose sum and difference reach the four corners; each
     * corner goes to screen pixels through precisionBase, the scroll offset and a y flip. Bodies
     * with a negative tag have no sheet and are skipped.
     */
    public final void renderSprite(Renderer rasterizer, Body sprite, int scale) {
    	if(sprite.tag < 0) {
			return;
		}
		int halfH;
    	// 976 over 65536 enlarges each quad by about 1.5 percent on every axis.
    	int paddedScale = scale + 976;
    	
    	Axes axes = GameScreen2.transform;
    	axes.updateFrom(sprite);
    	// Shared corner buffers, overwritten by every call.
    	Bounds[] corners = GameScreen2.quadrants;
    	int bottom = GameScreen2.screenHeight << 16;

        int dirScale = 65536;
        int sideScale = 65536;

        // The terms multiplied by 0L add nothing, so dir is axisX and side is axisY at unit scale;
        // the result is stored on the body.
        sprite.dirX = ((int) ((long) axes.axisX.vecX * (long) dirScale >> 16)) + ((int) (axes.axisY.vecX * 0L >> 16));
        sprite.dirY = ((int) ((long) axes.axisX.vecY * (long) dirScale >> 16)) + ((int) (axes.axisY.vecY * 0L >> 16));
        sprite.sideX = ((int) (axes.axisX.vecX * 0L >> 16)) + ((int) ((long) axes.axisY.vecX * (long) sideScale >> 16));
        sprite.sideY = ((int) (axes.axisX.vecY * 0L >> 16)) + ((int) ((long) axes.axisY.vecY * (long) sideScale >> 16));
        
        int halfW = (int) ((long) sprite.halfWidth * paddedScale >> 16);
        halfH = (int) ((long) sprite.halfHeight * paddedScale >> 16);
        
        int result1 = (int) ((long) sprite.dirX * (long) halfW >> 16);
        int result2 = (int) ((long) sprite.dirY * (long) halfW >> 16);
        int result3 = (int) ((long) sprite.sideX * halfH >> 16);
        int result4 = (int) ((long) sprite.sideY * halfH >> 16);
        // With a = dir * halfW and b = side * halfH, bot is a + b and top is a - b, so the corners
        // are pos - (a + b), pos + (a - b), pos + (a + b) and pos - (a - b) in turn around the
        // quad.
        int bot_x = result1 + result3;
        int bot_y = result2 + result4;
        int top_x = result1 - result3;
        int top_y = result2 - result4;
        
        // Screen y counts down from the bottom edge, so a higher world y gives a smaller screen y.
        corners[0].screenX = scrollX + ((int) ((long) (sprite.pos.vecX + -bot_x) * (long) GameScreen2.precisionBase >> 16)) >> 16;
        corners[0].screenY = bottom - (scrollY + ((int) ((long) (sprite.pos.vecY + -bot_y) * (long) GameScreen2.precisionBase >> 16))) >> 16;
        corners[1].screenX = scrollX + ((int) ((long) (sprite.pos.vecX + top_x) * (long) GameScreen2.precisionBase >> 16)) >> 16;
        corners[1].screenY = bottom - (scrollY + ((int) ((long) (sprite.pos.vecY + top_y) * (long) GameScreen2.precisionBase >> 16))) >> 16;
        corners[2].screenX = scrollX + ((int) ((long) (sprite.pos.vecX + bot_x) * (long) GameScreen2.precisionBase >> 16)) >> 16;
        corners[2].screenY = bottom - (scrollY + ((int) ((long) (sprite.pos.vecY + bot_y) * (long) GameScreen2.precisionBase >> 16))) >> 16;
        corners[3].screenX = scrollX + ((int) ((long) (sprite.pos.vecX + -top_x) * (long) GameScreen2.precisionBase >> 16)) >> 16;
		corners[3].screenY = bottom - (scrollY + ((int) ((long) (sprite.pos.vecY + -top_y) * (long) GameScreen2.precisionBase >> 16))) >> 16;
        // Any exception while texturing or drawing is caught and dropped, so the remaining bodies
        // still draw.
        try {
        
	        rasterizer.texture = textures[sprite.tag];
	    	SceneView.computeQuad(rasterizer.texture, sprite, corners);
	    	// The quad is split along the diagonal from corner 0 to corner 2.
	    	rasterizer.drawTriangle(corners[0], corners[1], corners[2]);
	    	rasterizer.drawTriangle(corners[0], corners[2], corners[3]);
        } catch(Exception e) {
        }
    }

    /**
     * Runs the direction search left, right, down and up, then returns the candidate whose
     * position is nearest in whole world units, or null when no direction finds one. Ties keep the
     * earlier direction in that order.
     */
    public final Body findNearestNeighbour(Body origin) {
        if (origin == null) {
            return null;
        }
        Body[] buffer = neighbourBuffer;
        int found = 0;
        Body left;
        if ((left = this.findNeighbour(origin, -1, 0)) != null) {
            found++;
            buffer[0] = left;
        }
        Body right;
        if ((right = this.findNeighbour(origin, 1, 0)) != null) {
            buffer[found++] = right;
        }
        Body down;
        if ((down = this.findNeighbour(origin, 0, -1)) != null) {
            buffer[found++] = down;
        }
        Body up;
        if ((up = this.findNeighbour(origin, 0, 1)) != null) {
            buffer[found++] = up;
        }
        if (found == 0) {
            return null;
        }
        Body nearest = buffer[0];
        // The >> 16 drops the fraction before squaring, keeping the squares small.
        int dx = origin.pos.vecX - buffer[0].pos.vecX >> 16;
        int dy = origin.pos.vecY - buffer[0].pos.vecY >> 16;
        int bestDist = dx * dx + dy * dy;
        for (int idx = 1; idx < found; idx++) {
            int candX = origin.pos.vecX - buffer[idx].pos.vecX >> 16;
            int candY = origin.pos.vecY - buffer[idx].pos.vecY >> 16;
            int dist = candX * candX + candY * candY;
            if (bestDist > dist) {
                bestDist = dist;
                nearest = buffer[idx];
            }
        }
        return nearest;
    }

    /**
     * Picks the first body in world order whose flags include 0x100 and records its index; when
     * none has the flag both stay cleared.
     */
    public final void selectFirstSelectable(boolean includeDynamic) {
        this.selected = null;
        this.selectedIndex = -1;
        for (int idx = 0; idx < this.spriteList.bodyCount; idx++) {
            Body body = this.spriteList.bodies[idx];
            if (body.invMass != 0 && includeDynamic && (body.flags & 0x100) == 256 || (body.flags & 0x100) == 256) {
                this.selected = body;
                this.selectedIndex = idx;
                return;
            }
        }
    }

    /**
     * Scales body.cornerX(corner) by factor in 16.16, converts it to pixels through precisionBase
     * and drops the fraction; no scroll offset is added.
     */
    public static final int cornerScreenX(Body body, int corner, int factor) {
        return (int) (((long) body.cornerX(corner) * factor >> 16) * GameScreen2.precisionBase >> 16 >> 16);
    }

    /**
     * Same as cornerScreenX for the y coordinate, without any y flip.
     */
    public static final int cornerScreenY(Body body, int corner, int factor) {
        return (int) (((long) body.cornerY(corner) * factor >> 16) * GameScreen2.precisionBase >> 16 >> 16);
    }

    /**
     * Whole screen pixel x of the body centre, scroll included.
     */
    public final int screenX(Body body) {
        return (int) ((long) body.pos.vecX * GameScreen2.precisionBase >> 16) + this.scrollX >> 16;
    }

    /**
     * Flipped against the screen height, since world y points up and screen y points down.
     */
    public final int screenY(Body body) {
        return GameScreen2.screenHeight - ((int) ((long) body.pos.vecY * GameScreen2.precisionBase >> 16) + this.scrollY >> 16);
    }

    /**
     * Body width in whole pixels; screenHeightOf does the same for height.
     */
    public static final int screenWidthOf(Body body) {
        return (int) ((long) body.size.vecX * GameScreen2.precisionBase >> 16) >> 16;
    }

    public static final int screenHeightOf(Body body) {
        return (int) ((long) body.size.vecY * GameScreen2.precisionBase >> 16) >> 16;
    }

    /**
     * Compares references, so null entries in faces never match a real body.
     */
    public final boolean isFace(Body body) {
        if (this.faces == null) {
            return false;
        }
        for (int idx = 0; idx < this.faces.length; idx++) {
            if (body == this.faces[idx]) {
                return true;
            }
        }
        return false;
    }

    /**
     * A body counts only when it has every bit in mask; a mask of 0 counts all bodies.
     */
    public final int countWithFlags(int mask) {
        int count = 0;
        for (int idx = 0; idx < this.spriteList.bodyCount; idx++) {
            if ((this.spriteList.bodies[idx].flags & mask) == mask) {
                count++;
            }
        }
        return count;
    }

    public final void releaseBody(Body body) {
        this.spriteList.removeBody(body);
    }

    /**
     * Loads each cursor image once; the pressed image only when asked for.
     */
    public final void loadCursors(boolean varPressed) {
        if(this.cursorImage == null) {
            this.cursorImage = GameScreen2.loadImage("/cursor.png");
        }

        if(this.cursorImageSelected == null) {
            this.cursorImageSelected = GameScreen2.loadImage("/cursora.png");
        }

        if(varPressed && this.cursorImagePressed == null) {
            this.cursorImagePressed = GameScreen2.loadImage("/cursorp.png");
        }

    }

    /**
     * Moves from the current selection to the best body in direction (x, y), staying put when
     * there is none. Without a selection it starts from index 0, and because advanceSelection
     * increments first, the scan begins at index 1.
     */
    public final void moveSelection(int x, int y) {
        Body selected;
        if(this.selected != null) {
            selected = this.findNeighbour(this.selected, x, y);
            if(selected != null) {
                this.selected = selected;
            }
        } else {
            this.selectedIndex = 0;
            this.advanceSelection();
        }

    }

    /**
     * Finds the flagged body best placed in direction (dirX, dirY) from a start point, or null.
     * Candidates need flag 0x100, must lie ahead (positive dot product with the direction) and
     * within a cone whose sideways spread is at most twice the forward distance. The score squares
     * forward and sideways distances, with the sideways distance raised by 5/4 and then counted
     * three times, so bodies near the line of travel win.
     */
    public final Body findSpriteInDirection(Body originBody, int originX, int originY, int dirX, int dirY) {
        if (originBody != null) {
            // Positions are cut to whole world units; a start point given without a body is
            // expected in 16.16 too.
            originX = originBody.pos.vecX >> 16;
            originY = originBody.pos.vecY >> 16;
        } else {
            originX = originX >> 16;
            originY = originY >> 16;
        }
        int bestIndex = -1;
        // Upper bound on scores: twice the screen diagonal squared, e.g. 2 * (240 * 240 + 320 *
        // 320) = 320000, so candidates scoring more are never chosen.
        int bestScore = (GameScreen2.screenWidth * GameScreen2.screenWidth + GameScreen2.screenHeight * GameScreen2.screenHeight) << 1;
        Body[] bodyList = this.spriteList.bodies;

        for (int idx = 0; idx < this.spriteList.bodyCount; ++idx) {
            Body candidate = bodyList[idx];
            if ((candidate.flags & 256) != 0 && candidate != originBody) {
                int candX = candidate.pos.vecX >> 16;
                int candY = candidate.pos.vecY >> 16;
                if (dirX * (candX - originX) + dirY * (candY - originY) > 0) {
                    int diffX = candX - originX;
                    int diffY = candY - originY;
                    // Moving right from (0, 0), a body at (5, 10) passes since 10 is within 2 * 5,
                    // while one at (5, 11) is left out.
                    if ((dirX == 0 || (candY >= originY - (Math.abs(diffX) << 1) && candY <= originY + (Math.abs(diffX) << 1))) && (dirY == 0 || (candX >= originX - (Math.abs(diffY) << 1) && candX <= originX + (Math.abs(diffY) << 1)))) {
                        if (dirX != 0) {
                            diffY = diffY * 5 >> 2;
                        }
                        if (dirY != 0) {
                            diffX = diffX * 5 >> 2;
                        }
                        // Moving right with diffX 10 and diffY 4: diffY becomes 5, this gives 100
                        // + 25, and the sideways term below adds 50 more, for 175.
                        int score = diffX * diffX + diffY * diffY;
                        if (dirX == 0) {
                            score += diffX * diffX << 1;
                        }
                        if (dirY == 0) {
                            score += diffY * diffY << 1;
                        }
                        // Strict comparison keeps the earlier body in world order on equal scores.
                        if (score < bestScore) {
                            bestScore = score;
                            bestIndex = idx;
                        }
                    }
                }
            }
        }
        if (bestIndex >= 0) {
            return this.spriteList.bodies[bestIndex];
        } else {
            return null;
        }
    }

    /**
     * Passing 0, 0 as the start means a null origin searches from world (0, 0).
     */
    public final Body findNeighbour(Body origin, int dirX, int dirY) {
        return this.findSpriteInDirection(origin, 0, 0, dirX, dirY);
    }

    /**
     * Sets each corner's texture coordinates from body.extraData, eight 16.16 fractions of the
     * sheet size as x, y pairs per corner. Without texelScale a fraction of 32768 on a 64-wide
     * sheet gives texel 32; with texelScale the extra 16.16 factor is why the shift is 32. Bodies
     * without extraData leave the shared corners' texels as they were.
     */
    private static void computeQuad(Sprite sprite, Body body, Bounds[] quads) {
        if(body.extraData == null) {
            return;
        }

        if(quads == null) {
            return;
        }

        int width = sprite.width;
        int height = sprite.height;
        if(sprite.texelScale != 0) {
            quads[0].texelX = (int) ((long) body.extraData[0] * sprite.texelScale * (long) width >> 32);
            quads[0].texelY = (int) ((long) body.extraData[1] * sprite.texelScale * (long) height >> 32);
            quads[1].texelX = (int) ((long) body.extraData[2] * sprite.texelScale * (long) width >> 32);
            quads[1].texelY = (int) ((long) body.extraData[3] * sprite.texelScale * (long) height >> 32);
            quads[2].texelX = (int) ((long) body.extraData[4] * sprite.texelScale * (long) width >> 32);
            quads[2].texelY = (int) ((long) body.extraData[5] * sprite.texelScale * (long) height >> 32);
            quads[3].texelX = (int) ((long) body.extraData[6] * sprite.texelScale * (long) width >> 32);
            quads[3].texelY = (int) ((long) body.extraData[7] * sprite.texelScale * (long) height >> 32);
        } else {
            quads[0].texelX = body.extraData[0] * width >> 16;
            quads[0].texelY = body.extraData[1] * height >> 16;
            quads[1].texelX = body.extraData[2] * width >> 16;
            quads[1].texelY = body.extraData[3] * height >> 16;
            quads[2].texelX = body.extraData[4] * width >> 16;
            quads[2].texelY = body.extraData[5] * height >> 16;
            quads[3].texelX = body.extraData[6] * width >> 16;
            quads[3].texelY = body.extraData[7] * height >> 16;
        }

    }

    /**
     * Tests whether screen pixel (x, y) lies inside the body: flips y, subtracts the scroll,
     * converts to world units with inverseScale and asks containsPoint.
     */
    public final boolean isOnScreen(Body body, int x, int y) {
        int px;
        int py;
        int sy = GameScreen2.screenHeight - y;
        px = (x << 16) - scrollX;
        py = (sy << 16) - scrollY;
        return body.containsPoint((int)((long)px * (long)GameScreen2.inverseScale >> 16), (int)((long)py * (long)GameScreen2.inverseScale >> 16));
    }

    /**
     * Advances the world by a step of 3276, about 0.05 in 16.16. When dirty is set, each dynamic
     * body whose velocity components both stay under 5000 adds the step to restTime and turns
     * static once the total passes 16384; any faster step resets the count. Five slow steps sum to
     * 16380, so the body freezes on the sixth.
     */
    public final void updateSprites() {
        this.spriteList.step(3276, true);
        if(this.dirty) {
            for(int idx = 0; idx < this.spriteList.bodyCount; ++idx) {
                Body body = this.spriteList.bodies[idx];
                if(body.invMass != 0) {
                    // Bodies that stay nearly at rest for a while are frozen in place.
                    if(Math.abs(body.velocity.vecX) < 5000 && Math.abs(body.velocity.vecY) < 5000) {
                        body.restTime += 3276;
                        if(body.restTime > 16384) {
                            // With mass and all inverse terms zero the body is static, and invMass
                            // 0 keeps it out of this check from then on.
                            body.mass = 0;
                            body.invMass = 0;
                            body.angularVelocity = 0;
                            body.torque = 0;
                            body.force.vecX = 0;
                            body.force.vecY = 0;
                            body.velocity.vecX = 0;
                            body.velocity.vecY = 0;
                            body.inertia = 2147418112;
                            body.invInertia = 0;
                            // The body is taken out and added back after its mass fields change.
                            this.spriteList.removeBody(body);
                            this.spriteList.addBody(body);
                        }
                    } else {
                        body.restTime = 0;
                    }
                }
            }
        }

        this.scrollCamera();
    }

    /**
     * Moves scrollX. With followCursor it closes a sixteenth of the gap to centring the selected
     * body each call: a gap of 160 pixels moves 10. A pending page scroll also moves a sixteenth
     * but never less than half the ground width, and stops exactly at the target without passing
     * it.
     */
    private void scrollCamera() {
        if(this.followCursor && this.selected != null) {
            int target = -((int)((long)this.selected.pos.vecX * (long)GameScreen2.precisionBase >> 16)) + (GameScreen2.screenWidth >> 1 << 16);
            int delta = target - this.scrollX;
            this.scrollX += delta >> 4;
        }

        if(this.scrollPending) {
            int target = -((int)((long)this.targetX * (long)GameScreen2.precisionBase >> 16)) + (GameScreen2.screenWidth >> 1 << 16);
            // targetX falls back to baseX after each use, so any other value written to targetX is
            // used for one call only.
            this.targetX = this.baseX;
            int delta = target - this.scrollX;
            if(delta != 0) {
                int step = delta >> 4;
                int minStep = this.grounds[0].size.vecX >> 1;
                if(step < 0 && step > -minStep) {
                    step = -minStep;
                }

                if(step > 0 && step < minStep) {
                    step = minStep;
                }

                this.scrollX += step;
                if(delta < 0) {
                    if(this.scrollX < target) {
                        this.scrollX = target;
                    }
                    return;
                }
                if(delta > 0 && this.scrollX > target) {
                    this.scrollX = target;
                }
            }
        }

    }

    /**
     * Advances the selection index, skipping static selectable bodies.
     */
    public final void advanceSelection() {
        // The loop stops at the first body that is dynamic or lacks flag 0x100, wrapping past the
        // end: with 3 bodies index 2 moves to 0. The counter limit visits every index once; if all
        // are skipped, selected stays as it was though selectedIndex has still moved.
        int counter = 0;
        do {

            ++this.selectedIndex;
            ++counter;
            if(this.selectedIndex >= this.spriteList.bodyCount) {
                this.selectedIndex = 0;
            }

        } while((this.spriteList.bodies[this.selectedIndex].invMass == 0 && (this.spriteList.bodies[this.selectedIndex].flags & 256) == 256) && counter < this.spriteList.bodyCount + 1);

        if(counter < this.spriteList.bodyCount + 1) {
            this.selected = this.spriteList.bodies[this.selectedIndex];
        }

    }

    /**
     * Collects the bodies whose timer code lies in [1, 6).
     */
    public final void collectFaces() {
        // The count covers active and inactive bodies but the collector keeps only inactive ones,
        // so when any such body is active the trailing entries stay null.
        int count = 0;

        for(int idx = 0; idx < this.spriteList.bodyCount; ++idx) {
            Body body = this.spriteList.bodies[idx];
            if(body.timer >= 1 && body.timer < 6) {
                ++count;
            }
        }

        this.faces = this.collectSprites(count, 1, 6, true);
    }

    /**
     * Classifies all active sprites by their code range and collects them into typed arrays.
     */
    public final void classifySprites() {
        // Clears every reference, counts active bodies per code range and gathers each range with
        // collectSlots; codes outside the ranges fill the single-body fields by exact value.
        // Inactive bodies are ignored. The ranges are tested in order, so 720, 905 and 906 reach
        // the switch only because they lie outside 700 to 714 and 900 to 903.
        this.clearSpriteRefs();

        int menuCount = 0;
        int menuItemCount = 0;
        int tileCount = 0;
        int slotCount = 0;
        int itemCount = 0;
        int gaugeCount = 0;
        int rowCount = 0;
        int enemyCount = 0;
        int trapCount = 0;
        int trapBaseCount = 0;
        int trapBaseHalfCount = 0;
        for(int i = 0; i < this.spriteList.bodyCount; ++i) {
            Body body = this.spriteList.bodies[i];
            if(body.active) {
                if(body.extra >= 900 && body.extra < 904) {
                    ++menuCount;
                } else if(body.extra >= 910 && body.extra < 914) {
                    ++menuItemCount;
                } else if(body.extra >= 700 && body.extra < 715) {
                    ++tileCount;
                } else if(body.extra >= 800 && body.extra < 815) {
                    ++slotCount;
                } else if(body.extra >= 501 && body.extra < 515) {
                    ++itemCount;
                } else if(body.extra >= 110 && body.extra < 120) {
                    // codes 110-119 are not classified
                } else if(body.extra >= 120 && body.extra < 130) {
                    ++gaugeCount;
                } else if(body.extra >= 90 && body.extra < 100) {
                    ++rowCount;
                } else if(body.extra >= 60 && body.extra < 65) {
                    ++enemyCount;
                } else if(body.extra >= 65 && body.extra < 67) {
                    ++trapCount;
                } else if(body.extra >= 70 && body.extra < 75) {
                    ++trapBaseCount;
                } else if(body.extra >= 75 && body.extra < 77) {
                    ++trapBaseHalfCount;
                } else {
                    switch(body.extra) {
                        case 4:
                            this.titleSprite = body;
                            break;
                        case 5:
                            this.startMarker = body;
                            break;
                        case 6:
                            this.lastItem = body;
                            break;
                        case 7:
                            this.closeButton = body;
                            break;
                        default:
                            break;
                        case 720:
                            this.tileSprite = body;
                            break;
                        case 905:
                            this.prevButton = body;
                            break;
                        case 906:
                            this.nextButton = body;
                            break;
                        case 1000:
                            this.firstItem = body;
                            break;
                        case 1001:
                            this.cursorTarget = body;
                    }
                }
            }
        }

        // Each collector needs codes contiguous from its lower bound; a gap leaves the remaining
        // entries null.
        this.menuSprites = this.collectSlots(menuCount, 900, 904);
        this.menuItemSprites = this.collectSlots(menuItemCount, 910, 914);
        this.tileSprites = this.collectSlots(tileCount, 700, 715);
        this.slotSprites = this.collectSlots(slotCount, 800, 815);
        this.itemSprites = this.collectSlots(itemCount, 501, 515);
        this.gaugeSprites = this.collectSlots(gaugeCount, 120, 130);
        this.rowSprites = this.collectSlots(rowCount, 90, 100);
        this.enemySprites = this.collectSlots(enemyCount, 60, 65);
        this.trapSprites = this.collectSlots(trapCount, 65, 67);
        this.trapBases = this.collectSlots(trapBaseCount, 70, 75);
        this.bonusSprites = this.collectSlots(trapBaseHalfCount, 75, 77);
    }

    /**
     * Clears all typed sprite array references.
     */
    private void clearSpriteRefs() {
        // nextButton, faces, selected and grounds are not touched here.
        this.titleSprite = null;
        this.startMarker = null;
        this.lastItem = null;
        this.closeButton = null;
        this.tileSprite = null;
        this.prevButton = null;
        this.firstItem = null;
        this.cursorTarget = null;
        this.menuSprites = null;
        this.menuItemSprites = null;
        this.tileSprites = null;
        this.slotSprites = null;
        this.itemSprites = null;
        this.gaugeSprites = null;
        this.rowSprites = null;
        this.enemySprites = null;
        this.trapSprites = null;
        this.trapBases = null;
        this.bonusSprites = null;
        this.enemyCopies = null;
        this.trapCopies = null;
        this.spawnedPlaceholders = null;
        this.focusTarget = null;
    }

    /**
     * Collects active sprites whose extra field falls within the code range [min, max), in ascending code order.
     * @return sprite array
     */
    private Body[] collectSlots(int count, int min, int max) {
        // Returns null for a count of 0. Each entry takes the first body in world order with the
        // next expected code: codes 700, 701 and 703 with count 3 give [700, 701, null], and two
        // bodies coded 700 with count 2 give [the first 700, null].
        if (count <= 0) {
            return null;
        }
        Body[] result = new Body[count];
        int idx = 0;
        int code = min;
        for (int s = 0; s < count; s++) {
            for (int i = 0; i < this.spriteList.bodyCount; i++) {
                Body b = this.spriteList.bodies[i];
                if (b.active && b.extra >= min && b.extra < max && code == b.extra) {
                    result[idx++] = b;
                    code++;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Collects inactive sprites matching the timer code range [min, max). In sequential mode, expects codes to be contiguous starting from min. In direct mode, collects all matching sprites.
     * @return sprite array
     */
    private Body[] collectSprites(int count, int _min, int _max, boolean mode) {
        // Returns null for a count of 0; the sequential branch fills entries the way collectSlots
        // does, but it matches timer instead of extra and takes only inactive bodies.
        if (count <= 0) {
            return null;
        }
        Body[] result = new Body[count];
        int idx = 0;
        int _start = _min;
        if (mode) {
            // Direct scan: collect all inactive sprites matching timer range
            for (int i = 0; i < this.spriteList.bodyCount; i++) {
                Body b = this.spriteList.bodies[i];
                if (!b.active && b.timer >= _min && b.timer < _max) {
                    result[idx++] = b;
                }
            }
            return result;
        }
        // Sequential scan: expect contiguous timer codes starting from _min
        for (int s = 0; s < count; s++) {
            for (int i = 0; i < this.spriteList.bodyCount; i++) {
                Body b = this.spriteList.bodies[i];
                if (!b.active && b.timer >= _min && b.timer < _max && _start == b.timer) {
                    result[idx++] = b;
                    _start++;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Marks only the level cells of the given page as selectable and sets the camera target to
     * that page. With 10 slots, page 1 covers codes 111 to 120. Every other body loses flag 0x100,
     * so key navigation stays on the page; focusTarget is the cell coded 101 + currentLevel, as
     * cells are coded 100 plus a level counted from 1.
     */
    public final void setScrollTarget(Menu screen, int page) {
        this.focusTarget = null;
        int bodyCount = this.slotSprites.length;
        int codeStart = bodyCount * page + 1 + 100;
        int codeEnd = codeStart + bodyCount;
        int focusCode = 100 + GameScreen2.currentLevel + 1;

        for(int idx = 0; idx < this.spriteList.bodyCount; ++idx) {
            Body body = this.spriteList.bodies[idx];
            if(body.hasFlag(256)) {
                // -257 is ~0x100.
                body.flags &= -257;
            }

            if(body.extra >= codeStart && body.extra < codeEnd) {
                body.flags |= 256;
            }

            if(focusCode == body.extra) {
                this.focusTarget = body;
            }
        }

        // Same offset that buildLevelSelect gave the page's bodies.
        this.targetX = this.grounds[0].pos.vecX + page * this.slotSpacing;
        this.baseX = this.targetX;
    }

    /**
     * Gives each labelled body the index of its sheet in textures, loading a sheet the first time
     * its label appears so bodies with one label share one Sprite. Unlabelled bodies keep their
     * tag, which parseLevel sets to -1, so renderSprite skips them. Up to eight sheets fit in the
     * tables from init.
     */
    public final void loadSheets(boolean keepData) {
        for(int idx = 0; idx < this.spriteList.bodyCount; ++idx) {
            if(this.spriteList.bodies[idx].label != null) {
                int sheet = -1;

                for(int s = 0; s < this.sheetCount; ++s) {
                    if(this.spriteList.bodies[idx].label.equals(this.sheetNames[s])) {
                        sheet = s;
                        break;
                    }
                }

                if(sheet < 0) {
                    sheet = this.sheetCount;
                    this.sheetNames[sheet] = this.spriteList.bodies[idx].label;
                    Sprite sprite = new Sprite();
                    sprite.loadHeader(this.sheetNames[sheet]);
                    // The header alone is kept when it supplies indices and a palette; otherwise
                    // the sheet is built with the name constructor.
                    if(sprite.indices != null && sprite.palette != null) {
                        this.textures[sheet] = sprite;
                    } else {
                        this.textures[sheet] = new Sprite(this.sheetNames[sheet]);
                    }

                    byte[] bytes;
                    // An optional resource named after the sheet with "_p" appended carries
                    // texelScale in its first four bytes, big-endian: bytes 00 01 00 00 give
                    // 65536.
                    if((bytes = ResourceManager.instance.loadBytes(this.sheetNames[sheet] + "_p")) != null && bytes.length >= 4) {
                        int texelScale = ((bytes[3] & 255) << 0 | (bytes[2] & 255) << 8 | (bytes[1] & 255) << 16 | (bytes[0] & 255) << 24);
                        this.textures[sheet].texelScale = texelScale;
                    }

                    this.textures[sheet].clearPixels(keepData, 0);
                    ++this.sheetCount;
                }

                this.spriteList.bodies[idx].tag = sheet;
            }
        }

    }

    /**
     * Appends the bodies stored in data to the world and then picks grounds and allowedBlocks. The
     * layout is a body count byte, then per body a kind byte, six little-endian ints (width,
     * height, mass, x, y, angle), a quad flag with eight optional ints, tagged properties ended by
     * tag 127, a label and a link int. The scale parameter applies to quad coordinates only;
     * geometry uses the static SceneView.scale.
     */
    public final void parseLevel(byte[] data, boolean expansion, int version, int scale) {
        int pos = 0;
        pos++;
        // The count is a signed byte, so at most 127 bodies load; stored values 128 to 255 read as
        // negative and load none.
        byte len = data[0];
        this.allowedBlocks = 0;
        int stationaryCount = 0;
        this.grounds = null;
        this.grounds = new Body[3];
        this.groundCount = 0;

        for(int i = 0; i < len; ++i) {
            Body body = new Body();

            byte kind = data[pos++];
            // Little-endian: bytes 10 00 00 00 read as 16.
            int width = (data[pos++] & 255) << 0 | (data[pos++] & 255) << 8 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 24;
            int height = (data[pos++] & 255) << 0 | (data[pos++] & 255) << 8 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 24;
            int mass = (data[pos++] & 255) << 0 | (data[pos++] & 255) << 8 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 24;
            int xv = (data[pos++] & 255) << 0 | (data[pos++] & 255) << 8 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 24;
            int yv = (data[pos++] & 255) << 0 | (data[pos++] & 255) << 8 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 24;
            int angle = (data[pos++] & 255) << 0 | (data[pos++] & 255) << 8 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 24;
            byte hasQuad = data[pos++];

            if(hasQuad != 0) {
                body.extraData = new int[8];

                for(int c = 0; c < 4; ++c) {
                    // Quad corners are scaled by the scale argument: 65536 keeps them as stored,
                    // 32768 halves them.
                    body.extraData[c << 1] = (int)((long)((data[pos++] & 255) << 0 | (data[pos++] & 255) << 8 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 24) * (long)scale >> 16);
                    body.extraData[(c << 1) + 1] = (int)((long)((data[pos++] & 255) << 0 | (data[pos++] & 255) << 8 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 24) * (long)scale >> 16);
                }

                int sumX = 0;
                int sumY = 0;
                for(int c = 0; c < 4; ++c) {
                    sumX += body.extraData[c << 1];
                    sumY += body.extraData[(c << 1) + 1];
                }

                int centerX = sumX >> 2;
                int centerY = sumY >> 2;
                int grow = 65538;

                // Expand the quad slightly around its centre.
                for(int c = 0; c < 4; ++c) {
                    int offX = body.extraData[c << 1] - centerX;
                    int offY = body.extraData[(c << 1) + 1] - centerY;
                    // Each offset gains 2 before a factor just above 1: a corner 1000 right of
                    // centre ends at 1002, one 1000 left of centre ends at -999.
                    int padX = offX + 2;
                    int padY = offY + 2;
                    body.extraData[c << 1] = (int)((long)padX * (long)grow >> 16) + centerX;
                    body.extraData[(c << 1) + 1] = (int)((long)padY * (long)grow >> 16) + centerY;
                }
            } else {
                body.extraData = null;
            }

            byte gen = -1;
            int friction = 16383;
            byte subMode = 0;
            // Reads tag and value pairs until tag 127, whose value is read and dropped; tags
            // outside 100 to 109 are skipped, and friction stays 16383 when tag 105 is absent.
            while(gen != 127) {
                gen = data[pos++];
                int value = (data[pos++] & 255) << 0 | (data[pos++] & 255) << 8 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 24;
                if(gen == 127) {
                    break;
                }

                if(gen == 100) {
                    if(value != 0) {
                        // Flag 0x200 marks a dynamic body; without it the mass is zeroed below.
                        body.flags |= 512;
                    }
                } else if(gen == 101) {
                    body.mode = (byte)value;
                } else if(gen == 102) {
                    subMode = (byte)value;
                } else if(gen == 103) {
                    body.active = value != 0;
                } else if(gen == 104) {
                    body.extra = value;
                } else if(gen == 105) {
                    friction = value;
                } else if(gen == 106) {
                    if(value != 0) {
                        body.flags |= 256;
                    }
                } else if(gen == 107) {
                    if(value > 0) {
                        this.leader = body;
                    }
                } else if(gen == 108) {
                    body.timer = value;
                    // Tag 108 sets both timer and kind, kind keeping only the low byte.
                    body.kind = (byte)value;
                } else if(gen == 109) {
                    if(value > 0) {
                        // Only positive values are written, so without tag 109 limit keeps its
                        // earlier value.
                        this.limit = value;
                    }
                }
            }

            body.label = null;
            body.tag = -1;

            if(!body.hasFlag(512)) {
                mass = 0;
            }

            int labelLength = data[pos++] & 255;

            if(labelLength > 0) {
                String text = "";

                for(int c = 0; c < labelLength; ++c) {
                    int ch;
                    // Turns the signed byte into 0 to 255.
                    if((ch = data[pos++]) < 0) {
                        ch += 256;
                    }

                    // single-byte Cyrillic to Unicode
                    if(ch >= 192 && ch <= 255) {
                        // Bytes 192 to 255 map to U+0410 to U+044F: 192 becomes 1040.
                        ch += 848;
                    }

                    text = (new StringBuffer()).append(text).append((char)ch).toString();
                }

                // One byte after the label text is skipped.
                pos++;
                body.label = text;
            }

            int link = (data[pos++] & 255) << 0 | (data[pos++] & 255) << 8 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 24;
            // Counted from the mode and subMode in the data, before the loadingDone rule below may
            // change mode.
            if(body.hasFlag(512) && body.mode == 0 && subMode == 0) {
                ++stationaryCount;
            }

            if(mass == 0) {
                // Static bodies lose flag 0x100 here, though the loadingDone rule can set it
                // again.
                body.flags &= -257;
            }

            if(expansion && version == 1) {
                // Mass is divided by 8 for expansion data of version 1.
                mass >>= 3;
            }

            // With scale 8192 each value is divided by 8: a width of 80 << 16 becomes 10 << 16.
            body.setSize((int)((long) width * (long) SceneView.scale >> 16), (int)((long) height * (long) SceneView.scale >> 16), mass);
            body.pos.vecX = (int)((long) xv * (long) SceneView.scale >> 16);
            body.pos.vecY = (int)((long) yv * (long) SceneView.scale >> 16);
            body.prevIndex = kind;
            body.link = link;

            if(angle != 0) {
                // The angle is multiplied by 1143 / 65536: a stored 90 << 16 becomes 102870.
                body.setAngle((int)((long)angle * (long) 1143 >> 16));
            }

            body.friction = friction;

            if(GameScreen2.loadingDone) {
                // After loading is done, timer 1 to 5 bodies get mode 0 and all others mode 1 with
                // flag 0x100, overriding tags 101 and 106.
                if(body.timer > 0 && body.timer < 6) {
                    body.mode = 0;
                } else {
                    body.mode = 1;
                    body.flags |= 256;
                }
            }

            this.spriteList.addBody(body);
        }

        // Grounds are the first three massless bodies in world order other than the leader,
        // including bodies left from earlier calls, since the world is not reset here.
        for(int idx = 0; idx < this.spriteList.bodyCount; ++idx) {
            Body body = this.spriteList.bodies[idx];
            if(body.mass == 0 && body != this.leader) {
                this.grounds[this.groundCount++] = body;
                if(this.groundCount >= 3) {
                    break;
                }
            }
        }

        for(int idx = 0; idx < this.groundCount; ++idx) {
            // Grounds are never cursor targets.
            this.grounds[idx].flags &= -257;
        }

        int reserved = 3;
        if(stationaryCount > 0) {
            reserved = 2;
        }

        // This reduces to stationaryCount + reserved + groundCount: 2 stationary and 3 grounds
        // give 2 + 2 + 3 = 7, while none stationary and 1 ground give 0 + 3 + 1 = 4.
        this.allowedBlocks = this.spriteList.bodyCount - (this.spriteList.bodyCount - stationaryCount - reserved - this.groundCount);
        if(this.limit != 0) {
            this.allowedBlocks = this.limit;
        }

    }

    /**
     * Same as parseLevel with GameScreen2.textureScale as the quad coordinate scale.
     */
    public final void parseLevelDefault(byte[] data, boolean expansion, int version) {
    	parseLevel(data, expansion, version, GameScreen2.textureScale);
    }

}
