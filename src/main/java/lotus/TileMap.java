/*
 * Loads one tile layer from a map resource and draws it through a wrap-around back buffer that is
 * 32 px wider and taller than the view. drawMap finds the visible tile range for the camera and
 * redraws into the buffer only the columns or rows that newly came into view, or everything after
 * loadMap sets needsRedraw. It then copies the view out of the buffer in up to four pieces,
 * because the buffer's contents wrap at its edges. loadMap must run before drawMap or getTileType,
 * and all state is static, so only one map exists at a time.
 */
package lotus;

import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 瓦片地图的加载与绘制
 */
public class TileMap {

    static int viewWidth = 0;             //视口宽度
    static int viewHeight = 0;            //视口高度
    static byte defaultTile = 0;        //默认瓦片
    static byte emptyTile;              //空瓦片
    /**
     * Defaults only; loadLayer overwrites both tile sizes with the values read from the map file.
     */
    static byte tileHeight = 16;
    static byte tileWidth = 16;
    /**
     * Size of the wrap-around buffer; loadMap sets it to the view size plus 32 on each axis.
     */
    static int mapWidthPx = 208;
    static int mapHeightPx = 240;
    static Image tileImage;
    static Graphics tileGraphics;
    //缓冲图
    static Image backBuffer = null;
    //正在滚动的图
    static Image scrollBuffer = null;
    //瓦片图集
    static Image tileset = null;
    static byte[] scratchBytes = new byte[4];
    /**
     * Arrays for eight layers are allocated, but loadLayer fills only index 0, which is the only
     * layer drawMap and getTileType read.
     */
    static short[][] tileIds = new short[8][];      // 图像的tile索引数组、每层的索引ID集合
    static byte[][] tileFlags = new byte[8][];      // tile信息数据、每层的标记集合
    static int[] layerWidths = new int[8];         // 层图的宽度（count）、每个层面宽度
    static int[] layerHeights = new int[8];        //层图的高度（count）、每个层面高度
    static Graphics bufferGraphics;
    static DirectGraphics bufferDirect;
    //开始列
    static int lastCol;
    //开始行
    static int lastRow;
    //结束列
    static int endCol;
    //结束行
    static int endRow;
    //需要整体重绘
    static boolean needsRedraw;
    //图集每行瓦片数
    static int tilesPerRow = 0;
    //计数
    static int tileCounter = 0;

    //释放地图用的资源，包括各层数据，tileImage，backBuffer，tileset，scrollBuffer
    static void releaseLayers() {
        scratchBytes = null;
        tileIds = null;
        tileFlags = null;
        layerWidths = null;
        layerHeights = null;
        tileImage = null;
        backBuffer = null;
        tileset = null;
        scrollBuffer = null;
    }

    //按x，y坐标绘图
    static void drawMap(Graphics destinationG, int cameraX, int cameraY) {
        try {
            //计算可见的瓦片范围
            int beginX = cameraX / tileWidth;
            // The visible tile range is inclusive, with one extra tile for partial tiles, and ends
            // at the layer's last tile. For cameraX 40, a 176 px view and 16 px tiles, columns 2
            // to 14 are visible.
            int finalX = Math.min(beginX + viewWidth / tileWidth + 1, layerWidths[0] - 1);
            int beginY = cameraY / tileHeight;
            int finalY = Math.min(beginY + viewHeight / tileHeight + 1, layerHeights[0] - 1);

            //如果说需要重新绘制图片，则绘制图片
            if (needsRedraw) {
                needsRedraw = false;
                drawTileRange(bufferGraphics, beginX, beginY, finalX, finalY);
                lastCol = beginX;
                endCol = finalX;
                lastRow = beginY;
                endRow = finalY;
            }
            //相同则不重新绘图
            if (lastCol != beginX) {
                int startX;
                int finalX1;
                // Only the columns that came into view are drawn: if lastCol is 2, endCol 14,
                // beginX 3 and finalX 15, only column 15 is drawn; when moving left, columns
                // beginX to lastCol - 1 are drawn.
                if (lastCol < beginX) {
                    startX = endCol + 1;
                    finalX1 = finalX;
                } else {
                    startX = beginX;
                    finalX1 = lastCol - 1;
                }
                drawTileRange(bufferGraphics, startX, beginY, finalX1, finalY);
                lastCol = beginX;
                endCol = finalX;
            }
            if (lastRow != beginY) {
                int startY;
                int finalY1;
                if (lastRow < beginY) {
                    startY = endRow + 1;
                    finalY1 = finalY;
                } else {
                    startY = beginY;
                    finalY1 = lastRow - 1;
                }
                drawTileRange(bufferGraphics, beginX, startY, finalX, finalY1);
                lastRow = beginY;
                endRow = finalY;
            }
            //把循环使用的backBuffer分块拷贝到目标
            int W = cameraX % mapWidthPx, H = cameraY % mapHeightPx;
            // W and H are where the view's top-left falls in the buffer, and W2 and H2 are where
            // its right and bottom edges fall.
            int W2 = (cameraX + viewWidth) % mapWidthPx, H2 = (cameraY + viewHeight) % mapHeightPx;
            // If W2 > W the view does not wrap horizontally; for example, with a 208 px buffer and
            // cameraX 100, W is 100 and W2 is 68, so 108 px come from the right part of the buffer
            // and 68 px from its left start.
            if (W2 > W) {
                if (H2 > H) {
                    drawBlit(destinationG, W, H, viewWidth, viewHeight, 0, 0);
                } else {
                    drawBlit(destinationG, W, H, viewWidth, viewHeight - H2, 0, 0);
                    drawBlit(destinationG, W, 0, viewWidth, H2, 0, viewHeight - H2);
                }
            } else if (H2 > H) {
                drawBlit(destinationG, W, H, viewWidth - W2, viewHeight, 0, 0);
                drawBlit(destinationG, 0, H, W2, viewHeight, viewWidth - W2, 0);
            } else {
                drawBlit(destinationG, W, H, viewWidth - W2, viewHeight - H2, 0, 0);
                drawBlit(destinationG, W, 0, viewWidth - W2, H2, 0, viewHeight - H2);
                drawBlit(destinationG, 0, H, W2, viewHeight - H2, viewWidth - W2, 0);
                drawBlit(destinationG, 0, 0, W2, H2, viewWidth - W2, viewHeight - H2);
            }
        } catch (Exception ex) {
            System.out.println("Drawmap " + ex);
        }
    }

    /*
     * 传入起始列，起始行，结束列，结束行，按照规则绘制图像
     */
    private static void drawTileRange(Graphics destinationG, int x1, int y1, int x2, int y2) {
        //背景
        int rowCounter = y1;
        // Rows and columns map to buffer pixels modulo the buffer size, so each tile lands in the
        // slot the blit will read for it.
        int dy = (y1 * tileHeight) % mapHeightPx;
        while (rowCounter <= y2) {
            int dx = (x1 * tileWidth) % mapWidthPx;
            int colCounter = x1;
            while (colCounter <= x2) {
                //图片位置
                short tile = tileIds[0][rowCounter * layerWidths[0] + colCounter];
                // The clip limits drawing of the whole tileset image to this one tile cell.
                destinationG.setClip(dx, dy, tileWidth, tileHeight);
                if (tile >= 0) {
                    byte flag = tileFlags[0][rowCounter * layerWidths[0] + colCounter];
                    // Locates the tile in the tileset grid: with 8 tiles per row, tile 19 is row
                    // 2, column 3, so with 16 px tiles the tileset is drawn shifted by 48 and 32
                    // px.
                    int tileYOffset = (tile / tilesPerRow) * tileHeight;
                    int tileXOffset = (tile % tilesPerRow) * tileWidth;
                    if ((flag & 0xf0) == 0) {
                        destinationG.drawImage(tileset, dx - tileXOffset, dy - tileYOffset, Graphics.TOP | Graphics.LEFT);
                    } else {
                        // A flagged tile is first copied alone into the 16 by 16 tileImage, then
                        // drawn with a transform chosen by the flag's high four bits; any other
                        // non-zero value gives transform 0.
                        tileGraphics.drawImage(tileset, -tileXOffset, -tileYOffset, Graphics.TOP | Graphics.LEFT);
                        //按标记的高4位选择变换
                        int transform = 0;
                        switch (flag & 0xf0) {
                            case 0x10:
                                transform = 24576;
                                break;
                            case 0x20:
                                transform = 16384;
                                break;
                            case 0x40:
                                transform = 8192;
                                break;
                        }
                        bufferDirect.drawImage(tileImage, dx, dy, Graphics.TOP | Graphics.LEFT, transform);
                    }
                } else {
                    // A negative tile id leaves a black cell.
                    destinationG.setColor(0x00000000);
                    destinationG.fillRect(dx, dy, tileWidth, tileHeight);
                }
                dx += tileWidth;
                // Wraps the buffer x back to the left edge once it passes the buffer width.
                if (dx >= TileMap.mapWidthPx) {
                    dx -= TileMap.mapWidthPx;
                }
                colCounter++;
            }
            dy += tileHeight;
            if (dy >= TileMap.mapHeightPx) {
                dy -= TileMap.mapHeightPx;
            }
            rowCounter++;
        }
    }

    private static void drawBlit(Graphics destinationG, int x1, int y1, int x2, int y2, int x3, int y3) {
        // Copies a rectangle of the buffer (top-left x1, y1, width x2, height y2) to x3, y3 on the
        // target by clipping to the target area and offsetting the whole buffer image.
        destinationG.setClip(x3, y3, x2, y2);
        destinationG.drawImage(backBuffer, x3 - x1, y3 - y1, Graphics.TOP | Graphics.LEFT);
    }

    static void loadMap(String mapPath, String imagePath, int screenWidth, int screenHeight) {
        //初始化
        scratchBytes = null;
        tileIds = null;
        tileFlags = null;
        layerWidths = null;
        layerHeights = null;
        scratchBytes = new byte[4];
        tileIds = new short[8][];
        tileFlags = new byte[8][];
        layerWidths = new int[8];
        layerHeights = new int[8];
        tileImage = null;
        backBuffer = null;
        tileset = null;
        scrollBuffer = null;
        //重新绘制，创建临时图层、创建交换缓冲区
        needsRedraw = true;
        // Fixed at 16 by 16, the scratch image that holds a tile before it is drawn with a
        // transform.
        tileImage = Image.createImage(16, 16);
        tileGraphics = tileImage.getGraphics();
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        // For a 176 by 208 view this gives a 208 by 240 buffer, so one extra partial tile row and
        // column fit on each side.
        mapWidthPx = viewWidth + 32;
        mapHeightPx = viewHeight + 32;
        backBuffer = Image.createImage(TileMap.mapWidthPx, TileMap.mapHeightPx);
        scrollBuffer = Image.createImage(mapWidthPx, mapHeightPx);
        bufferGraphics = backBuffer.getGraphics();
        bufferDirect = com.nokia.mid.ui.DirectUtils.getDirectGraphics(bufferGraphics);
        //如果需要加载多层上一个图片就会被覆盖
        loadLayer(mapPath, imagePath);
        System.out.println("testeeeeeeeeeeeee");
    }

    //得到瓦片的类型
    static byte getTileType(int x, int y) {
        //返回位置
        byte returnNum;
        //瓦片标记的低4位
        byte lowBits;
        // Any cell outside the layer reports type 3.
        if (((x < 0) || (x >= TileMap.layerWidths[0])) || ((y < 0) || (y >= TileMap.layerHeights[0]))) {
            return 3;
        }
        lowBits = TileMap.tileFlags[0][y * TileMap.layerWidths[0] + x];
        lowBits = (byte) (lowBits & 15);
        // Only the flag's low four bits count here: 1 gives 1, 2 gives 3, 3 gives 5, and every
        // other value gives 1.
        switch (lowBits) {
            case 1: {
                returnNum = 1;
                break;
            }
            case 2: {
                returnNum = 3;
                break;
            }
            case 3: {
                returnNum = 5;
                break;
            }
            default: {
                returnNum = 1;
                break;
            }
        }
        return returnNum;
    }

    //读取地图层数据
    private static int loadLayer(String mapPath, String imagePath) {
        try {
            DataInputStream dis = null;
            int nLayerIndex = 0;
            // Layer format: one skipped byte, height and width as shorts, tile height and tile
            // width as bytes, then height*width short tile ids, then the same number of flag
            // bytes.
            dis = new DataInputStream(mapPath.getClass().getResourceAsStream(mapPath));
            dis.readByte();
            layerHeights[nLayerIndex] = dis.readShort();
            layerWidths[nLayerIndex] = dis.readShort();
            tileHeight = dis.readByte();
            tileWidth = dis.readByte();
            int nLayerLength = layerHeights[nLayerIndex] * layerWidths[nLayerIndex];
            tileIds[nLayerIndex] = new short[nLayerLength];
            tileFlags[nLayerIndex] = new byte[nLayerLength];
            for (int i = 0; i < nLayerLength; i++) {
                tileIds[nLayerIndex][i] = dis.readShort();
            }
            dis.readFully(tileFlags[nLayerIndex]);
            try {
                tileset = Image.createImage(imagePath);
                // Number of tiles in one tileset row, used by drawTileRange to turn a tile id into
                // a grid position.
                tilesPerRow = (tileset.getWidth() / tileWidth);
            } catch (IOException e) {
            }
            dis.close();
            dis = null;
            return 1;
        } catch (Exception e) {
            // loadMap ignores this result, so a failed read leaves the layer arrays empty or
            // partly filled.
            return 0;
        }
    }
}
