/*
 * Loads a TMX tile map from an XML stream into a GameWorld and places it to the right of any map
 * already loaded. parse opens a pull parser, and readMap walks the map element's children in
 * order. It hands each child to a loader, and most loaders read through that child's end tag so
 * the outer loop stays in step. Tileset images go into a static list that placeTile, placePlatform
 * and placeWarpSpawn search to cut a sprite for a gid. Layer settings live in static fields that
 * loadLayer resets and fills before it places that layer's tiles. Objects become players, actors,
 * platforms or warp spawns by their type attribute.
 */
package com.game.bam.boys.rjl;

import android.graphics.Rect;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class tmxParser {
    /**
     * Passed to require, where a null namespace is not checked, so a map element in any namespace
     * is accepted.
     */
    private static final String ns = null; // no namespaces
    /**
     * Images from the last full load. readMap replaces this list only when quickLoad is false, so
     * a quick load cuts sprites from images kept by an earlier full load. If there was none, it
     * stays null and placeTile places nothing.
     */
    private static List<tmxImage> tileset = null;

    /**
     * Per-layer tile settings that loadLayer writes and placeTile reads. mapWidth is the column
     * where the current map starts: readMap copies gw.mapWidth into it before the header adds this
     * map's width.
     */
    static int friction, lFloor, rFloor, breakStrength, breakRegen, mapWidth, glitter;
    /**
     * loadLayer resets these at the start of each layer, so no setting carries over into the next
     * layer.
     */
    static boolean Bumpable, topSolid, sideSolid, bottomSolid, forcesImmune, isSloped, isGoal;
    /**
     * Special behaviour given to every block of the current layer; it stays NONE unless the layer
     * sets special to tophurtplay.
     */
    static GameBlock.GameBlockSpecial gbs;

    /**
     * Reads up to the root start tag and loads it as a map. The stream is closed whether parsing
     * returns or throws. A null input encoding lets the parser work out the encoding from the
     * document.
     */
    public static void parse(GameWorld gw, InputStream in, boolean quickLoad) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Skips the XML declaration and whitespace to reach the root start tag, which readMap
            // then requires to be map.
            parser.nextTag();
            readMap(gw, parser, quickLoad);
        } finally {
            in.close();
        }
    }

    /**
     * Checks the map element and sizes the world. It returns false only for a version other than
     * 1.0 or an orientation other than orthogonal; missing attributes pass. Height replaces the
     * old value and is 1 when absent. Tile size attributes are passed over without effect.
     */
    private static boolean loadMapHeader(GameWorld gw, XmlPullParser parser) {
        boolean ok = true;
        gw.mapHeight = 1;
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (parser.getAttributeName(i).equalsIgnoreCase("version")) {
                if (!parser.getAttributeValue(i).equalsIgnoreCase("1.0"))
                    return false;
            } else if (parser.getAttributeName(i).equalsIgnoreCase("orientation")) {
                if (!parser.getAttributeValue(i).equalsIgnoreCase("orthogonal"))
                    return false;
            } else if (parser.getAttributeName(i).equalsIgnoreCase("width")) {
                // Width is added, not assigned. Loading a map 30 wide after one 40 wide leaves
                // gw.mapWidth at 70.
                gw.mapWidth += Integer.parseInt(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equalsIgnoreCase("height")) {
                gw.mapHeight = Integer.parseInt(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equalsIgnoreCase("tilewidth")) {

            } else if (parser.getAttributeName(i).equalsIgnoreCase("tileheight")) {

            }
        }
        return ok;
    }

    /**
     * Builds a tmxImage for an image element inside a tileset. Only the file name after the last
     * '/' of source goes to gw.view.loadBitmap, so "../gfx/tiles.png" loads "tiles.png". Width and
     * height are 1 when absent. firstgid starts at -1 and is set by loadTileset.
     */
    private static tmxImage loadImage(GameWorld gw, XmlPullParser parser, int tilewidth, int tileheight) {
        String source = "";
        int width = 1, height = 1;
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (parser.getAttributeName(i).equalsIgnoreCase("source")) {
                String temp[] = parser.getAttributeValue(i).split("/");
                source = temp[temp.length - 1];
            } else if (parser.getAttributeName(i).equalsIgnoreCase("width")) {
                width = Integer.parseInt(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equalsIgnoreCase("height")) {
                height = Integer.parseInt(parser.getAttributeValue(i));
            }
        }
        return new tmxImage(-1, gw.view.loadBitmap(source), width, height, tilewidth, tileheight);

    }

    /**
     * Adds one tmxImage for each image element of a tileset to the shared list, each tagged with
     * the tileset's firstgid. Tile size falls back to GameWorld.TILE_WIDTH and TILE_HEIGHT when
     * the tileset gives none. Children are read only when a firstgid attribute is present; -1
     * marks it absent.
     */
    private static void loadTileset(GameWorld gw, XmlPullParser parser) throws XmlPullParserException, IOException {
        int firstgid = -1, tilewidth = GameWorld.TILE_WIDTH, tileheight = GameWorld.TILE_HEIGHT;
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (parser.getAttributeName(i).equalsIgnoreCase("name")) {

            } else if (parser.getAttributeName(i).equalsIgnoreCase("firstgid")) {
                firstgid = Integer.parseInt(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equalsIgnoreCase("tilewidth")) {
                tilewidth = Integer.parseInt(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equalsIgnoreCase("tileheight")) {
                tileheight = Integer.parseInt(parser.getAttributeValue(i));
            }
        }
        if (firstgid != -1) {
            // depth counts open elements, starting from the tileset tag itself. It reaches 0 on
            // the tileset's end tag, which leaves the parser where readMap expects it.
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        // The image element's own end tag is counted by this loop, so loadImage
                        // only reads attributes and never moves the parser.
                        if (parser.getName().equalsIgnoreCase("image")) {
                            tmxImage img = loadImage(gw, parser, tilewidth, tileheight);
                            img.firstgid = firstgid;
                            tileset.add(img);
                        }
                        break;
                    default:
                }
            }
        }

    }

    /**
     * Reads map-level properties through the end of the properties element. Each property is read
     * by position: the name is attribute 0 and the value is attribute 1. Only wrap has an effect.
     * True wraps the world at gw.mapWidth, which by now includes this map's width; any other value
     * passes -1.
     */
    private static void loadMapProperties(GameWorld gw, XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    if (parser.getName().equalsIgnoreCase("property")) {
                        if (parser.getAttributeValue(0).equalsIgnoreCase("wrap")) {
                            if (parser.getAttributeValue(1).equalsIgnoreCase("true")) {
                                // Runs when readMap meets the properties element, so only layers
                                // read after it see what this call sets on gw.
                                gw.wrapAt(gw.mapWidth);
                            } else {
                                gw.wrapAt(-1);
                            }
                        }

                    }
                default:
            }
        }

    }

    /**
     * Puts one block for a gid at cell (x, y) of the current map. The first tileset image whose
     * gid range holds the gid supplies the sprite. The block takes its solidity, friction, break,
     * goal and special settings from the static layer fields. A gid outside every range places
     * nothing; a null tileset or a negative gid only logs.
     */
    private static void placeTile(GameWorld gw, int gid, int x, int y) {
        if (tileset != null && gid >= 0) {
            for (tmxImage img : tileset) {
                // An image covers columns*rows gids from firstgid, with columns = width/tilewidth.
                // A 360x240 image with 36x30 tiles and firstgid 1 holds 10*8 = 80 gids, from 1 to
                // 80.
                if (gid >= img.firstgid && gid < img.firstgid + (img.width / img.tilewidth) * (img.height / img.tileheight)) {
                    // The cell position is row-major. In that image, gid 24 has index 23, so xoff
                    // = 23 % 10 = 3 and yoff = 23 / 10 = 2.
                    int xoff = (gid - img.firstgid) % (img.width / img.tilewidth);
                    int yoff = (gid - img.firstgid) / (img.width / img.tilewidth);
                    Sprite s;
                    if (glitter == 0) {
                        // Cells are cut at the tileset's tile size. For 36x30 tiles, xoff 3 and
                        // yoff 2 give Rect(108, 60, 144, 90).
                        s = new Sprite(img.bmp, new Rect(xoff * img.tilewidth, yoff * img.tileheight, (xoff + 1) * img.tilewidth, (yoff + 1) * img.tileheight));
                    } else {
                        // With glitter set, the sprite gets a one-entry array holding glitter+1
                        // (glitter 2 gives {3}) and 10 as the next argument.
                        int nf[] = new int[1];
                        nf[0] = glitter + 1;
                        s = new Sprite(img.bmp, new Rect(xoff * img.tilewidth, yoff * img.tileheight, (xoff + 1) * img.tilewidth, (yoff + 1) * img.tileheight), nf, 10, false);

                    }
                    GameBlock b = new GameBlock(gw, s, 0, 0, friction,
                            forcesImmune,
                            topSolid,
                            sideSolid,
                            bottomSolid,
                            Bumpable,
                            breakStrength,
                            gbs);
                    b.isGoal = isGoal;
                    // A nonzero breakRegen makes the block revive, with changeTimer starting full
                    // at that same value.
                    if (breakRegen != 0) {
                        b.revives = true;
                        b.changeTime = breakRegen;
                        b.changeTimer = breakRegen;
                    }
                    if (glitter != 0) {
                        b.glitter = true;
                    }

                    // The column is shifted by MAP_ZERO plus mapWidth, the column where this map
                    // starts, and the row by MAP_ZERO. Column 5 of a map loaded after one 40
                    // columns wide lands at MAP_ZERO + 45. The break means that when image ranges
                    // overlap, the first listed image wins.
                    gw.tilemap.put(gw.iCoord(new Coordinate(mapWidth + GameWorld.MAP_ZERO + x, y + GameWorld.MAP_ZERO)), b);
                    break;
                }
            }
        } else {
            Log.i("debug", "failed");
        }
    }

    /**
     * Places one layer's tiles. It first resets the static settings to defaults: solid on all
     * sides, immune to forces, normal friction, no breaking, no glitter and no special. It then
     * applies each property as it is met and places tiles from a base64 data element or from a run
     * of tile elements. Tiles are placed while the data is read, so only properties that come
     * before the data affect them. It returns after reading the layer's end tag.
     */
    private static void loadLayer(GameWorld gw, XmlPullParser parser) throws XmlPullParserException, IOException {
        friction = GameWorld.FRICTION_NORMAL;
        topSolid = true;
        sideSolid = true;
        bottomSolid = true;
        forcesImmune = true;
        Bumpable = false;
        isGoal = false;
        breakStrength = 0;
        breakRegen = 0;
        glitter = 0;
        isSloped = false;
        rFloor = 0;
        lFloor = 0;
        gbs = GameBlock.GameBlockSpecial.NONE;
        // These size the decoded grid and set where tile elements move to the next row; each is 1
        // when absent.
        int width = 1, height = 1;

        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (parser.getAttributeName(i).equalsIgnoreCase("width")) {
                width = Integer.parseInt(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equalsIgnoreCase("height")) {
                height = Integer.parseInt(parser.getAttributeValue(i));
            }
        }
        // Cell for the next tile element, advanced in row-major order.
        int cx = 0, cy = 0;


        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    if (parser.getName().equalsIgnoreCase("property")) {
                    	// Boolean.parseBoolean gives false for anything except a case-insensitive
                    	// "true", so a misspelt value turns a setting off.
                    	if(parser.getAttributeValue(0).equalsIgnoreCase("topsolid")){
                    		topSolid = Boolean.parseBoolean(parser.getAttributeValue(1));
                    	}
                    	else if(parser.getAttributeValue(0).equalsIgnoreCase("sidesolid")){
                    		sideSolid = Boolean.parseBoolean(parser.getAttributeValue(1));
                    	}
                    	else if(parser.getAttributeValue(0).equalsIgnoreCase("bottomsolid")){
                    		bottomSolid = Boolean.parseBoolean(parser.getAttributeValue(1));
                    	}
                    	else if(parser.getAttributeValue(0).equalsIgnoreCase("forcesimmune")){
                    		forcesImmune = Boolean.parseBoolean(parser.getAttributeValue(1));
                    	}
                    	else if(parser.getAttributeValue(0).equalsIgnoreCase("bumpable")){
                    		Bumpable = Boolean.parseBoolean(parser.getAttributeValue(1));
                    	}
                    	else if(parser.getAttributeValue(0).equalsIgnoreCase("goal")){
                    		isGoal = Boolean.parseBoolean(parser.getAttributeValue(1));
                    	}
                    	else if(parser.getAttributeValue(0).equalsIgnoreCase("breakstrength")){
                    		breakStrength = Integer.parseInt(parser.getAttributeValue(1));
                    	}
                    	else if(parser.getAttributeValue(0).equalsIgnoreCase("breakregen")){
                    		breakRegen = Integer.parseInt(parser.getAttributeValue(1));
                    	}
                    	else if(parser.getAttributeValue(0).equalsIgnoreCase("issloped")){
                    		isSloped = Boolean.parseBoolean(parser.getAttributeValue(1));
                    	}
                    	else if(parser.getAttributeValue(0).equalsIgnoreCase("glitter")){
                    		glitter = Integer.parseInt(parser.getAttributeValue(1));
                    	}
                    	else if(parser.getAttributeValue(0).equalsIgnoreCase("rfloor")){
                    		rFloor = Integer.parseInt(parser.getAttributeValue(1));
                    	}
                    	else if(parser.getAttributeValue(0).equalsIgnoreCase("lfloor")){
                    		lFloor = Integer.parseInt(parser.getAttributeValue(1));
                    	}
                    	else if(parser.getAttributeValue(0).equalsIgnoreCase("friction")){
                    		// Friction takes normal, ice or a plain integer. Any other value makes
                    		// parseInt throw NumberFormatException, which ends the whole parse.
                    		if(parser.getAttributeValue(1).equalsIgnoreCase("normal")){
                    			friction = GameWorld.FRICTION_NORMAL;
                    		}
                    		else if(parser.getAttributeValue(1).equalsIgnoreCase("ice")){
                    			friction = GameWorld.FRICTION_ICE;
                    		}
                    		else friction = Integer.parseInt(parser.getAttributeValue(1));
                    	}
                    	else if(parser.getAttributeValue(0).equalsIgnoreCase("special") &&
                    			parser.getAttributeValue(1).equalsIgnoreCase("tophurtplay")){
                    		gbs = GameBlock.GameBlockSpecial.TOPHURTPLAY;
                    	}
                    } else if (parser.getName().equalsIgnoreCase("data")) {
                        // Only an encoding given as the first attribute is recognised. A data
                        // element with no attributes has its tile children handled by the tile
                        // branch below.
                        if (parser.getAttributeCount() > 0) {
                            if (parser.getAttributeName(0).equalsIgnoreCase("encoding")) {
                                if (parser.getAttributeValue(0).equalsIgnoreCase("base64")) {
                                    // Compression comes from the compression attribute of data.
                                    // None, or anything other than "gzip", is treated as
                                    // uncompressed.
                                    String comp = parser.getAttributeValue(null, "compression");
                                    // Moves from the data start tag to its text. The data end tag
                                    // is left for the outer loop, which keeps depth balanced.
                                    while (parser.getEventType() != XmlPullParser.TEXT)
                                        parser.next();
                                    byte[] b64bytes = Base64.decode(parser.getText(), Base64.DEFAULT);
                                    if (comp != null && comp.equalsIgnoreCase("gzip"))
                                    	b64bytes = uncompressGZip(b64bytes);
                                    // tile ids are stored as little-endian 32-bit integers
                                    int tilemap[] = new int[width * height];
                                    int ctr = 0;
                                    // The bound z <= length-4 drops a trailing group of fewer than
                                    // four bytes. The empty array that uncompressGZip returns on
                                    // bad input places no tiles.
                                    for (int z = 0; z <= b64bytes.length - 4; z += 4) {
                                        // Bytes are signed, so each lower byte is masked after
                                        // shifting to drop sign-extended bits, while the top
                                        // byte's sign becomes the int's sign. Bytes 0x05, 0x01,
                                        // 0x00, 0x00 give 5 + 256 = 261.
                                        tilemap[ctr] = (b64bytes[z + 3] << 24) + ((b64bytes[z + 2] << 16) & 0xffffff) + ((b64bytes[z + 1] << 8) & 0xffff) + (b64bytes[z + 0] & 0xff);
                                        ctr++;
                                    }

                                    for (int ci = 0; ci < width; ci++) {
                                        for (int cj = 0; cj < height; cj++) {
                                        	// A gid of 0 is an empty cell. In a layer 10 wide,
                                        	// cell (2, 1) reads index 2 + 1*10 = 12.
                                        	if(tilemap[ci + (cj * width)] != 0){
	                                        	// With wrapping on, column 0 is also placed at
	                                        	// column wrapAt and the last column, wrapAt-1, at
	                                        	// column -1. Each edge then has a copy of the
	                                        	// opposite edge beside it.
	                                        	if(gw.wrapOn){
	                                        		if(ci==0){
	                                        			placeTile(gw, tilemap[ci + (cj * width)], gw.wrapAt, cj);
	                                        		}else if(ci==(gw.wrapAt-1)){
	                                        			placeTile(gw, tilemap[ci + (cj * width)], -1, cj);
	                                        		}
	                                        	}
	                                        	placeTile(gw, tilemap[ci + (cj * width)], ci, cj);
                                        	}
                                        }
                                    }

                                }
                            }
                        }
                    } else if (parser.getName().equalsIgnoreCase("tile")) {
                        // Tile elements are the unencoded form, one for each cell in row order.
                        // Only a gid given as the first attribute is read. A gid of "0" places
                        // nothing but still advances the cell.
                        if (parser.getAttributeName(0).equalsIgnoreCase("gid") && !parser.getAttributeValue(0).equalsIgnoreCase("0")) {
                        	if(gw.wrapOn){
                        		if(cx==0){
                        			placeTile(gw, Integer.parseInt(parser.getAttributeValue(0)), gw.wrapAt, cy);
                        		}else if(cx==(gw.wrapAt-1)){
                        			placeTile(gw, Integer.parseInt(parser.getAttributeValue(0)), -1, cy);
                        		}
                        	}
                            placeTile(gw, Integer.parseInt(parser.getAttributeValue(0)), cx, cy);
                        }
                        cx++;
                        // With width 3, the fourth tile element goes to cx 0, cy 1.
                        if (cx >= width) {
                            cx = 0;
                            cy++;
                        }
                    }
                default:
            }
        }

    }

    /**
     * Returns the inflated bytes, or no bytes after logging if the data is not valid gzip.
     */
    private static byte[] uncompressGZip(byte[] b64bytes) {
        try {
            GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(b64bytes));
            OutputStream out;
            out = new ByteArrayOutputStream();
            // Copy the decompressed bytes into the output buffer
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at the end of the stream, which ends the loop; the data is copied in
            // chunks of up to 1024 bytes.
            while ((len = gis.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            gis.close();
            out.close();
            return ((ByteArrayOutputStream) out).toByteArray();
        } catch (Exception e) {
            Log.i("tmxParser error", e.toString());
        }
        return new byte[0];


    }

    /**
     * Reads a warp spawn object's properties through its end tag. Then, when gid falls in a
     * tileset image, it places a solid object with that tile's sprite and links it to a named
     * WarpQueue. The properties read are solidity, forcesimmune, dir, exit, entrance, warp,
     * warps_actors and warps_players. The block's friction is fixed at 600.
     */
    private static void placeWarpSpawn(GameWorld gw, XmlPullParser parser, int gid, float x, float y) throws XmlPullParserException, IOException {
        // Defaults: solid on every side and immune to forces, as for layer tiles.
        boolean wtopSolid = true, wsideSolid = true, wbottomSolid = true, wforcesImmune = true, wyBumpable = false;
        int wbreakStrength = 0, wbreakRegen = 0;
        boolean isExit = false, isEntrance = false, warpsActors = false, warpsPlayers = false;
		PropsWarpSpawn.PortalDir dir = PropsWarpSpawn.PortalDir.NONE;
		String warpname="";

		
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    if (parser.getName().equalsIgnoreCase("property")) {
                    	if(parser.getAttributeValue(0).equalsIgnoreCase("topsolid")){
                    		wtopSolid = Boolean.parseBoolean(parser.getAttributeValue(1));
                    	}
                    	else if(parser.getAttributeValue(0).equalsIgnoreCase("sidesolid")){
                    		wsideSolid = Boolean.parseBoolean(parser.getAttributeValue(1));
                    	}
                    	else if(parser.getAttributeValue(0).equalsIgnoreCase("bottomsolid")){
                    		wbottomSolid = Boolean.parseBoolean(parser.getAttributeValue(1));
                    	}
                    	else if(parser.getAttributeValue(0).equalsIgnoreCase("forcesimmune")){
                    		wforcesImmune = Boolean.parseBoolean(parser.getAttributeValue(1));
                    	}
                    	else if(parser.getAttributeValue(0).equalsIgnoreCase("dir")){
                    		// A dir value other than the four names keeps the previous value,
                    		// which is NONE at first.
                    		if(parser.getAttributeValue(1).equalsIgnoreCase("top")){
                    			dir = PropsWarpSpawn.PortalDir.TOP;
                    		}else if(parser.getAttributeValue(1).equalsIgnoreCase("bottom")){
                    			dir = PropsWarpSpawn.PortalDir.BOTTOM;
                    		}else if(parser.getAttributeValue(1).equalsIgnoreCase("left")){
                    			dir = PropsWarpSpawn.PortalDir.LEFT;
                    		}else if(parser.getAttributeValue(1).equalsIgnoreCase("right")){
                    			dir = PropsWarpSpawn.PortalDir.RIGHT;
                    		}
                    	}
                    	else if(parser.getAttributeValue(0).equalsIgnoreCase("exit")){
                    		isExit = Boolean.parseBoolean(parser.getAttributeValue(1));
                    	}
                    	else if(parser.getAttributeValue(0).equalsIgnoreCase("entrance")){
                    		isEntrance = Boolean.parseBoolean(parser.getAttributeValue(1));
                    	}
                    	else if(parser.getAttributeValue(0).equalsIgnoreCase("warp")){
                    		warpname = parser.getAttributeValue(1);
                    	}else if(parser.getAttributeValue(0).equalsIgnoreCase("warps_actors")){
                    		warpsActors = Boolean.parseBoolean(parser.getAttributeValue(1));
                    	}else if(parser.getAttributeValue(0).equalsIgnoreCase("warps_players")){
                    		warpsPlayers = Boolean.parseBoolean(parser.getAttributeValue(1));
                    	}
                    }
                default:

            }
        }

        if (tileset != null && gid >= 0) {
        	GameObject o = null;
            for (tmxImage img : tileset) {
                if (gid >= img.firstgid && gid < img.firstgid + (img.width / img.tilewidth) * (img.height / img.tileheight)) {
                    int xoff = (gid - img.firstgid) % (img.width / img.tilewidth);
                    int yoff = (gid - img.firstgid) / (img.width / img.tilewidth);
                    // Warp spawns and platforms are cut with the tileset's own tile size, as layer
                    // tiles are.
                    Sprite s = new Sprite(img.bmp, new Rect(xoff * img.tilewidth, yoff * img.tileheight, (xoff + 1) * img.tilewidth, (yoff + 1) * img.tileheight));

                	// Object x and y are pixels. x is shifted by the map's start column times
                	// TILE_WIDTH, and y by MAP_ZERO rows, then y is raised by the tile height. An
                	// object at x 72 in a map starting 40 columns in gets x (MAP_ZERO + 40) *
                	// TILE_WIDTH + 72.
                	o = new GameObject(
                			gw, 
                			"warpspawn", 
                			GameObject.GameObjType.WARPSPAWN, 
                			null, 
                			null, 
                			new fPoint((GameWorld.MAP_ZERO + mapWidth) * GameWorld.TILE_WIDTH + x, (GameWorld.MAP_ZERO * GameWorld.TILE_HEIGHT) + y - img.tileheight), 
                			0, 
                			0, 
                			s,
                			0,
                			0,
                			img.tilewidth,
                			img.tileheight
                			);
                	
                	o.block = new GameBlock(gw, null, 0, 0, 600, wforcesImmune, wtopSolid, wsideSolid, wbottomSolid, wyBumpable, wbreakStrength, GameBlock.GameBlockSpecial.NONE);
                	if (wbreakRegen != 0) {
                        o.block.revives = true;
                        o.block.changeTime = wbreakRegen;
                        o.block.changeTimer = wbreakRegen;
                    }
                	o.props = new PropsWarpSpawn(dir, true, false, null, 0);
                	gw.lockThingtoMap(o);
                    // The first matching image wins. With no match, o stays null and no queue link
                    // is made.
                    break;
                }
            }
            
            // An empty warp name leaves the spawn unlinked. Labels match ignoring case, so "Cave"
            // and "cave" share one queue.
            if(o != null && !warpname.equalsIgnoreCase("")){
            	((PropsWarpSpawn)o.props).warpsActors = warpsActors;
            	((PropsWarpSpawn)o.props).warpsPlayers = warpsPlayers;
            	boolean found = false;
            	for(WarpQueue wq : gw.warps){
            		if(wq.label.equalsIgnoreCase(warpname)){
            			// An exit joins the queue's destinations in file order, and an entrance
            			// points at the queue; one spawn may be both.
            			if(isExit) wq.dests.add(o);
            			if(isEntrance) ((PropsWarpSpawn)o.props).warpQueue = wq;
            			found = true;
            			break;
            		}
            	}

            	// The first spawn that names a label creates its queue in gw.warps, and later
            	// spawns with the same label find it there.
            	if(!found){
            		WarpQueue wq = new WarpQueue(warpname);
            		gw.warps.add(wq);
        			if(isExit) wq.dests.add(o);
        			if(isEntrance) ((PropsWarpSpawn)o.props).warpQueue = wq;
            	}
            }
            
        }
	}

    /**
     * Reads a platform object's properties, then, when gid falls in a tileset image, places a
     * platform object with its own block. Its settings are locals, so nothing carries over between
     * objects. Each spawn<N> property spawns an actor at once and queues it on a queue that
     * belongs to this platform alone.
     */
    private static void placePlatform(GameWorld gw, XmlPullParser parser, int gid, float x, float y) throws XmlPullParserException, IOException {
        boolean wtopSolid = true, wsideSolid = true, wbottomSolid = true, wforcesImmune = true, wyBumpable = false;
        int wbreakStrength = 0, wbreakRegen = 0;
        int wglitter=0, wfriction=GameWorld.FRICTION_NORMAL; 
        GameBlock.GameBlockSpecial gbs = GameBlock.GameBlockSpecial.NONE;
        
        // This queue is never added to gw.warps. It reaches the block only if some spawn property
        // produced an object.
        WarpQueue wq = new WarpQueue("__platwarp");
        List<Integer> spawnNums = new ArrayList<Integer>();

        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    if (parser.getName().equalsIgnoreCase("property")) {
                    	if(parser.getAttributeValue(0).equalsIgnoreCase("topsolid")){
                    		wtopSolid = Boolean.parseBoolean(parser.getAttributeValue(1));
                    	}
                    	else if(parser.getAttributeValue(0).equalsIgnoreCase("sidesolid")){
                    		wsideSolid = Boolean.parseBoolean(parser.getAttributeValue(1));
                    	}
                    	else if(parser.getAttributeValue(0).equalsIgnoreCase("bottomsolid")){
                    		wbottomSolid = Boolean.parseBoolean(parser.getAttributeValue(1));
                    	}
                    	else if(parser.getAttributeValue(0).equalsIgnoreCase("forcesimmune")){
                    		wforcesImmune = Boolean.parseBoolean(parser.getAttributeValue(1));
                    	}
                    	else if(parser.getAttributeValue(0).equalsIgnoreCase("bumpable")){
                    		wyBumpable = Boolean.parseBoolean(parser.getAttributeValue(1));
                    	}
                    	else if(parser.getAttributeValue(0).equalsIgnoreCase("breakstrength")){
                    		wbreakStrength = Integer.parseInt(parser.getAttributeValue(1));
                    	}
                    	else if(parser.getAttributeValue(0).equalsIgnoreCase("breakregen")){
                    		wbreakRegen = Integer.parseInt(parser.getAttributeValue(1));
                    	}
                    	else if(parser.getAttributeValue(0).equalsIgnoreCase("friction")){
                    		if(parser.getAttributeValue(1).equalsIgnoreCase("normal")){
                    			wfriction = GameWorld.FRICTION_NORMAL;
                    		}
                    		else if(parser.getAttributeValue(1).equalsIgnoreCase("ice")){
                    			wfriction = GameWorld.FRICTION_ICE;
                    		}
                    		else wfriction = Integer.parseInt(parser.getAttributeValue(1));
                    	}
                    	else if(parser.getAttributeValue(0).equalsIgnoreCase("special")){
                    		if(parser.getAttributeValue(1).equalsIgnoreCase("tophurtplay")){
                    			gbs = GameBlock.GameBlockSpecial.TOPHURTPLAY;
                    		}
                    	}
                    	else if(parser.getAttributeValue(0).equalsIgnoreCase("glitter")){
                    		wglitter = Integer.parseInt(parser.getAttributeValue(1));
                    	}
                    	else if(parser.getAttributeValue(0).equalsIgnoreCase("onbump")){
                    		if(parser.getAttributeValue(1).equalsIgnoreCase("bam")){
                    			gbs = GameBlock.GameBlockSpecial.BAM;
                    		}
                    		else{
                    			gbs = GameBlock.GameBlockSpecial.NONE;
                    		}
                    	}
                    	else if(parser.getAttributeValue(0).startsWith("spawn")){
                    		// The value names an actor class, and the first class whose name
                    		// matches ignoring case spawns an object with no position. An unknown
                    		// name, or a spawn that returns null, adds nothing.
                    		for(ClassActor ac:gw.actorclass){
                    			if(ac.name.equalsIgnoreCase(parser.getAttributeValue(1))){
                    				GameObject o = ac.spawn(gw,gw.view, null);
                    				if(o != null){
                    					WarpQueueObj wqo = new WarpQueueObj(o,0,false);
                    					// Queued by spawn number: spawn1, spawn10, spawn2 spawn in the order 1, 2, 10.
                    					int num = Integer.parseInt(parser.getAttributeValue(0).substring(5)), at = 0;
                    					while (at < spawnNums.size() && spawnNums.get(at) < num) at++;
                    					// spawnNums runs alongside wq.objects and stays sorted,
                    					// and inserting both at the same index keeps them in step.
                    					// A repeated number goes before the earlier entry. A name
                    					// of just "spawn", or one with a non-numeric suffix, makes
                    					// parseInt throw.
                    					spawnNums.add(at, num);
                    					wq.objects.add(at, wqo);
                    				}
                    				break;
                    			}
                    		}
                    	}
                    }
                default:

            }
        }

        if (tileset != null && gid >= 0) {
            for (tmxImage img : tileset) {
                if (gid >= img.firstgid && gid < img.firstgid + (img.width / img.tilewidth) * (img.height / img.tileheight)) {
                    int xoff = (gid - img.firstgid) % (img.width / img.tilewidth);
                    int yoff = (gid - img.firstgid) / (img.width / img.tilewidth);
                    Sprite s;
                    // Platform sprites always use the array form. Without glitter the array is {1,
                    // 1} with 1; with glitter 2 it becomes {3, 1} with 10.
                    int nf[] = new int[2]; 
                    nf[0] = 1; 
                    nf[1] = 1;
                    if (wglitter == 0) {
                        s = new Sprite(img.bmp, 
                        		new Rect(
                        				xoff * img.tilewidth, 
                        				yoff * img.tileheight, 
                        				(xoff + 1) * img.tilewidth, 
                        				(yoff + 1) * img.tileheight	
                        		), 
                        		nf,
                                1,
                                false);
                    } else {
                    	nf[0] = wglitter + 1; 
                    	nf[1] = 1;
                        s = new Sprite(img.bmp, 
                        		new Rect(
                        				xoff * img.tilewidth, 
                        				yoff * img.tileheight, 
                        				(xoff + 1) * img.tilewidth, 
                        				(yoff + 1) * img.tileheight	
                        		), 
                        		nf, 
                        		10, 
                        		false);
                    }

                	// Placed by the same pixel rule as warp spawns: map start column offset on x,
                	// MAP_ZERO rows on y, raised by one tile height.
                	GameObject o = new GameObject(
                			gw, 
                			"platform", 
                			GameObject.GameObjType.PLATFORM, 
                			null, 
                			null, 
                			new fPoint((GameWorld.MAP_ZERO + mapWidth) * GameWorld.TILE_WIDTH + x, (GameWorld.MAP_ZERO * GameWorld.TILE_HEIGHT) + y - img.tileheight), 
                			0, 
                			0, 
                			s,
                			0,
                			0,
                			img.tilewidth,
                			img.tileheight
                			);
                	
                	o.block = new GameBlock(gw, null, 0, 0, wfriction, wforcesImmune, wtopSolid, wsideSolid, wbottomSolid, wyBumpable, wbreakStrength, gbs);
                	if (wbreakRegen != 0) {
                        o.block.revives = true;
                        o.block.changeTime = wbreakRegen;
                        o.block.changeTimer = wbreakRegen;
                    }
                	o.block.special = gbs;
                	
                	if(wglitter != 0){
                		o.block.glitter = true;
                	}
                	// Only a queue that holds spawned objects is attached to the block.
                	if(wq.objects.size() > 0){
                		o.block.wq = wq;
                	}
                	gw.lockThingtoMap(o);
                    break;
                }
            }
        }
	}

	/**
	 * Spawns the actor class named by the class property at the object's position and turns it to
	 * face dir. The position gets the same map offset as platforms but no tile-height shift. dir
	 * is -1 unless the property is right, which gives 1. Class names match ignoring case, and the
	 * first match wins; with no match, nothing is spawned. Objects of type enemy, powerup and
	 * thing all arrive here.
	 */
	private static void placeEnemy(GameWorld gw, XmlPullParser parser, float x, float y) throws XmlPullParserException, IOException {
        String enclass = "";
        int dir = -1;
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                if (parser.getName().equalsIgnoreCase("property")) {
                	if(parser.getAttributeValue(0).equalsIgnoreCase("class")){
                		enclass = parser.getAttributeValue(1);
                	}
                	else if(parser.getAttributeValue(0).equalsIgnoreCase("dir")){
                		if(parser.getAttributeValue(1).equalsIgnoreCase("left"))
                			dir = -1;
                		else if(parser.getAttributeValue(1).equalsIgnoreCase("right"))
                			dir = 1;
                	}
                }
            default:

            }
        }

        for(ClassActor ac:gw.actorclass){
        	if(ac.name.equalsIgnoreCase(enclass)){
        		GameObject o = ac.spawn(gw, gw.view, new fPoint((GameWorld.MAP_ZERO + mapWidth) * GameWorld.TILE_WIDTH + x, (GameWorld.MAP_ZERO * GameWorld.TILE_HEIGHT) + y));
        		gw.lockThingtoMap(o);
        		o.setFacing(dir);
        		break;
        	}
        }
        
	}

	/**
	 * Moves a player to the object's position. The player property counts from 1 and is passed on
	 * counting from 0, so player 2 becomes index 1; without the property, -1 is passed. x and y go
	 * to gw.movePlayer as read, with no map offset added.
	 */
	private static void placePlayer(GameWorld gw, XmlPullParser parser, float x, float y) throws XmlPullParserException, IOException {
		int nplay = -1;
        int dir = -1;
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                if (parser.getName().equalsIgnoreCase("property")) {
                	if(parser.getAttributeValue(0).equalsIgnoreCase("player")){
                		nplay = Integer.parseInt(parser.getAttributeValue(1));
                		nplay--;
                	}
                	else if(parser.getAttributeValue(0).equalsIgnoreCase("dir")){
                		if(parser.getAttributeValue(1).equalsIgnoreCase("left"))
                			dir = -1;
                		else if(parser.getAttributeValue(1).equalsIgnoreCase("right"))
                			dir = 1;
                	}
                }
            default:

            }
        }
        gw.movePlayer(nplay, x, y, dir);
	}

	/**
	 * Reads an object's attributes and sends it to a handler chosen by type. Each handler reads
	 * through the object's end tag, and true tells loadObjectGroup so. An unknown or missing type
	 * returns false with the parser still on the object's start tag. A missing gid stays -1, so
	 * platforms and warp spawns then read their properties but place nothing.
	 */
	private static boolean loadObject(GameWorld gw, XmlPullParser parser) throws XmlPullParserException, IOException {
		boolean result = true;
        int width = 1, height = 1;
        float x=0, y=0;
        int gid=-1;
        String type = "";

        for (int i = 0; i < parser.getAttributeCount(); i++) {
        	if (parser.getAttributeName(i).equalsIgnoreCase("gid")) {
                gid = Integer.parseInt(parser.getAttributeValue(i));
            }else if(parser.getAttributeName(i).equalsIgnoreCase("x")){
            	x = Float.parseFloat(parser.getAttributeValue(i));
            }else if(parser.getAttributeName(i).equalsIgnoreCase("y")){
            	y = Float.parseFloat(parser.getAttributeValue(i));
            }else if(parser.getAttributeName(i).equalsIgnoreCase("width")){
            	width = Integer.parseInt(parser.getAttributeValue(i));
            }else if(parser.getAttributeName(i).equalsIgnoreCase("height")){
            	height = Integer.parseInt(parser.getAttributeValue(i));
            }else if(parser.getAttributeName(i).equalsIgnoreCase("type")){
            	type = parser.getAttributeValue(i);
            }
        }

        if(type.equalsIgnoreCase("player")){
        	placePlayer(gw, parser, x, y);
        }else if(type.equalsIgnoreCase("enemy")){
        	placeEnemy(gw, parser, x, y);
        }else if(type.equalsIgnoreCase("powerup")){
        	placeEnemy(gw, parser, x, y);
        }else if(type.equalsIgnoreCase("thing")){
        	placeEnemy(gw, parser, x, y);
        }else if(type.equalsIgnoreCase("platform")){
        	placePlatform(gw, parser, gid, x, y);
        }else if(type.equalsIgnoreCase("warpspawn")){
        	placeWarpSpawn(gw, parser, gid, x, y);
        }else{
        	result = false;
        }
        
        return result;
	}

	/**
	 * Reads one objectgroup through its end tag and hands each object child to loadObject.
	 */
	private static void loadObjectGroup(GameWorld gw, XmlPullParser parser) throws XmlPullParserException, IOException {
		int depth = 1;
        while(depth != 0) {
            switch(parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                // For an object of unknown type, this loop reads the object's children and end tag
                // itself, and depth follows them.
                if(parser.getName().equalsIgnoreCase("object")) {
                    if(loadObject(gw, parser)) depth--; // the object's end tag was already consumed
                }
                break;
            default:
            }
        }
	}

	/**
	 * Loads the map element. mapWidth is copied before the header adds this map's width, so it
	 * holds the column where this map's tiles and objects start. A rejected header shows an error
	 * and nothing more is read. Children are handled in document order, so map properties must
	 * come before layers to affect them.
	 */
	private static void readMap(GameWorld gw, XmlPullParser parser, boolean quickLoad) throws XmlPullParserException, IOException {
		mapWidth = gw.mapWidth;
        	
        parser.require(XmlPullParser.START_TAG, ns, "map");
        if (!loadMapHeader(gw, parser))
            gw.view.showMessage("error", "invalid map version or format");
        else {
            // A quick load keeps the previous tileset list, and its tileset elements fall through
            // to skip below.
            if(!quickLoad)tileset = new ArrayList<tmxImage>();
            // The loop stops at the first end tag it reads itself. Children handled below normally
            // consume their own end tags, so that tag is the map's.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if(name.equalsIgnoreCase("properties")) {
                    loadMapProperties(gw, parser);
                } else if(!quickLoad && name.equalsIgnoreCase("tileset")) {
                    loadTileset(gw, parser);
                } else if (name.equalsIgnoreCase("layer")) {
                    loadLayer(gw, parser);
                } else if (name.equalsIgnoreCase("objectgroup")) {
                    loadObjectGroup(gw, parser);
                } else {
                    skip(parser);
                    // After skip, getName gives the name from the skipped element's end tag.
                    Log.i("debug", "unknown tag " + parser.getName());
                }
            }
        }
    }

    /**
     * Consumes the current element and all its children, leaving the parser on the element's end
     * tag. It throws IllegalStateException unless the parser is on a start tag.
     */
    private static void skip(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    // Reads the text content of the current element.
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // Returns an empty string if the next event is not text. After text, nextTag moves to the
        // end tag and throws if anything other than whitespace comes first.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }
}
