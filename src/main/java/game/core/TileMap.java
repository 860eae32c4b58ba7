/*
 * Keeps one loaded tile map in static state and draws it. loadMap reads a map resource into tile
 * id and flag grids plus a grid at twice the resolution, and setViewOrigin turns a pixel view
 * origin into a top-left tile and a sub-tile offset. Ground tiles live in a wrap-around off-screen
 * image that is repainted whole, or one row or column at a time as the view moves; updateViewSize
 * must run before the first setViewOrigin so that image exists. paint blits that image, then draws
 * tall tiles, map sprites, actors and projectiles in half-tile rows so lower rows cover higher
 * ones. findPath runs an A* search on the doubled grid, and shake, flash, curtain and camera glide
 * effects advance one step per paint or call.
 */
package game.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.GameCanvas;
import app.actor.Bubble;
import app.actor.Projectile;
import app.util.MathUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class TileMap {
    /**
     * Tiles are square; tileHeight and halfTileWidth are copied from tileWidth when the class
     * initialises, so changing tileWidth later does not change them.
     */
    public static int tileWidth = 24;
    public static int tileHeight = tileWidth;
    public static int halfTileWidth = tileWidth >> 1;

    /**
     * Indexed by the low seven bits of a tileIds entry; a masked value of 0x7F marks an empty cell
     * that is never drawn. Slots used by animations are overwritten by updateAnimations with the
     * current frame.
     */
    static Image[] tileImages = null;
    /**
     * Frames of each tile animation, copied from tileImages while the header is read, so frame 0
     * is the image first loaded into the animation's slot.
     */
    static Image[][] animImages = null;

    /**
     * Size of the view in tiles; updateViewSize sets it to the screen size in tiles plus two,
     * which also fixes the size of the wrap-around buffer.
     */
    public static int viewCols = 8;
    public static int viewRows = viewCols;

    public static int mapPixelWidth = 0;
    public static int mapPixelHeight = 0;

    public static int mapCols;
    public static int mapRows;

    /**
     * Tile ids per [row][column]; the low seven bits index tileImages.
     */
    public static byte tileIds[][];
    /**
     * Per-cell flag; a value of 2 sets the boolean argument of every drawSpriteRegion call for
     * that cell.
     */
    static byte tileFlags[][];

    static int cellData[][];
    /**
     * Pixel height of each tile image kept in a byte; paint reads it back unsigned. Tiles taller
     * than tileHeight are left out of the buffer and drawn by paint instead.
     */
    static byte[] tileHeights;
    static Image[] spareImages;

    // 动画
    static byte animState[][];
    /**
     * Time of the last frame switch; each animState row holds the current frame, the frame count
     * and the tileImages slot the animation overwrites.
     */
    static long lastAnimTime;

    // 瓦片缓冲区
    static byte tileBuffer[][];

    // 寻路格子
    static byte pathGrid[][];

    /**
     * While shaking is set, each paint calls stepShake first; shakeDirection 0 shifts offsetY and
     * 1 shifts offsetX.
     */
    static boolean shaking;
    static byte shakeDirection;
    static byte flashLevel;

    // 地图文件读取流
    static DataInputStream mapReader = null;

    /**
     * Neighbour steps as (dy, dx) pairs read two at a time by findPath: left, up, down, right, so
     * the search moves only orthogonally.
     */
    static final byte[] pathDeltas = {
        0, -1, -1, 0, 1, 0, 0, 1
    };

    /**
     * Index into flashColors for the next paintFlash call; one entry is used per paint.
     */
    public static int flashStep = 0;
    public static int[] flashColors;

    /**
     * Six steps alternating two colours, so a flash using this array lasts six paints.
     */
    public static int[] flashWhiteBlack = {
        0xffffff, 0, 0xffffff, 0, 0xffffff, 0
    };

    public static int[] flashOrangeBlack = {
        0x0fff6000, 0, 0x0fff6000, 0, 0x0fff6000, 0
    };

    public static int[] flashOrangeWhite = {
        0x0fff6000, 0xffffff, 0x0fff6000, 0xffffff, 0x0fff6000, 0xffffff
    };

    public static int[] blankPixels = {
        0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * flashing replaces the map with a full-screen colour fill in paint; drawOverlay also draws
     * actors and projectiles over that fill.
     */
    static boolean flashing;
    static boolean drawOverlay;

    static int canvasHeight;

    /**
     * Top-left tile in view, derived from the pixel origin by setViewOrigin.
     */
    public static int viewTileX;
    public static int viewTileY;

    /**
     * -127 differs from any nearby tile index by more than one, so the next setViewOrigin repaints
     * the whole buffer instead of scrolling it.
     */
    static int lastViewTileX = -127;
    static int lastViewTileY = -127;

    static int canvasWidth;

    /**
     * Position in the buffer image where the view's top-left tile sits; the buffer wraps at
     * canvasWidth and canvasHeight, so rows and columns scroll in without copying pixels.
     */
    static int canvasOriginX;
    static int canvasOriginY;

    static Image bufferImage;
    static Graphics bufferGraphics;

    /**
     * Data of the current theme from themeData, laid out as patternCount runs of patternLength
     * entries; setTileState adds 50 to an entry to mark it.
     */
    public static byte[] patternData = null;

    /**
     * Height in pixels of each curtain bar drawn by paintSlide; slideDirection 0 grows the bars
     * and 1 shrinks them.
     */
    static int slideOffset = 0;
    static boolean sliding;
    static byte slideDirection;

    public static int patternCount;
    /**
     * Pixel view origin that moveTowardTarget glides toward, slideSpeed pixels per call.
     */
    static int targetX;
    static int targetY;
    static int slideSpeed = 4;
    public static int patternLength;

    /**
     * Pixel offset of the view inside its top-left tile; for a non-negative origin it lies between
     * -(tileWidth - 1) and 0, e.g. origin x 50 gives viewTileX 2 and offsetX 48 - 50 = -2.
     * stepShake adds to it until the next setViewOrigin recomputes it.
     */
    static int offsetX;
    static int offsetY;

    /**
     * stepShake uses the first eight entries, whose running total goes -5, -5, 0, 0, -4, -4, 0, 0,
     * so the offset ends where it started.
     */
    static byte[] shakeOffsets = {
        -5, 0, 5, 0, (byte) 0xfc, 0, 4, 0, 3, 0, (byte) 0xfd, 0, (byte) 0xfe, 0, 2, 0, 1, 0, (byte) 0xff
    };

    static int shakeStep = 0;

    public static byte themeIndex;
    public static byte styleIndex;

    /**
     * Nodes are keyed by (x << 16) + y, the same key putNode and removeNode build, so all three
     * must stay in step; keys are unique while y fits in 16 bits.
     */
    private static Box getNode(int x, int y, Hashtable hashtable) {
        return (Box) hashtable.get(new Integer((x << 16) + y));
    }

    /**
     * Linear scan for the smallest total (cost plus heuristic); on a tie the node enumerated later
     * wins. An empty table gives null, which findPath avoids by checking size first.
     */
    private static Box lowestCostNode(Hashtable hashtable) {
        Enumeration enumeration = hashtable.elements();
        Box lowest = null, node = null;
        while (enumeration.hasMoreElements()) {
            node = (Box) enumeration.nextElement();
            if (lowest == null) {
                lowest = node;
            } else {
                lowest = lowest.total >= node.total ? node : lowest;
            }
        }
        return lowest;
    }

    /**
     * Open and closed sets of the A* search, kept between calls and cleared at the start and end
     * of each.
     */
    static Hashtable openNodes;
    static Hashtable closedNodes;
    /**
     * The same Vector is cleared and refilled by every findPath call, so callers must copy the
     * result before the next search.
     */
    static Vector pathResult;

    /**
     * 使用 A* 寻路算法寻找从起点到终点的路径
     */
    public static Vector findPath(int startX, int startY, int endX, int endY,
            boolean markActors) {
        // 清空并初始化节点缓存
        if (openNodes == null) {
            openNodes = new Hashtable();
        } else {
            openNodes.clear();
        }

        if (closedNodes == null) {
            closedNodes = new Hashtable();
        } else {
            closedNodes.clear();
        }
        if (pathResult == null) {
            pathResult = new Vector();
        } else {
            pathResult.removeAllElements();
        }

        // Coordinates are on the doubled grid (mapCols * 2 by mapRows * 2). The start node costs 0
        // with a Manhattan heuristic of ten per cell, e.g. from (2, 3) to (5, 7) it is (3 + 4) *
        // 10 = 70.
        Box node = new Box(startX, startY, 0, (Math.abs(endX - startX) + Math
                .abs(endY - startY)) * 10);
        putNode(node, openNodes);

        // Allocated once with the dimensions of BattleGame.grid and reused; release drops it so
        // the next search allocates for the new map.
        if (pathGrid == null) {
            int mapSize[] = {
                BattleGame.grid.length, BattleGame.grid[0].length
            };
            pathGrid = (byte[][]) Array.newInstance(Byte.TYPE, mapSize);
        }

        // Each search starts from a fresh copy of tileBuffer, so actor marks never carry over; a
        // cell whose byte is negative counts as blocked.
        for (int row = tileBuffer.length - 1; row >= 0; row--) {
            System.arraycopy(tileBuffer[row], 0, pathGrid[row], 0,
                    pathGrid[row].length);
        }

        // 标记生物所在的格子
        if (markActors) {
            // BattleGame.unitIds[0] holds the last used index; actor ids are read from index 2 through that
            // index inclusive.
            byte lastIndex = BattleGame.unitIds[0];
            for (int i = 2; i <= lastIndex; i++) {
                byte typeId = BattleGame.unitIds[i];
                GameActor actor = BattleGame.findUnit(typeId);
                // Actors of category 4, 5 or 6, and actors in any state other than 0, 1 or 3,
                // never block. Setting bit 0x80 makes the byte negative; if the goal cell is
                // marked, it is never entered and the result is empty.
                if (actor.category != 4 && actor.category != 5
                        && actor.category != 6 && (actor.state == 0
                                || actor.state == 1 || actor.state == 3)) {
                    pathGrid[actor.tileY][actor.tileX] |= 0x80;
                }
            }
        }

        // A* 核心计算
        boolean found = false;
        // Takes the cheapest open node, moves it to closed, stops on the goal, otherwise expands
        // its neighbours; when the open set runs dry the loop ends with found still false.
        while (true) {
            if (openNodes.size() > 0) {
                node = lowestCostNode(openNodes);
                removeNode(node, openNodes);
                putNode(node, closedNodes);
                if (node.x == endX && node.y == endY) {
                    found = true;
                    break;
                }
                // dir steps by two because pathDeltas holds (dy, dx) pairs.
                for (int dir = 0; dir < 8; dir += 2) {
                    int y = node.y + pathDeltas[dir];
                    // Rows are bounded by mapRows * 2 because the search runs on the doubled grid.
                    if (y < 0 || y >= mapRows << 1) {
                        continue;
                    }
                    int x = node.x + pathDeltas[dir + 1];
                    if (x == node.x && y == node.y) {
                        continue;
                    }
                    if (x < 0 || x >= mapCols << 1 || pathGrid[y][x] < 0
                            || getNode(x, y, closedNodes) != null) {
                        continue;
                    }
                    Box neighbor = getNode(x, y, openNodes);
                    if (neighbor == null) {
                        int heuristic = (Math.abs(endX - x)
                                + Math.abs(endY - y)) * 10;
                        // Step cost is 10 for a straight move and 14 when x and y change by the
                        // same amount.
                        if (Math.abs(x - node.x) == Math.abs(y - node.y)) {
                            neighbor = new Box(x, y, node.cost + 14, heuristic);
                        } else {
                            neighbor = new Box(x, y, node.cost + 10, heuristic);
                        }
                        neighbor.parent = node;
                        putNode(neighbor, openNodes);
                    } else {
                        // An already open neighbour is re-parented when reaching it through node
                        // is cheaper, and its total is recomputed so lowestCostNode sees the new
                        // value.
                        int newCost;
                        if (neighbor.x == node.x || neighbor.y == node.y) {
                            newCost = node.cost + 10;
                        } else {
                            newCost = node.cost + 14;
                        }
                        if (neighbor.cost > newCost) {
                            neighbor.cost = newCost;
                            neighbor.parent = node;
                            neighbor.total = neighbor.cost + neighbor.heuristic;
                        }
                    }
                }
                continue;
            }
            break;
        }

        if (pathBuffer == null) {
            pathBuffer = new Vector();
        } else {
            pathBuffer.removeAllElements();
        }

        // 从终点回溯路径
        if (found) {
            // Parent links run from goal back to start, collecting {x, y} byte pairs in reverse;
            // the start node has no parent, which ends the walk.
            Box goalNode = getNode(endX, endY, closedNodes);
            while (goalNode != null) {
                byte[] tile = { (byte) goalNode.x, (byte) goalNode.y };
                pathBuffer.addElement(tile);
                goalNode = goalNode.parent;
            }
        }

        // 反转路径
        for (int i = pathBuffer.size() - 1; i >= 0; i--) {
            pathResult.addElement(pathBuffer.elementAt(i));
        }

        // 清空临时表
        if (pathBuffer != null) {
            pathBuffer.removeAllElements();
        }
        if (openNodes != null) {
            openNodes.clear();
        }
        if (closedNodes != null) {
            closedNodes.clear();
        }
        return pathResult;
    }

    /**
     * 释放资源，销毁缓冲和各种临时变量及引用
     */
    public static void release() {
        if (tileImages != null) {
            int imageCount = tileImages.length;
            for (int i = 0; i < imageCount; i++) {
                tileImages[i] = null;
            }
            tileImages = null;
        }

        // tileIds, tileBuffer and tileFlags are walked without a null check, so release expects a
        // map to have been loaded. The buffer image is kept.
        for (int i = 0; i < tileIds.length; i++) {
            tileIds[i] = null;
        }
        tileIds = null;

        for (int i = 0; i < tileBuffer.length; i++) {
            tileBuffer[i] = null;
        }
        tileBuffer = null;

        if (pathGrid != null) {
            for (int i = 0; i < pathGrid.length; i++) {
                pathGrid[i] = null;
            }
            pathGrid = null;
        }

        for (int i = 0; i < tileFlags.length; i++) {
            tileFlags[i] = null;
        }
        tileFlags = null;

        if (animImages != null) {
            int animCount = animImages.length;
            for (int i = 0; i < animCount; i++) {
                animImages[i] = null;
            }
            animImages = null;
        }

        animState = null;
        cellData = null;

        if (spareImages != null) {
            int spareCount = spareImages.length;
            for (int i = 0; i < spareCount; i++) {
                spareImages[i] = null;
            }
            spareImages = null;
        }
        tileHeights = null;
        System.gc();
    }

    /**
     * 设置瓦片地图规则的状态
     */
    static void setTileState(byte slot, byte patternIndex, boolean changeTheme, byte theme, byte styleIndex, byte themeIndex) {
        // The pattern index is stored in the save slot first; the mark below reads it back from
        // there.
        BattleGame.saveBuffer[slot] = patternIndex;
        // Switching theme replaces patternData and sets patternCount and patternLength through
        // themeData; a theme with no data leaves patternData null, and nothing is marked.
        if (changeTheme) {
            BattleGame.mapLevel = theme;
            patternData = null;
            patternData = themeData(theme);
            TileMap.styleIndex = styleIndex;
            TileMap.themeIndex = themeIndex;
        }
        if (patternData != null) {
            // Entries below 50 get 50 added once, so repeated calls leave a marked entry alone;
            // e.g. 12 becomes 62 and stays 62. The index is a flat position into patternData.
            if (patternData[BattleGame.saveBuffer[slot]] < 50) {
                patternData[BattleGame.saveBuffer[slot]] += 50;
            }
        }
    }

    /**
     * 设置视图起始点
     *
     * x, y 原点坐标（第一个像素坐标）
     */
    static void setViewOrigin(int x, int y) {
        // The horizontal scroll runs before viewTileY changes, so the new column is drawn for the
        // old rows; the vertical scroll then draws the new row across the updated columns.
        // lastViewTileX and lastViewTileY are updated only after scrolling because the scroll
        // methods compare against them.
        viewTileX = x / tileWidth;
        if (lastViewTileX != viewTileX) {
            scrollHorizontal();
            lastViewTileX = viewTileX;
        }
        viewTileY = y / tileHeight;
        if (lastViewTileY != viewTileY) {
            scrollVertical();
            lastViewTileY = viewTileY;
        }
        // E.g. origin (50, 30) gives tile (2, 1) and offsets (-2, -6).
        offsetX = viewTileX * tileWidth - x;
        offsetY = viewTileY * tileHeight - y;
        BattleGame.viewOriginX = x;
        BattleGame.viewOriginY = y;
    }

    // 缓冲图是循环使用的，分四块画到屏幕上
    private static void drawWrapped(int x, int y, Graphics g) {
        // First piece: the buffer from the origin to its right and bottom edges lands at (x, y);
        // e.g. with canvasWidth 240 and canvasOriginX 48 it is 192 pixels wide. Anchor 20 is
        // Graphics.TOP | Graphics.LEFT.
        g.setClip(x, y, canvasWidth - canvasOriginX, canvasHeight - canvasOriginY);
        g.drawImage(bufferImage, x - canvasOriginX, y - canvasOriginY, 20);

        // Second piece: the buffer's left strip, canvasOriginX wide, continues to the right of the
        // first.
        x = canvasWidth - canvasOriginX + x;
        g.setClip(x, y, canvasOriginX, canvasHeight - canvasOriginY);
        g.drawImage(bufferImage, x, y - canvasOriginY, 20);

        // Third and fourth pieces: the buffer's top strip, canvasOriginY high, goes below, split
        // at the same column; the clip is left set and paint resets it afterwards.
        y = canvasHeight - canvasOriginY + y;
        g.setClip(x - canvasWidth + canvasOriginX, y, canvasWidth - canvasOriginX,
                canvasOriginY);
        g.drawImage(bufferImage, x - canvasWidth, y, 20);

        g.setClip(x, y, canvasOriginX, canvasOriginY);
        g.drawImage(bufferImage, x, y, 20);
    }

    /**
     * 装入生成好的地图文件
     */
    public static void loadMap(int mapId, boolean loadImages) {
        try {
            System.gc();
            // The loader thread is started once and reused by later loads.
            if (GameScreen.loaderThread == null) {
                GameScreen.loaderThread = new Thread(GameScreen.instance);
                GameScreen.loaderThread.start();
            }
            BattleGame.textBuffer.setLength(0);
            mapReader = null;
            // The resource name is Strings.pathPrefix, the map id and ".m", e.g. id 7 gives the
            // prefix followed by "7.m".
            mapReader = new DataInputStream(BattleGame.openResource(BattleGame.textBuffer
                    .append(Strings.pathPrefix).append(mapId).append(".m").toString()));
            // Fills mapCols, mapRows, tileIds, tileFlags and the animations, plus tileImages when
            // loadImages is set, and closes the stream.
            readMapHeader(loadImages);

            // 设置地图大小（像素）
            mapPixelWidth = mapCols * tileWidth;
            mapPixelHeight = mapRows * tileHeight;

            if (loadImages) {
                // Heights are taken only when images are loaded; otherwise the tileHeights of the
                // previous load stay in use with the new tile ids.
                tileHeights = new byte[tileImages.length];
                int imgCount = tileHeights.length;
                for (int i = 0; i < imgCount; i++) {
                    tileHeights[i] = (byte) tileImages[i].getHeight();
                }
            }

            // Twice as large as tileIds in each direction, filled by BattleGame.scale2x, so each
            // tile covers a 2 by 2 block of the grid findPath and actor positions use.
            tileBuffer = null;
            int bufferSize[] = {
                tileIds.length << 1, tileIds[0].length << 1
            };
            tileBuffer = (byte[][]) Array.newInstance(Byte.TYPE, bufferSize);
            BattleGame.scale2x(tileIds, tileBuffer);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 将视图居中至指定生物
     */
    static void centerOn(GameActor actor) {
        // Puts the actor at screen centre, then clamps to the map; e.g. with screenWidth 240 and
        // mapPixelWidth 480, pixelX 100 gives -20 and then 0, and pixelX 400 gives 280 and then
        // 240.
        int newViewX = actor.pixelX - (BattleGame.screenWidth >> 1);
        int newViewY = actor.pixelY - (BattleGame.screenHeight >> 1);
        if (newViewX < 0) {
            newViewX = 0;
        } else if (newViewX > mapPixelWidth - BattleGame.screenWidth) {
            newViewX = mapPixelWidth - BattleGame.screenWidth;
        }
        if (newViewY < 0) {
            newViewY = 0;
        } else if (newViewY > mapPixelHeight - BattleGame.screenHeight) {
            newViewY = mapPixelHeight - BattleGame.screenHeight;
        }

        // When the map is smaller than the screen the upper bound above is negative, and this
        // second clamp pins the view at 0.
        setViewOrigin(newViewX < 0 ? 0 : newViewX, newViewY < 0 ? 0
                : newViewY);
        actor.updateViewOffset();
    }

    // 把X,Y两个坐标合成一个键
    private static void putNode(Box node, Hashtable hashtable) {
        // A node at the same coordinates replaces any earlier one under that key.
        Integer key = new Integer((node.x << 16) + node.y);
        hashtable.put(key, node);
    }

    /**
     * Scratch list for the goal-to-start walk in findPath, emptied before and after use.
     */
    static Vector pathBuffer;

    /**
     * Vertical shift added to the position of tall tiles; reset to 0 at the start of each paint.
     */
    static int drawShift;

    /**
     * 1.绘制瓦片地图
     * 2.绘制生物
     */
    static void paint(Graphics g) {
        drawShift = 0;
        // The shake step runs before any drawing, so the shifted offsets apply to this frame.
        if (shaking) {
            stepShake();
        }
        // During a flash no tiles are drawn; only the fill and, with drawOverlay, actors and
        // projectiles.
        if (flashing) {
            paintFlash(g);
        } else {
            // Ground tiles come from the ring buffer in one blit; tall tiles, sprites and actors
            // follow row by row so lower rows cover higher ones.
            drawWrapped(offsetX, offsetY, g);
            g.setClip(0, 0, BattleGame.screenWidth, BattleGame.screenHeight);
            GameActor deferredUnit = null;
            // 多画4行，让比格子高的瓦片也能露出来
            int endTileRow = viewTileY + viewRows;
            // The extended end row is clamped to mapRows.
            if (endTileRow + 4 <= mapRows) {
                endTileRow += 4;
            } else {
                endTileRow = mapRows;
            }
            int viewEndCol = viewTileX + viewCols;
            int endTileX = viewEndCol > mapCols ? mapCols : viewEndCol;
            // Rows and columns here are virtual, two per tile, matching BattleGame.grid; each
            // virtual row is half a tile high.
            int tileRow = viewTileY << 1;
            int endVirtualRow = endTileRow << 1;
            int endVirtualCol = endTileX << 1;
            // 每个虚拟行高12像素
            int rowBottom = offsetY + 12;
            // The toggle draws the tall tiles of a tile row once, at its second virtual row: after
            // the upper-half actors of that row and before the lower-half ones.
            boolean drawTallTiles = false;
            for (; tileRow < endVirtualRow; tileRow++) {
                if (tileRow >= 0) {
                    // 每两个虚拟行画一次高瓦片
                    if (drawTallTiles) {
                        int tileCol = viewTileX;
                        int tileX = offsetX;
                        while (tileCol < endVirtualCol >> 1) {
                            if (tileCol >= 0) {
                                int tileIndex = tileIds[tileRow >> 1][tileCol] & 0x7F;
                                if (tileIndex != 0x7F) {
                                    int imgHeight = MathUtil.toUnsignedByte(tileHeights[tileIndex]);
                                    // Only tiles taller than a cell are drawn here; the bottom of
                                    // the image sits on the tile row's bottom edge, e.g. a
                                    // 48-pixel tile in the first view row, with rowBottom at
                                    // offsetY + 24, is drawn from offsetY - 24.
                                    if (imgHeight > tileHeight) {
                                        GameCanvas.drawSpriteRegion(tileImages[tileIndex], 0, 0,
                                                tileWidth, imgHeight, -1, tileFlags[tileRow >> 1][tileCol] == 2,
                                                tileX, rowBottom - imgHeight + drawShift, g);
                                    }
                                }
                            }
                            tileCol++;
                            // Steps by tileHeight, equal to tileWidth since tiles are square.
                            tileX += tileHeight;
                        }
                        drawTallTiles = false;
                    } else {
                        drawTallTiles = true;
                    }
                    // viewTileX - 2 << 1 means (viewTileX - 2) * 2 because shift binds looser than
                    // minus, so the scan starts two tiles left of the view and actors standing
                    // there are still drawn.
                    for (int tileCol = viewTileX - 2 << 1; tileCol < endVirtualCol; tileCol++) {
                        if (tileCol >= 0) {
                            // Map sprites in a cell are drawn before that cell's actors, so actors
                            // cover them.
                            if (BattleGame.spriteCount != 0) {
                                for (int i = 0; i < BattleGame.spriteCount; i++) {
                                    Bubble mapObject = (Bubble) BattleGame.sprites.elementAt(i);
                                    if (mapObject.cellY == tileRow && mapObject.cellX == tileCol) {
                                        mapObject.draw(g);
                                    }
                                }
                            }
                            // Each grid cell holds a chain of actors linked by nextActor. Only the
                            // head is rendered here, and only when it is not category 0; the first
                            // category 0 actor in the chain is held back and drawn after the whole
                            // row, and each later find in the row replaces the held one.
                            GameActor currentUnit = BattleGame.grid[tileRow][tileCol];
                            if (currentUnit != null) {
                                // 沿链表找到类别为0的生物，留到这一行最后画
                                GameActor mainUnit = currentUnit;
                                while (mainUnit.category != 0) {
                                    mainUnit = mainUnit.nextActor;
                                    if (mainUnit == null) {
                                        mainUnit = deferredUnit;
                                        break;
                                    }
                                }
                                if (currentUnit.category != 0) {
                                    currentUnit.render(g);
                                }
                                deferredUnit = mainUnit;
                            }
                        }
                    }
                    // The held actor is drawn between two projectile passes, with
                    // BattleGame.taskCount as the count; with no projectiles it is simply
                    // rendered.
                    if (deferredUnit != null) {
                        if (BattleGame.taskCount == 0) {
                            deferredUnit.render(g);
                        } else {
                            byte[] drawnBefore = new byte[BattleGame.taskCount];
                            long timeNow = System.currentTimeMillis();
                            // 生物与地图特效的深度排列：先画在生物后面的特效
                            for (int i = 0; i < BattleGame.taskCount; i++) {
                                Projectile projectile = (Projectile) BattleGame.tasks.elementAt(i);
                                // Projectiles whose anchorRow is below the actor's tileY are drawn
                                // before it and marked in drawnBefore, so the second pass draws only
                                // the rest and none is drawn twice.
                                if (projectile.anchorRow < deferredUnit.tileY) {
                                    drawnBefore[i] = 1;
                                    if (projectile.dying && timeNow - projectile.startTime >= projectile.duration) {
                                        // 过期的特效照样绘制
                                    }
                                    projectile.draw(g);
                                }
                            }
                            deferredUnit.render(g);
                            for (int i = 0; i < BattleGame.taskCount; i++) {
                                if (drawnBefore[i] != 1) {
                                    Projectile projectile = (Projectile) BattleGame.tasks.elementAt(i);
                                    if (projectile.anchorRow >= deferredUnit.tileY) {
                                        if (projectile.dying && timeNow - projectile.startTime >= projectile.duration) {
                                            // 过期的特效照样绘制
                                        }
                                        projectile.draw(g);
                                    }
                                }
                            }
                        }
                        deferredUnit = null;
                    }
                }
                // Advances half a tile per virtual row, including rows above the map that were
                // skipped.
                rowBottom += 12;
            }
            // The curtain bars go over the map and the actors.
            if (sliding) {
                paintSlide(g);
            }
        }
    }

    /**
     * Reads the map format in order: one ignored byte, columns and rows each stored minus one (so
     * 0 means 1, up to 256), two ignored bytes, sheet and image counts, then sheets, animations
     * and tile grids; the reads must stay in this order.
     */
    private static void readMapHeader(boolean loadImages) throws IOException {
        mapReader.readByte();
        // 地图宽
        mapCols = MathUtil.toUnsignedByte(mapReader.readByte()) + 1;
        // 地图高
        mapRows = MathUtil.toUnsignedByte(mapReader.readByte()) + 1;
        mapReader.readByte();
        mapReader.readByte();

        int sheetCount = MathUtil.toUnsignedByte(mapReader.readByte());
        int imageCount = MathUtil.toUnsignedByte(mapReader.readByte());
        // 从DataInputStream中读取到p数组中
        if (loadImages) {
            // When loadImages is false, no images are loaded and the sheet names are only read past,
            // so tileImages from an earlier load must still be in place, since animations below
            // index into it.
            tileImages = new Image[imageCount];
        }

        int index = 0;
        for (int i = 0; i < sheetCount; i++) {
            // Each sheet is a cell width, cell height and file name; loaded sheets are split into
            // cells and appended to tileImages in file order, so tile indices run across sheets.
            int imgWidth = MathUtil.toUnsignedByte(mapReader.readByte());
            int imgHeight = MathUtil.toUnsignedByte(mapReader.readByte());
            String fileName = mapReader.readUTF();

            if (loadImages) {
                BattleGame.textBuffer.setLength(0);
                Image sheet = GameCanvas.loadImage(BattleGame.textBuffer.append(Strings.pathPrefix).append(
                        fileName).append(Strings.imageSuffix).toString());
                Image[] images = GameCanvas.splitImage(sheet, imgWidth, imgHeight);

                System.arraycopy(images, 0, tileImages, index, images.length);
                index += images.length;
            }
        }
        byte animCount = mapReader.readByte();
        if (animCount > 0) {
            // 初始化数组的数组
            animImages = new Image[animCount][];
            int animDims[] = {
                animCount, 3
            };
            animState = (byte[][]) Array.newInstance(Byte.TYPE, animDims);
            // Each animation is a starting slot in tileImages and a frame count; its frames are
            // the images from that slot onward.
            for (int i = 0; i < animCount; i++) {
                byte tileStart = mapReader.readByte();
                byte frameCount = mapReader.readByte();

                // Every animation starts again at frame 0 on each load.
                animState[i][0] = 0;
                animState[i][1] = frameCount;
                animState[i][2] = tileStart;
                // 初始化cell的数组
                animImages[i] = new Image[frameCount];

                for (int j = 0; j < frameCount; j++) {
                    // tileImages must hold images up to tileStart + frameCount - 1, from this load
                    // or an earlier one.
                    animImages[i][j] = tileImages[tileStart + j];
                }
            }
        }
        tileIds = null;
        int tileDims[] = {
            mapRows, mapCols
        };
        tileIds = (byte[][]) Array.newInstance(Byte.TYPE, tileDims);

        tileFlags = null;
        int flagDims[] = {
            mapRows, mapCols
        };
        tileFlags = (byte[][]) Array.newInstance(Byte.TYPE, flagDims);

        // Each row is stored as mapCols id bytes followed by mapCols flag bytes, row after row.
        for (int i = 0; i < mapRows; i++) {
            mapReader.readFully(tileIds[i]);
            mapReader.readFully(tileFlags[i]);
        }

        mapReader.close();
        mapReader = null;
    }

    /**
     * Themes 1 to 13 return a new array and set patternCount and patternLength so it holds
     * patternCount runs of patternLength entries, e.g. theme 1 gives 3 runs of 4, 12 bytes. Any
     * other theme returns null and leaves both counts unchanged.
     */
    private static byte[] themeData(int theme) {
        byte[] data;
        switch (theme) {
        case 1:
            patternCount = 3;
            patternLength = 4;
            data = new byte[] {
                0,
                2,
                0,
                0,

                1,
                12,
                0,
                0,

                0,
                6,
                13,
                3
            };
            break;
        case 2:
            patternCount = 3;
            patternLength = 4;
            data = new byte[] {
                1,
                13,
                11,
                3,

                0,
                0,
                14,
                0,

                0,
                0,
                4,
                0
            };
            break;
        case 3:
            patternCount = 2;
            patternLength = 5;
            data = new byte[] {
                1,
                13,
                7,
                2,
                0,

                0,
                0,
                6,
                10,
                3
            };
            break;
        case 4:
            patternCount = 2;
            patternLength = 3;
            data = new byte[] {
                1,
                13,
                7,

                1,
                13,
                8
            };
            break;
        case 5:
            patternCount = 3;
            patternLength = 3;
            data = new byte[] {
                0,
                5,
                3,

                1,
                10,
                7,

                0,
                0,
                4
            };
            break;
        case 6:
            patternCount = 2;
            patternLength = 5;
            data = new byte[] {
                1,
                11,
                13,
                11,
                3,

                0,
                4,
                0,
                4,
                0
            };
            break;
        case 7:
            patternCount = 2;
            patternLength = 4;
            data = new byte[] {
                0,
                5,
                11,
                3,
                1,
                10,
                3,
                0
            };
            break;
        case 8:
            patternCount = 3;
            patternLength = 3;
            data = new byte[] {
                1,
                7,
                0,

                1,
                12,
                0,

                0,
                6,
                3
            };
            break;
        case 9:
            patternCount = 4;
            patternLength = 3;
            data = new byte[] {
                0,
                1,
                7,

                0,
                5,
                8,

                1,
                12,
                0,

                0,
                4,
                0
            };
            break;
        case 10:
            patternCount = 3;
            patternLength = 3;
            data = new byte[] {
                0,
                2,
                0,

                0,
                9,
                7,

                1,
                8,
                4
            };
            break;
        case 11:
            patternCount = 2;
            patternLength = 3;
            data = new byte[] {
                1,
                7,
                0,

                1,
                10,
                3
            };
            break;
        case 12:
            patternCount = 3;
            patternLength = 4;
            data = new byte[] {
                1,
                13,
                7,
                0,

                0,
                5,
                10,
                3,

                0,
                4,
                0,
                0
            };
            break;
        case 13:
            patternCount = 1;
            patternLength = 7;
            data = new byte[] {
                1,
                13,
                13,
                13,
                13,
                13,
                3
            };
            break;
        default:
            data = null;
            break;
        }
        return data;
    }

    /**
     * 竖直滚动地图
     */
    private static void scrollVertical() {
        int endCol, startCol, row;
        // A one-tile step down draws the newly exposed bottom row into the slot at canvasOriginY,
        // which held the row that just left the top, then moves the origin one tile down with
        // wrap-around.
        if (lastViewTileY + 1 == viewTileY) {
            startCol = viewTileX;
            endCol = startCol + viewCols;
            if (endCol > mapCols) {
                endCol = mapCols;
            }

            // Clamped to the last map row, so near the bottom that row is drawn again.
            row = viewTileY + viewRows - 1;
            if (row > mapRows - 1) {
                row = mapRows - 1;
            }

            int canvasX = canvasOriginX;
            // canvasX starts at the origin column and wraps to 0 at canvasWidth, matching the ring
            // layout drawWrapped reads.
            for (int x = startCol; x < endCol; x++) {
                int tileIndex = tileIds[row][x] & 0x7F;
                if (tileIndex != 0x7F && tileHeights[tileIndex] <= tileHeight) {
                    GameCanvas.drawSpriteRegion(tileImages[tileIndex], 0, 0,
                            tileWidth, tileHeight, -1, tileFlags[row][x] == 2,
                            canvasX, canvasOriginY, bufferGraphics);
                }

                canvasX += tileWidth;
                if (canvasX >= canvasWidth) {
                    canvasX = 0;
                }
            }
            canvasOriginY += tileHeight;
            // E.g. with canvasHeight 240 the origin runs 0, 24, ..., 216 and back to 0.
            if (canvasOriginY == canvasHeight) {
                canvasOriginY = 0;
            }

        } else if (lastViewTileY - 1 == viewTileY) {
            if (canvasOriginY == 0) {
                canvasOriginY = canvasHeight - tileHeight;
            } else {
                canvasOriginY -= tileHeight;
            }
            startCol = viewTileX;
            endCol = startCol + viewCols;
            if (endCol > mapCols) {
                endCol = mapCols;
            }
            row = viewTileY;

            int canvasX = canvasOriginX;
            for (int x = startCol; x < endCol; x++) {
                int tileIndex = tileIds[row][x] & 0x7F;
                if (tileIndex != 0x7F && tileHeights[tileIndex] <= tileHeight) {
                    GameCanvas.drawSpriteRegion(tileImages[tileIndex], 0, 0,
                            tileWidth, tileHeight, -1, tileFlags[row][x] == 2,
                            canvasX, canvasOriginY, bufferGraphics);
                }

                canvasX += tileWidth;
                if (canvasX >= canvasWidth) {
                    canvasX = 0;
                }
            }
        } else if (lastViewTileY != viewTileY) {
            paintView();
        }
    }

    private static void removeNode(Box node, Hashtable hashtable) {
        hashtable.remove(new Integer((node.x << 16) + node.y));
    }

    // 绘制生物和特效（不画地图瓦片）
    private static void paintAll(Graphics g) {
        int viewEndRow = viewTileY + viewRows;
        int endTileRow = viewEndRow > mapRows ? mapRows : viewEndRow;
        int viewEndCol = viewTileX + viewCols;
        int endTileX = viewEndCol > mapCols ? mapCols : viewEndCol;

        int tileRow = viewTileY << 1;
        int endVirtualRow = endTileRow << 1;
        int endVirtualCol = endTileX << 1;
        GameActor deferredUnit = null;

        for (; tileRow < endVirtualRow; tileRow++) {
            // Only the head of each chain is checked: a head that is not category 0 is rendered at
            // once, a category 0 head is held until the row ends, and the held actor carries
            // through empty cells and negative columns.
            int tileCol = viewTileX - 2 << 1;
            while (tileCol < endVirtualCol) {
                GameActor currentUnit;
                if (tileCol < 0) {
                    currentUnit = deferredUnit;
                } else {
                    currentUnit = BattleGame.grid[tileRow][tileCol];
                    if (currentUnit != null) {
                        if (currentUnit.category != 0) {
                            currentUnit.render(g);
                            currentUnit = deferredUnit;
                        }
                    } else {
                        currentUnit = deferredUnit;
                    }
                }
                tileCol++;
                deferredUnit = currentUnit;
            }

            if (deferredUnit != null) {
                // The projectile count here comes from tasks.size(), not BattleGame.taskCount.
                int taskCount = BattleGame.tasks.size();
                if (taskCount == 0) {
                    deferredUnit.render(g);
                } else {
                    byte[] drawnBefore = new byte[taskCount];
                    long timeNow = System.currentTimeMillis();
                    // 生物与地图特效的深度排列：先画在生物后面的特效
                    for (int i = 0; i < taskCount; i++) {
                        Projectile projectile = (Projectile) BattleGame.tasks.elementAt(i);
                        if (projectile.anchorRow < deferredUnit.tileY) {
                            drawnBefore[i] = 1;
                            if (projectile.dying && timeNow - projectile.startTime >= projectile.duration) {
                                // 过期的特效照样绘制
                            }
                            projectile.draw(g);
                        }
                    }
                    deferredUnit.render(g);
                    for (int i = 0; i < taskCount; i++) {
                        if (drawnBefore[i] != 1) {
                            Projectile projectile = (Projectile) BattleGame.tasks.elementAt(i);
                            if (projectile.anchorRow >= deferredUnit.tileY) {
                                if (projectile.dying && timeNow - projectile.startTime >= projectile.duration) {
                                    // 过期的特效照样绘制
                                }
                                projectile.draw(g);
                            }
                        }
                    }
                }
                deferredUnit = null;
            }
        }
    }

    /**
     * True when an origin x keeps the whole screen inside the map; e.g. with mapPixelWidth 480 and
     * screenWidth 240, x from 0 to 240 passes.
     */
    public static boolean isXInBounds(int x) {
        return x >= 0 && BattleGame.screenWidth + x <= mapPixelWidth;
    }

    /**
     * 每隔180毫秒切换一次动画瓦片的帧
     */
    public static void updateAnimations() {
        if (cellData != null || animImages != null) {
            long timeNow = System.currentTimeMillis();
            if (timeNow - lastAnimTime >= 180) {
                // Each animation puts its current frame into its tileImages slot, then advances
                // and wraps, e.g. 3 frames show 0, 1, 2, 0. Tiles already in the buffer keep their
                // old frame until that area is repainted, while tall tiles, drawn every paint,
                // change at once.
                int count = animImages.length;
                for (int j = 0; j < count; j++) {
                    // 当前帧
                    byte frame = animState[j][0];
                    // 把动画占位用的贴图换成当前帧的贴图
                    tileImages[animState[j][2]] = animImages[j][frame];

                    byte nextFrame = ++frame;
                    if (nextFrame >= animState[j][1]) {
                        nextFrame = 0;
                    }
                    animState[j][0] = nextFrame;
                }
                // The clock is set to the time of the switch, not advanced by 180, so a late call
                // delays every later switch.
                lastAnimTime = timeNow;
            }
        }
    }

    /**
     * 绘制带颜色闪烁效果的瓦片地图
     */
    private static void paintFlash(Graphics g) {
        // Each call fills the screen with one flashColors entry and advances flashStep; after the
        // last entry the flash ends, continuous repaint stops and the flash event is removed from
        // Script.
        g.setColor(flashColors[flashStep]);
        g.setClip(0, 0, BattleGame.screenWidth, BattleGame.screenHeight);
        g.fillRect(0, 0, BattleGame.screenWidth, BattleGame.screenHeight);

        if (drawOverlay) {
            paintAll(g);
        }

        if (++flashStep >= flashColors.length) {
            flashStep = 0;
            flashing = false;
            GameScreen.instance.setAlwaysRepaint(false);
            Script.remove(Strings.flashEvent);
        }
    }

    /**
     * True while the canvas holds a key code, that is, some key is down.
     */
    static boolean anyKeyPressed() {
        return GameCanvas.keyState != 0;
    }

    /**
     * True when an origin y keeps the whole screen inside the map vertically.
     */
    public static boolean isYInBounds(int y) {
        return y >= 0 && BattleGame.screenHeight + y <= mapPixelHeight;
    }

    /**
     * 绘制带遮幅效果的瓦片地图
     */
    private static void paintSlide(Graphics g) {
        // Bars change by screenHeight / 16 per call, up to screenHeight / 4; e.g. with
        // screenHeight 320 they grow 20, 40, 60, 80 and that fourth call ends the effect.
        // Direction 1 shrinks them to 0 the same way; any other direction never finishes, so
        // sliding stays set.
        boolean finished = true;
        g.setClip(0, 0, BattleGame.screenWidth, BattleGame.screenHeight);
        g.setColor(0);
        if (slideDirection == 0) {
            slideOffset += BattleGame.screenHeight >> 4;
            if (slideOffset >= BattleGame.screenHeight >> 2) {
                slideOffset = BattleGame.screenHeight >> 2;
            } else {
                finished = false;
            }
        } else if (slideDirection == 1) {
            slideOffset -= BattleGame.screenHeight >> 4;
            if (slideOffset <= 0) {
                slideOffset = 0;
            } else {
                finished = false;
            }
        } else {
            finished = false;
        }

        g.fillRect(0, 0, BattleGame.screenWidth, slideOffset);
        g.fillRect(0, BattleGame.screenHeight - slideOffset, BattleGame.screenWidth, slideOffset);

        if (finished) {
            GameScreen.instance.setAlwaysRepaint(false);
            Script.remove(Strings.curtainEvent);
            sliding = false;
        }
    }

    /**
     * Two extra tiles per axis let partial tiles at both edges fit while the view sits between
     * tiles; e.g. a 240 by 320 screen gives 12 by 15 tiles, a 288 by 360 pixel buffer.
     */
    static void updateViewSize() {
        viewCols = BattleGame.screenWidth / tileWidth + 2;
        viewRows = BattleGame.screenHeight / tileHeight + 2;
        initCanvas();
    }

    /**
     * Map data and images are kept. canvasWidth and canvasHeight become 0, so updateViewSize must
     * run again before the buffer can be shown, and the -127 sentinels force a full repaint on the
     * next setViewOrigin.
     */
    static void reset() {
        lastViewTileX = -127;
        lastViewTileY = -127;
        viewTileX = viewTileY = 0;
        mapCols = mapRows = 0;
        viewCols = 8;
        viewRows = viewCols;
        canvasWidth = canvasHeight = 0;
        canvasOriginX = canvasOriginY = 0;
        BattleGame.viewOriginX = BattleGame.viewOriginY = 0;
        offsetX = offsetY = 0;
    }

    /**
     * The buffer image is created only on the first call and reused after that; each call clears
     * the area to black and moves the ring origin back to 0.
     */
    private static void initCanvas() {
        canvasWidth = viewCols * tileWidth;
        canvasHeight = viewRows * tileHeight;

        if (bufferImage == null) {
            bufferImage = Image.createImage(canvasWidth, canvasHeight);
            bufferGraphics = bufferImage.getGraphics();
        }
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);

        canvasOriginX = 0;
        canvasOriginY = 0;
    }

    /**
     * Redraws every on-map tile of the view with the origin at 0, so buffer position matches
     * screen position; negative rows or columns are skipped but still take their space, and tiles
     * taller than a cell are left for paint.
     */
    private static void paintView() {

        canvasOriginX = canvasOriginY = 0;

        int endTileRow, startTileRow;
        endTileRow = viewTileY + viewRows;
        if (endTileRow > mapRows) {
            endTileRow = mapRows;
        }
        startTileRow = viewTileY;

        int endTileCol, startTileCol;
        endTileCol = viewTileX + viewCols;
        if (endTileCol > mapCols) {
            endTileCol = mapCols;
        }
        startTileCol = viewTileX;

        int rowY = 0;
        for (int tileRow = startTileRow; tileRow < endTileRow; tileRow++) {
            if (tileRow < 0) {
                rowY += tileHeight;
                continue;
            }

            int colX = 0;
            for (int tileCol = startTileCol; tileCol < endTileCol; tileCol++) {
                if (tileCol < 0) {
                    colX += tileWidth;
                    continue;
                }

                int tileIndex = tileIds[tileRow][tileCol] & 0x7F;
                if (tileIndex != 0x7F && tileHeights[tileIndex] <= tileHeight) {
                    GameCanvas.drawSpriteRegion(tileImages[tileIndex], 0, 0,
                            tileWidth, tileHeight, -1, tileFlags[tileRow][tileCol] == 2,
                            colX, rowY, bufferGraphics);
                }
                colX += tileWidth;
            }
            rowY += tileHeight;
        }
    }

    /**
     * Mirrors scrollVertical for columns: a step right draws the new right column into the slot at
     * canvasOriginX and then advances the origin, a step left moves the origin back first and
     * draws the new left column, and any other change repaints everything.
     */
    private static void scrollHorizontal() {
        int viewEndRow, endRow, col;
        if (lastViewTileX + 1 == viewTileX) {
            viewEndRow = viewTileY + viewRows;

            if (viewEndRow <= mapRows) {
                endRow = viewEndRow;
            } else {
                endRow = mapRows;
            }
            // Clamped to the last map column, so near the right edge that column is drawn again.
            col = viewTileX + viewCols - 1;
            if (col > mapCols - 1) {
                col = mapCols - 1;
            }
            int canvasY = canvasOriginY;
            for (int y = viewTileY; y < endRow; y++) {
                int tileIndex = tileIds[y][col] & 0x7F;
                if (tileIndex != 0x7F && tileHeights[tileIndex] <= tileHeight) {
                    GameCanvas.drawSpriteRegion(tileImages[tileIndex], 0, 0,
                            tileWidth, tileHeight, -1, tileFlags[y][col] == 2,
                            canvasOriginX, canvasY, bufferGraphics);
                }
                // Steps by tileWidth, equal to tileHeight, and wraps to 0 at canvasHeight.
                canvasY += tileWidth;
                if (canvasY >= canvasHeight) {
                    canvasY = 0;
                }
            }
            canvasOriginX += tileWidth;
            if (canvasOriginX == canvasWidth) {
                canvasOriginX = 0;
            }
        } else if (lastViewTileX - 1 == viewTileX) {
            if (canvasOriginX == 0) {
                canvasOriginX = canvasWidth - tileWidth;
            } else {
                canvasOriginX -= tileWidth;
            }

            viewEndRow = viewTileY + viewRows;
            if (viewEndRow <= mapRows) {
                endRow = viewEndRow;
            } else {
                endRow = mapRows;
            }
            col = viewTileX;
            int canvasY = canvasOriginY;
            for (int y = viewTileY; y < endRow; y++) {
                int tileIndex = tileIds[y][col] & 0x7F;
                if (tileIndex != 0x7F && tileHeights[tileIndex] <= tileHeight) {
                    GameCanvas.drawSpriteRegion(tileImages[tileIndex], 0, 0,
                            tileWidth, tileHeight, -1, tileFlags[y][col] == 2,
                            canvasOriginX, canvasY, bufferGraphics);
                }
                canvasY += tileHeight;
                if (canvasY >= canvasHeight) {
                    canvasY = 0;
                }
            }
        } else if (lastViewTileX != viewTileX) {
            paintView();
        }
    }

    /**
     * Moves the origin slideSpeed pixels along the line to the target, clamping each axis so it
     * never passes the target, and returns true once the origin equals it. E.g. from (0, 0) to
     * (30, 40) with distance 50: dx = 30 * 4 / 50 = 2, dy = 160 / 50 = 3, so the origin moves to
     * (2, 3).
     */
    static boolean moveTowardTarget() {
        int targetX = TileMap.targetX;
        int targetY = TileMap.targetY;
        int distance = (int) MathUtil
                .sqrt((targetX - BattleGame.viewOriginX)
                        * (targetX - BattleGame.viewOriginX)
                        + (targetY - BattleGame.viewOriginY)
                        * (targetY - BattleGame.viewOriginY));
        boolean isFinal = false;
        // A distance of 0 places the view exactly on the target.
        if (distance == 0) {
            setViewOrigin(targetX, targetY);
            isFinal = true;
        } else {
            int dx = (targetX - BattleGame.viewOriginX) * slideSpeed / distance;
            int dy = (targetY - BattleGame.viewOriginY) * slideSpeed / distance;
            int x = BattleGame.viewOriginX + dx;
            int y = BattleGame.viewOriginY + dy;
            if (BattleGame.viewOriginX > TileMap.targetX) {
                if (x < TileMap.targetX) {
                    x = TileMap.targetX;
                }
            } else if (x > TileMap.targetX) {
                x = TileMap.targetX;
            }
            if (BattleGame.viewOriginY > TileMap.targetY) {
                if (y < TileMap.targetY) {
                    y = TileMap.targetY;
                }
            } else if (y > TileMap.targetY) {
                y = TileMap.targetY;
            }
            setViewOrigin(x, y);
            if (x == targetX && y == targetY) {
                isFinal = true;
            }
        }
        return isFinal;
    }

    /**
     * 逐步完成地图滚动效果
     */
    private static void stepShake() {
    	// Each call adds one delta to offsetY or offsetX, and after eight calls clears shaking,
    	// stops continuous repaint and removes the shake event; any other shakeDirection leaves
    	// the offsets alone but still counts steps.
    	switch (shakeDirection) {
        case 0: // 垂直
            offsetY += shakeOffsets[shakeStep];
            break;
        case 1: // 水平
            offsetX += shakeOffsets[shakeStep];
            break;
        }
        shakeStep++;
        if (shakeStep >= 8) {
            shakeStep = 0;
            shaking = false;
            GameScreen.instance.setAlwaysRepaint(false);
            Script.remove(Strings.shakeEvent);
        }
    }
}
