/*
 * Loads a TMX-style tile map from XML into a GameWorld. parse hands a pull parser to readMap,
 * which checks the map header and then sends each top-level child to a handler: map properties,
 * tilesets (kept in the static tileset list), tile layers (placed as GameBlocks in gw.tilemap) and
 * object groups (players, actors, platforms and warp spawns). Each handler starts on its element's
 * start tag and counts nested tags until its own end tag, so readMap then sees the next sibling.
 * Tilesets must come before the layers and objects that use their gids, and a layer's properties
 * must come before its data, because placeTile reads per-layer settings from static fields. All of
 * this state is static, so two parses running at once would share it.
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
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class tmxOldParser
{
	/**
	 * A null namespace makes require() in readMap match the map tag in any namespace; namespace
	 * processing is switched off as well.
	 */
	private static final String ns = null;

	/**
	 * Parses one map from in into gw and closes the stream whether or not parsing succeeds; parser
	 * and I/O errors propagate to the caller.
	 */
	public static void parse(GameWorld gw, InputStream in) throws XmlPullParserException, IOException
	{
		try
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect the document's encoding itself.
			parser.setInput(in, null);
			// Moves to the root start tag, past the prolog and whitespace; readMap requires this
			// tag to be map.
			parser.nextTag();
			readMap(gw, parser);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Images of the current map's tilesets, filled by loadTileset and searched by placeTile,
	 * placeWarpSpawn and placePlatform to turn a gid into a bitmap region. readMap resets it only
	 * after the header passes.
	 */
	private static List<tmxImage> tileset = null;

	/**
	 * Reads the map element's attributes into gw and returns false for any version other than 1.0
	 * or any orientation other than orthogonal; the tile size attributes are ignored.
	 */
	private static boolean loadMapHeader(GameWorld gw, XmlPullParser parser)
	{
		// Defaults of 1 apply when width or height is absent; mapWidth is used later by the wrap
		// property.
		gw.mapWidth = 1;
		gw.mapHeight= 1;
		for(int i=0; i<parser.getAttributeCount(); i++)
		{
			if(parser.getAttributeName(i).equalsIgnoreCase("version"))
			{
				if(!parser.getAttributeValue(i).equalsIgnoreCase("1.0")) return false;
			}
			else if(parser.getAttributeName(i).equalsIgnoreCase("orientation"))
			{
				if(!parser.getAttributeValue(i).equalsIgnoreCase("orthogonal")) return false;
			}
			else if(parser.getAttributeName(i).equalsIgnoreCase("width")) gw.mapWidth = Integer.parseInt(parser.getAttributeValue(i));
			else if(parser.getAttributeName(i).equalsIgnoreCase("height")) gw.mapHeight= Integer.parseInt(parser.getAttributeValue(i));
			else if(parser.getAttributeName(i).equalsIgnoreCase("tilewidth")) {}
			else if(parser.getAttributeName(i).equalsIgnoreCase("tileheight")) {}
		}

		return true;
	}

	/**
	 * Builds a tmxImage for an image element. Only the last path segment of source is kept, so
	 * "tiles/ground.png" is loaded as "ground.png". The element itself is not consumed, and the
	 * caller's depth loop reads its end tag.
	 */
	private static tmxImage loadImage(GameWorld gw, XmlPullParser parser, int tilewidth, int tileheight)
	{
		String source="";
		// If the attributes are absent, width 1 divided by any tile width above one pixel gives 0
		// columns, so the image covers no gids.
		int width=1, height=1;
		for(int i=0; i<parser.getAttributeCount(); i++){
			if(parser.getAttributeName(i).equalsIgnoreCase("source")){
				String[] temp = parser.getAttributeValue(i).split("/");
				source = temp[temp.length-1];
			}
			else if(parser.getAttributeName(i).equalsIgnoreCase("width")) width=Integer.parseInt(parser.getAttributeValue(i));
			else if(parser.getAttributeName(i).equalsIgnoreCase("height")) height=Integer.parseInt(parser.getAttributeValue(i));
		}
		return new tmxImage(-1, gw.view.loadBitmap(source), width, height,tilewidth,tileheight);
	}

	/**
	 * Handles a tileset start tag: reads firstgid and the tile size, then walks the children until
	 * the tileset's end tag and adds one tmxImage per image child, each with this firstgid.
	 */
	private static void loadTileset(GameWorld gw, XmlPullParser parser) throws XmlPullParserException, IOException
	{
		int firstgid=-1;
		// Tile sizes default to the game's constants when the tileset leaves them out.
		int tilewidth=GameWorld.TILE_WIDTH, tileheight=GameWorld.TILE_HEIGHT;
		for(int i=0; i<parser.getAttributeCount(); i++)
		{
			if(parser.getAttributeName(i).equalsIgnoreCase("name")){}
			else if(parser.getAttributeName(i).equalsIgnoreCase("firstgid")) firstgid=Integer.parseInt(parser.getAttributeValue(i));
			else if(parser.getAttributeName(i).equalsIgnoreCase("tilewidth")) tilewidth=Integer.parseInt(parser.getAttributeValue(i));
			else if(parser.getAttributeName(i).equalsIgnoreCase("tileheight")) tileheight=Integer.parseInt(parser.getAttributeValue(i));
		}
		// A tileset with no firstgid returns here before any of its children are read.
		if(firstgid==-1) return;

		// depth starts at 1 for the tileset tag already read. Each start tag adds one and each end
		// tag removes one, so the loop stops just after the tileset's own end tag; text and other
		// events are ignored.
		int depth = 1;
		while(depth != 0)
		{
			switch(parser.next())
			{
			case XmlPullParser.START_TAG:
				depth++;
				if(parser.getName().equalsIgnoreCase("image")){
					tmxImage img = loadImage(gw, parser, tilewidth, tileheight);
					// The tileset's firstgid is set on the image after it is built.
					img.firstgid = firstgid;
					tileset.add(img);
				}
				break;
			case XmlPullParser.END_TAG:
				depth--;
				break;
			}
		}
	}

	/**
	 * Walks the map's properties element and acts only on a property named wrap. Attribute 0 is
	 * read as the name and attribute 1 as the value, so the name must be written first. It relies
	 * on loadMapHeader having set mapWidth: a value of true wraps at the map width, and anything
	 * else passes -1.
	 */
	private static void loadMapProperties(GameWorld gw, XmlPullParser parser) throws XmlPullParserException, IOException
	{
		int depth = 1;
		while(depth != 0)
		{
			switch(parser.next())
			{
			case XmlPullParser.START_TAG:
				depth++;
				if(parser.getName().equalsIgnoreCase("property"))
				{
					if(parser.getAttributeValue(0).equalsIgnoreCase("wrap"))
					{
						if(parser.getAttributeValue(1).equalsIgnoreCase("true"))gw.wrapAt(gw.mapWidth);
						else gw.wrapAt(-1);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				depth--;
				break;
			}
		}
	}
	
	/**
	 * Block settings for the layer being read. loadLayer resets them when each layer starts and
	 * updates them from property tags, and placeTile copies them into every block it builds, so a
	 * property affects only tiles placed after it in the same layer.
	 */
	static boolean Bumpable;
	static boolean topSolid;
	static boolean sideSolid;
	static boolean bottomSolid;
	static boolean forcesImmune;
	static boolean isGoal;
	static int breakStrength;
	static int breakRegen;
	static int glitter;
	static boolean isSloped;
	static int rFloor;
	static int lFloor;
	static int friction;
	static GameBlock.GameBlockSpecial gbs;

	/**
	 * Places one tile of gid at map cell (x, y). Both axes are shifted by MAP_ZERO before iCoord
	 * converts them to the tilemap key. The first tileset image whose gid range holds gid is used;
	 * if none does, nothing is placed and nothing is logged.
	 */
	private static void placeTile(GameWorld gw, int gid, int x, int y)
	{
		if(tileset != null && gid >= 0)
		{
			for(tmxImage img : tileset)
			{
				// An image covers (width/tilewidth)*(height/tileheight) gids, starting at
				// firstgid. For example, a 128x64 image of 32x32 tiles has 4 columns and 2 rows,
				// so firstgid 1 covers gids 1 to 8.
				if(gid >= img.firstgid && gid < img.firstgid+(img.width/img.tilewidth)*(img.height/img.tileheight))
				{
					// Offsets are counted in tiles, row-major. Gid 7 with firstgid 1 gives index
					// 6, so xoff is 6%4=2 and yoff is 6/4=1, and the source rect is
					// (64,32)-(96,64).
					int xoff = (gid-img.firstgid)%(img.width/img.tilewidth);
					int yoff = (gid-img.firstgid)/(img.width/img.tilewidth);
					Sprite s;
					
					// A glitter of zero builds a plain sprite of one region. Otherwise the sprite
					// gets a frame array holding glitter+1, and the block is marked as glittering
					// below.
					if(glitter==0)
						s = new Sprite(img.bmp, new Rect(xoff*img.tilewidth, yoff*img.tileheight, (xoff+1)*img.tilewidth, (yoff+1)*img.tileheight));
					else
					{
						int[] nf = {glitter+1};
						s = new Sprite(img.bmp, new Rect(xoff*img.tilewidth, yoff*img.tileheight, (xoff+1)*img.tilewidth, (yoff+1)*img.tileheight),
								nf,10,false);
					}
					GameBlock block = new GameBlock(gw, s,0,0,friction,forcesImmune,topSolid,sideSolid,bottomSolid,Bumpable,breakStrength,gbs);
					block.isGoal=isGoal;
					// A nonzero breakRegen makes the block revive, with both its change time and
					// its running timer starting at that value.
					if(breakRegen!=0)
					{
						block.revives=true;
						block.changeTime = breakRegen;
						block.changeTimer = breakRegen;
					}
					if(glitter!=0)block.glitter=true;
					gw.tilemap.put(gw.iCoord(new Coordinate(x+GameWorld.MAP_ZERO, y+GameWorld.MAP_ZERO)), block);
					return;
				}
			}
		}
		else
		{
			// Reached only when no tileset list exists yet or gid is negative; a gid with its top
			// bit set arrives here as a negative int.
			Log.i("debug","failed");
		}
	}

	/**
	 * Reads one layer element: resets the per-layer block settings, reads the layer size, then
	 * handles its properties and tiles until its end tag. Tiles come either as one base64 data
	 * element, which may be gzip-compressed, or as a run of tile elements; gid 0 marks an empty
	 * cell and is skipped.
	 */
	private static void loadLayer(GameWorld gw, XmlPullParser parser) throws XmlPullParserException, IOException
	{
		// The defaults are solid on every side, immune to forces, normal friction and no special
		// behaviour. Each layer starts from these defaults, not from the previous layer's values.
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
		
		// The layer size defaults to 1x1. It sizes the decoded gid array and sets where a run of
		// tile elements moves on to the next row.
		int width = 1, height = 1;
		
		for(int i=0; i<parser.getAttributeCount(); i++)
		{
			if(parser.getAttributeName(i).equalsIgnoreCase("width")) width = Integer.parseInt(parser.getAttributeValue(i));
			else if(parser.getAttributeName(i).equalsIgnoreCase("height")) height = Integer.parseInt(parser.getAttributeValue(i));
		}

		// Cursor for tile elements: cx is the column and cy the row.
		int cx = 0, cy = 0;

		int depth = 1;

		while(depth != 0)
		{
			switch(parser.next())	
			{
			case XmlPullParser.START_TAG:
				depth++;
				if(parser.getName().equalsIgnoreCase("property"))
				{
					// Attribute 0 is the property name and attribute 1 its value, and names are
					// compared without regard to case. Boolean.parseBoolean treats anything but
					// "true" (in any case) as false, while the integer properties throw on text
					// that is not a number.
					if(parser.getAttributeValue(0).equalsIgnoreCase("topsolid"))
						topSolid = Boolean.parseBoolean(parser.getAttributeValue(1));
					else if(parser.getAttributeValue(0).equalsIgnoreCase("sidesolid"))
						sideSolid = Boolean.parseBoolean(parser.getAttributeValue(1));
					else if(parser.getAttributeValue(0).equalsIgnoreCase("bottomsolid"))
						bottomSolid = Boolean.parseBoolean(parser.getAttributeValue(1));
					else if(parser.getAttributeValue(0).equalsIgnoreCase("forcesimmune"))
						forcesImmune = Boolean.parseBoolean(parser.getAttributeValue(1));
					else if(parser.getAttributeValue(0).equalsIgnoreCase("bumpable"))
						Bumpable = Boolean.parseBoolean(parser.getAttributeValue(1));
					else if(parser.getAttributeValue(0).equalsIgnoreCase("goal"))
						isGoal = Boolean.parseBoolean(parser.getAttributeValue(1));
					else if(parser.getAttributeValue(0).equalsIgnoreCase("breakstrength"))
						breakStrength = Integer.parseInt(parser.getAttributeValue(1));
					else if(parser.getAttributeValue(0).equalsIgnoreCase("breakregen"))
						breakRegen = Integer.parseInt(parser.getAttributeValue(1));
					else if(parser.getAttributeValue(0).equalsIgnoreCase("issloped"))
						isSloped = Boolean.parseBoolean(parser.getAttributeValue(1));
					else if(parser.getAttributeValue(0).equalsIgnoreCase("glitter"))
						glitter = Integer.parseInt(parser.getAttributeValue(1));
					else if(parser.getAttributeValue(0).equalsIgnoreCase("rfloor"))
						rFloor = Integer.parseInt(parser.getAttributeValue(1));
					else if(parser.getAttributeValue(0).equalsIgnoreCase("lfloor"))
						lFloor = Integer.parseInt(parser.getAttributeValue(1));
					else if(parser.getAttributeValue(0).equalsIgnoreCase("friction"))
					{
						// friction accepts the words normal or ice; any other value is parsed as
						// an integer.
						if(parser.getAttributeValue(1).equalsIgnoreCase("normal"))friction = GameWorld.FRICTION_NORMAL;
						else if(parser.getAttributeValue(1).equalsIgnoreCase("ice"))friction = GameWorld.FRICTION_ICE;
						else friction = Integer.parseInt(parser.getAttributeValue(1));
					}
					else if(parser.getAttributeValue(0).equalsIgnoreCase("special"))
					{
						// Only tophurtplay changes gbs; any other special value keeps the current
						// setting.
						if(parser.getAttributeValue(1).equalsIgnoreCase("tophurtplay"))
							gbs = GameBlock.GameBlockSpecial.TOPHURTPLAY;
					}
				}
				else if(parser.getName().equalsIgnoreCase("data"))
				{
					// Data is decoded only when encoding is its first attribute and is set to
					// base64; compression is taken from the second attribute if there is one.
					// Other encodings leave the layer empty.
					if(parser.getAttributeCount() > 0 && parser.getAttributeName(0).equalsIgnoreCase("encoding") && parser.getAttributeValue(0).equalsIgnoreCase("base64"))
					{
						String comp = parser.getAttributeCount() > 1 ? parser.getAttributeValue(1) : null;
						while(parser.getEventType() != XmlPullParser.TEXT)parser.next();
						// The loop above moves from the data start tag to its text event, so
						// getText returns the encoded gids.
						byte[] b64bytes = Base64.decode(parser.getText(), Base64.DEFAULT);
						if(comp != null && comp.equalsIgnoreCase("gzip"))
						{
							// Bad gzip data yields an empty array, which leaves every cell at 0 so
							// nothing is placed.
							b64bytes = uncompressGZip(b64bytes);
						}
						// One int per cell in row-major order; cells beyond the decoded data stay
						// 0 and are skipped.
						int[] tilemap = new int[width*height];
						int ctr=0;
						// Reads 4 bytes per gid and ignores up to 3 leftover bytes at the end.
						for(int pos=0; pos<=b64bytes.length-4; pos+=4)
						{
							// Builds a little-endian int. Java sign-extends each byte, and the
							// masks clear those extra bits. Bytes 0x05, 0x81, 0x00, 0x00 give 5 +
							// 0x8100 = 33029; without the mask, 0x81<<8 would be negative. Byte 3
							// needs no mask because the shift by 24 pushes its sign bits out.
							tilemap[ctr] = (b64bytes[pos+3]<<24) + ((b64bytes[pos+2]<<16) & 0x00FFFFFF) + ((b64bytes[pos+1]<<8) & 0x0000FFFF) + ((b64bytes[pos+0]) & 0x000000FF);
							ctr++;
						}
						// Walks columns, then rows; cj*width+ci finds column ci of row cj in the
						// row-major array, so with width 10 cell (3,2) is index 23.
						for(int ci=0; ci<width; ci++)
						{
							for(int cj=0; cj<height; cj++)
							{
								if(tilemap[cj*width+ci] != 0)
								{
									if(gw.wrapOn)
									{
										// With wrapping on, column 0 is also copied to column
										// wrapAt and the last column to column -1, so the seam has a
										// neighbour on both sides. The normal placement below
										// still happens as well.
										if(ci==0)placeTile(gw,tilemap[cj*width+ci], gw.wrapAt, cj);
										else if(ci==gw.wrapAt-1)placeTile(gw,tilemap[cj*width+ci], -1, cj);
									}
									placeTile(gw,tilemap[cj*width+ci], ci, cj);
								}
							}
						}
					}
				}
				else if(parser.getName().equalsIgnoreCase("tile"))
				{
					// Only the first attribute is checked, so gid must be the tile element's first
					// attribute. A tile with gid 0 places nothing but still moves the cursor on.
					// The wrap copies follow the same rule as for base64 data.
					if(parser.getAttributeName(0).equalsIgnoreCase("gid") && !parser.getAttributeValue(0).equalsIgnoreCase("0"))
					{
						if(gw.wrapOn)
						{
							if(cx==0)placeTile(gw,Integer.parseInt(parser.getAttributeValue(0)), gw.wrapAt, cy);
							else if(cx==gw.wrapAt-1)placeTile(gw,Integer.parseInt(parser.getAttributeValue(0)), -1, cy);
						}
						placeTile(gw,Integer.parseInt(parser.getAttributeValue(0)), cx, cy);
					}
					// Moves the cursor row-major: with width 3, the fourth tile element lands at
					// column 0 of row 1.
					cx++;
					if(cx >= width)
					{
						cx=0;
						cy++;
					}
				}
				break;
			case XmlPullParser.END_TAG:
				depth--;
				break;
			}
		}
	}
	
	/**
	 * Inflates the whole gzip payload into memory, reading 1 KB at a time until the stream reports
	 * no more data.
	 */
	private static byte[] uncompressGZip(byte[] data)
	{
		// Returns no bytes on any failure, after logging it.
		byte[] decompressed = null;
		try
		{
			GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(data));

			OutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = gzipInputStream.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
			gzipInputStream.close();
			out.close();
			decompressed = ((ByteArrayOutputStream)out).toByteArray();
			
		}catch(Exception e)
		{
			Log.i("tmxParser error", e.toString());
			return new byte[0];
		}
		
		return decompressed;
	}
	
	/**
	 * Reads a warpspawn object's properties until its end tag, then builds a WARPSPAWN object from
	 * the tileset image holding gid. When a warp property names a queue, the object is linked to
	 * the WarpQueue with that label, and the queue is created if gw.warps has none.
	 */
	private static void placeWarpSpawn(GameWorld gw, XmlPullParser parser, int gid, float x, float y) throws XmlPullParserException, IOException
	{
		boolean wtopSolid=true, wsideSolid=true, wbottomSolid=true, wforcesImmune=true, wyBumpable=false;
		int wbreakStrength=0, wbreakRegen=0;
		boolean isExit = false;
		boolean isEntrance = false;
		boolean warpsActors = false;
		boolean warpsPlayers = false;
		// The direction stays NONE unless dir is top, bottom, left or right.
		PropsWarpSpawn.PortalDir dir = PropsWarpSpawn.PortalDir.NONE;
		String warpname = "";

		int depth = 1;
		while(depth != 0)
		{
			switch(parser.next())	
			{
			case XmlPullParser.START_TAG:
				depth++;
				if(parser.getName().equalsIgnoreCase("property"))
				{
					if(parser.getAttributeValue(0).equalsIgnoreCase("topsolid"))
						wtopSolid = Boolean.parseBoolean(parser.getAttributeValue(1));
					else if(parser.getAttributeValue(0).equalsIgnoreCase("sidesolid"))
						wsideSolid = Boolean.parseBoolean(parser.getAttributeValue(1));
					else if(parser.getAttributeValue(0).equalsIgnoreCase("bottomsolid"))
						wbottomSolid = Boolean.parseBoolean(parser.getAttributeValue(1));
					else if(parser.getAttributeValue(0).equalsIgnoreCase("forcesimmune"))
						wforcesImmune = Boolean.parseBoolean(parser.getAttributeValue(1));
					else if(parser.getAttributeValue(0).equalsIgnoreCase("dir"))
					{
						if(parser.getAttributeValue(1).equalsIgnoreCase("top"))dir = PropsWarpSpawn.PortalDir.TOP;
						else if(parser.getAttributeValue(1).equalsIgnoreCase("bottom"))dir = PropsWarpSpawn.PortalDir.BOTTOM;
						else if(parser.getAttributeValue(1).equalsIgnoreCase("left"))dir = PropsWarpSpawn.PortalDir.LEFT;
						else if(parser.getAttributeValue(1).equalsIgnoreCase("right"))dir = PropsWarpSpawn.PortalDir.RIGHT;
					}
					else if(parser.getAttributeValue(0).equalsIgnoreCase("exit"))isExit = Boolean.parseBoolean(parser.getAttributeValue(1));
					else if(parser.getAttributeValue(0).equalsIgnoreCase("entrance"))isEntrance = Boolean.parseBoolean(parser.getAttributeValue(1));
					else if(parser.getAttributeValue(0).equalsIgnoreCase("warp"))warpname = parser.getAttributeValue(1);
					else if(parser.getAttributeValue(0).equalsIgnoreCase("warps_actors"))warpsActors = Boolean.parseBoolean(parser.getAttributeValue(1));
					else if(parser.getAttributeValue(0).equalsIgnoreCase("warps_players"))warpsPlayers = Boolean.parseBoolean(parser.getAttributeValue(1));
				}
				break;
			case XmlPullParser.END_TAG:
				depth--;
				break;
			}
		}
		
		
		// If no image covers gid, o stays null and no warp link is made, although the properties
		// have already been read.
		if(tileset != null && gid >= 0)
		{
			GameObject o = null;

			for(tmxImage img : tileset)
			{
				if(gid >= img.firstgid && gid < img.firstgid+(img.width/img.tilewidth)*(img.height/img.tileheight))
				{
					int xoff = (gid-img.firstgid)%(img.width/img.tilewidth);
					int yoff = (gid-img.firstgid)/(img.width/img.tilewidth);
					Sprite s = new Sprite(img.bmp, new Rect(img.tilewidth*xoff, img.tileheight*yoff, (xoff+1)*img.tilewidth, (yoff+1)*img.tileheight));
					// x and y are shifted by MAP_ZERO tiles to match the map's shifted origin, and
					// y is raised by one tile height because TMX positions tile objects by their
					// bottom-left corner.
					o = new GameObject(gw, "warpspawn", GameObject.GameObjType.WARPSPAWN, null, null,
							new fPoint(GameWorld.MAP_ZERO*GameWorld.TILE_WIDTH + x, GameWorld.MAP_ZERO*GameWorld.TILE_HEIGHT + y - img.tileheight), 0, 0, s, 0, 0,img.tilewidth,img.tileheight);

					o.block = new GameBlock(gw, null,0,0,600,wforcesImmune,wtopSolid,wsideSolid,wbottomSolid,wyBumpable,wbreakStrength,GameBlock.GameBlockSpecial.NONE);
					if(wbreakRegen!=0){o.block.revives=true;o.block.changeTime = wbreakRegen;o.block.changeTimer = wbreakRegen;}
					
					o.props = new PropsWarpSpawn(dir, true, false, null, 0);
					
					gw.lockThingtoMap(o);
					// Only the first matching image is used.
					break;
				}
			}

			// The actor and player warp flags are copied only for named warps. Labels match
			// without regard to case, so "Pipe" and "pipe" share one queue. exit adds this object
			// to the queue's destinations and entrance makes it use the queue; an object may be
			// both.
			if(o!=null && !warpname.equalsIgnoreCase(""))
			{
				((PropsWarpSpawn)o.props).warpsActors = warpsActors;
				((PropsWarpSpawn)o.props).warpsPlayers = warpsPlayers;
				for(WarpQueue wq: gw.warps)
				{
					if(wq.label.equalsIgnoreCase(warpname))
					{
						if(isExit)wq.dests.add(o);
						if(isEntrance) ((PropsWarpSpawn)o.props).warpQueue = wq;
						return;
					}
				}

				// First use of this label: the queue is created and registered in gw.warps so that
				// later warpspawns with the same name find it.
				WarpQueue wq = new WarpQueue(warpname);
				gw.warps.add(wq);
				if(isExit)wq.dests.add(o);
				if(isEntrance) ((PropsWarpSpawn)o.props).warpQueue = wq;
			}
		}
	}

	/**
	 * Reads a platform object's properties until its end tag and spawns each actor listed by a
	 * spawnN property into a queue for this platform. It then builds a PLATFORM object with its
	 * own GameBlock from the tileset image holding gid. The queue is attached to the block only if
	 * at least one actor was spawned.
	 */
	private static void placePlatform(GameWorld gw, XmlPullParser parser, int gid, float x, float y) throws XmlPullParserException, IOException
	{
		boolean wtopSolid=true, wsideSolid=true, wbottomSolid=true, wforcesImmune=true, wyBumpable=false;
		int wglitter=0,wbreakStrength=0, wbreakRegen=0;
		int wfriction = GameWorld.FRICTION_NORMAL;
		// special and onbump both write gbs, so the later property wins; onbump with any value
		// other than bam resets it to NONE.
		GameBlock.GameBlockSpecial gbs = GameBlock.GameBlockSpecial.NONE;
		
		// A new queue for each platform. It is not registered in gw.warps here, so lookups by
		// label in placeWarpSpawn never reach it.
		WarpQueue wq = new WarpQueue("__platwarp");
		// Spawn numbers kept in step with wq.objects, index for index, so each new entry can be
		// inserted in ascending order.
		List<Integer> spawnNums = new ArrayList<Integer>();
		
		int depth = 1;

		while(depth != 0)
		{
			switch(parser.next())	
			{
			case XmlPullParser.START_TAG:
				depth++;
				if(parser.getName().equalsIgnoreCase("property"))
				{
					if(parser.getAttributeValue(0).equalsIgnoreCase("topsolid"))
						wtopSolid = Boolean.parseBoolean(parser.getAttributeValue(1));
					else if(parser.getAttributeValue(0).equalsIgnoreCase("sidesolid"))
						wsideSolid = Boolean.parseBoolean(parser.getAttributeValue(1));
					else if(parser.getAttributeValue(0).equalsIgnoreCase("bottomsolid"))
						wbottomSolid = Boolean.parseBoolean(parser.getAttributeValue(1));
					else if(parser.getAttributeValue(0).equalsIgnoreCase("forcesimmune"))
						wforcesImmune = Boolean.parseBoolean(parser.getAttributeValue(1));
					else if(parser.getAttributeValue(0).equalsIgnoreCase("bumpable"))
						wyBumpable = Boolean.parseBoolean(parser.getAttributeValue(1));
					else if(parser.getAttributeValue(0).equalsIgnoreCase("breakstrength"))
						wbreakStrength = Integer.parseInt(parser.getAttributeValue(1));
					else if(parser.getAttributeValue(0).equalsIgnoreCase("breakregen"))
						wbreakRegen = Integer.parseInt(parser.getAttributeValue(1));
					else if(parser.getAttributeValue(0).equalsIgnoreCase("friction"))
					{

						if(parser.getAttributeValue(1).equalsIgnoreCase("normal"))wfriction = GameWorld.FRICTION_NORMAL;
						else if(parser.getAttributeValue(1).equalsIgnoreCase("ice"))wfriction = GameWorld.FRICTION_ICE;
						else wfriction = Integer.parseInt(parser.getAttributeValue(1));
					}
					else if(parser.getAttributeValue(0).equalsIgnoreCase("special"))
					{
						if(parser.getAttributeValue(1).equalsIgnoreCase("tophurtplay"))
							gbs = GameBlock.GameBlockSpecial.TOPHURTPLAY;
					}
					else if(parser.getAttributeValue(0).equalsIgnoreCase("glitter"))
						wglitter = Integer.parseInt(parser.getAttributeValue(1));
					else if(parser.getAttributeValue(0).equalsIgnoreCase("onbump"))
					{
						if(parser.getAttributeValue(1).equalsIgnoreCase("bam"))
							gbs = GameBlock.GameBlockSpecial.BAM;
						else gbs = GameBlock.GameBlockSpecial.NONE;
					}
					else if(parser.getAttributeValue(0).startsWith("spawn"))
					{
						// property name is "spawn" followed by the queue index
						for(ClassActor ac: gw.actorclass)
						{
							if(ac.name.equalsIgnoreCase(parser.getAttributeValue(1)))
							{
								// The actor is created without a position and is only held in the
								// queue here.
								GameObject o = ac.spawn(gw,gw.view,null);
								if(o != null)
								{
									WarpQueueObj wqo = new WarpQueueObj(o,0,false);
									// substring(5) drops the "spawn" prefix; the queue keeps the
									// spawn numbers' order, so "spawn2" comes before "spawn10".
									// Only the first actor class whose name matches is spawned.
									int num = Integer.parseInt(parser.getAttributeValue(0).substring(5)), at = 0;
									while(at < spawnNums.size() && spawnNums.get(at) < num) at++;
									// A number equal to an existing one is inserted ahead of it,
									// because the search stops at the first entry not less than
									// num. The suffix must parse as an int, so a bare spawn
									// property throws.
									spawnNums.add(at, num);
									wq.objects.add(at, wqo);
								}
								break;
							}
						}
					}
				}
				break;
			case XmlPullParser.END_TAG:
				depth--;
				break;
			}
		}
		
		
		if(tileset != null && gid >= 0)
		{
			for(tmxImage img : tileset)
			{
				if(gid >= img.firstgid && gid < img.firstgid+(img.width/img.tilewidth)*(img.height/img.tileheight))
				{
					int xoff = (gid-img.firstgid)%(img.width/img.tilewidth);
					int yoff = (gid-img.firstgid)/(img.width/img.tilewidth);

					Sprite s;
					int[] nf = {1,1};
					// With no glitter the sprite gets frames {1,1} and a count of 1. Glitter sets
					// the first entry to glitter+1 and passes 10, as placeTile does.
					if(wglitter==0)s = new Sprite(img.bmp, new Rect(img.tilewidth*xoff,img.tileheight*yoff, (xoff+1)*img.tilewidth,(yoff+1)*img.tileheight),nf,1, false);
					else { nf[0] = wglitter + 1; s = new Sprite(img.bmp, new Rect(img.tilewidth*xoff,img.tileheight*yoff, (xoff+1)*img.tilewidth,(yoff+1)*img.tileheight), nf, 10, false); }
					// Positioned like a warpspawn: shifted by MAP_ZERO tiles and raised by one
					// tile height.
					GameObject o = new GameObject(gw, "platform", GameObject.GameObjType.PLATFORM, null, null,
							new fPoint(GameWorld.MAP_ZERO*GameWorld.TILE_WIDTH + x, GameWorld.MAP_ZERO*GameWorld.TILE_HEIGHT + y - img.tileheight), 0,0,s, 0, 0,img.tilewidth,img.tileheight);


					o.block = new GameBlock(gw, null,0,0,wfriction,wforcesImmune,wtopSolid,wsideSolid,wbottomSolid,wyBumpable,wbreakStrength,gbs);
					if(wbreakRegen!=0){o.block.revives=true;o.block.changeTime = wbreakRegen;o.block.changeTimer = wbreakRegen;}
					o.block.special = gbs;
					if(wglitter!=0)o.block.glitter=true;
					if(wq.objects.size()>0)o.block.wq = wq;
					gw.lockThingtoMap(o);
					return;
				}
			}
		}
	}

	/**
	 * Reads the class and dir properties of an enemy, powerup or thing object. It then spawns the
	 * first actor class whose name matches at the MAP_ZERO-shifted position, registers the actor
	 * with the map and sets its facing. An unknown or missing class spawns nothing, and y is not
	 * raised by a tile height here.
	 */
	private static void placeEnemy(GameWorld gw, XmlPullParser parser, float x, float y) throws XmlPullParserException, IOException
	{
		String enclass="";
		// Facing defaults to -1, the value for left; right gives 1, and other values keep the
		// default.
		int dir=-1;

		int depth = 1;

		while(depth != 0)
		{
			switch(parser.next())	
			{
			case XmlPullParser.START_TAG:
				depth++;
				if(parser.getName().equalsIgnoreCase("property"))
				{
					if(parser.getAttributeValue(0).equalsIgnoreCase("class"))
						enclass = parser.getAttributeValue(1);
					else if(parser.getAttributeValue(0).equalsIgnoreCase("dir"))
					{
						if(parser.getAttributeValue(1).equalsIgnoreCase("left")) dir = -1;
						else if(parser.getAttributeValue(1).equalsIgnoreCase("right")) dir = 1;
					}
				}
				break;
			case XmlPullParser.END_TAG:
				depth--;
				break;
			}
		}
		
		for(ClassActor ac: gw.actorclass)
		{
			if(ac.name.equalsIgnoreCase(enclass))
			{
				GameObject o = ac.spawn(gw, gw.view, new fPoint(GameWorld.MAP_ZERO*GameWorld.TILE_WIDTH + x, GameWorld.MAP_ZERO*GameWorld.TILE_HEIGHT + y));
				gw.lockThingtoMap(o);
				o.setFacing(dir);
				return;
			}
		}
	}

	/**
	 * Reads a player object's player and dir properties and moves that player to (x, y) with the
	 * given facing. The player property counts from 1 and is stored counting from 0, so player 1
	 * is index 0; without the property the index stays -1. Unlike other objects, x and y are
	 * passed without the MAP_ZERO offset.
	 */
	private static void placePlayer(GameWorld gw, XmlPullParser parser, float x, float y) throws XmlPullParserException, IOException
	{
		int nplay=-1;
		int dir=-1;

		int depth = 1;

		while(depth != 0)
		{
			switch(parser.next())	
			{
			case XmlPullParser.START_TAG:
				depth++;
				if(parser.getName().equalsIgnoreCase("property"))
				{
					if(parser.getAttributeValue(0).equalsIgnoreCase("player"))
						nplay = Integer.parseInt(parser.getAttributeValue(1))-1;
					else if(parser.getAttributeValue(0).equalsIgnoreCase("dir"))
					{
						if(parser.getAttributeValue(1).equalsIgnoreCase("left")) dir = -1;
						else if(parser.getAttributeValue(1).equalsIgnoreCase("right")) dir = 1;
					}
				}
				break;
			case XmlPullParser.END_TAG:
				depth--;
				break;
			}
		}
		gw.movePlayer(nplay, x,y,dir);
		return;
	}

	/**
	 * Reads an object's position, gid and type and hands it to the matching place method,
	 * returning true only when one ran. Each place method reads the object's children through its
	 * end tag, which loadObjectGroup must take into account.
	 */
	private static boolean loadObject(GameWorld gw, XmlPullParser parser) throws XmlPullParserException, IOException
	{
		boolean handled=true;

		float x=0; float y=0;
		int gid=-1;
		String type="";

		// width and height are parsed and the results discarded, so a value that is not an integer
		// still throws NumberFormatException.
		for(int i=0; i<parser.getAttributeCount(); i++)
		{
			if(parser.getAttributeName(i).equalsIgnoreCase("gid")) gid=Integer.parseInt(parser.getAttributeValue(i));
			else if(parser.getAttributeName(i).equalsIgnoreCase("x")) x=Float.parseFloat(parser.getAttributeValue(i));
			else if(parser.getAttributeName(i).equalsIgnoreCase("y")) y=Float.parseFloat(parser.getAttributeValue(i));
			else if(parser.getAttributeName(i).equalsIgnoreCase("width")) Integer.parseInt(parser.getAttributeValue(i));
			else if(parser.getAttributeName(i).equalsIgnoreCase("height")) Integer.parseInt(parser.getAttributeValue(i));
			else if(parser.getAttributeName(i).equalsIgnoreCase("type")) type = parser.getAttributeValue(i);
		}

		// powerup and thing objects take the same path as enemy.
		if(type.equalsIgnoreCase("player")){placePlayer(gw, parser, x,y);}
		else if(type.equalsIgnoreCase("enemy")){placeEnemy(gw, parser, x,y);}
		else if(type.equalsIgnoreCase("powerup")){placeEnemy(gw, parser, x,y);}
		else if(type.equalsIgnoreCase("thing")){placeEnemy(gw, parser, x,y);}
		else if(type.equalsIgnoreCase("platform")){placePlatform(gw, parser, gid, x,y);}
		else if(type.equalsIgnoreCase("warpspawn")){placeWarpSpawn(gw, parser, gid, x,y);}
		else handled=false;

		return handled;
	}

	/**
	 * Walks an objectgroup until its end tag. When loadObject handles an object, that object's end
	 * tag has already been read inside it, so depth is lowered here to cancel the increment for
	 * its start tag. For an unhandled object, this loop counts its children and end tag instead.
	 */
	private static void loadObjectGroup(GameWorld gw, XmlPullParser parser) throws XmlPullParserException, IOException
	{
		int depth = 1;
		while(depth != 0)
		{
			switch(parser.next())
			{
			case XmlPullParser.START_TAG:
				depth++;
				if(parser.getName().equalsIgnoreCase("object"))
				{
					if(loadObject(gw, parser)) depth--;
				}
				break;
			case XmlPullParser.END_TAG:
				depth--;
				break;
			}
		}
	}

	/**
	 * Requires the root to be a map start tag. An invalid header shows an error and returns
	 * without resetting tileset or reading further.
	 */
	private static void readMap(GameWorld gw, XmlPullParser parser) throws XmlPullParserException, IOException
	{
		parser.require(XmlPullParser.START_TAG, ns, "map" );
		if(!loadMapHeader(gw, parser))
		{
			gw.view.showMessage("error", "invalid map version or format");
			return;
		}
		// A new list for each map, so gids never resolve against a previous map's tilesets.
		tileset = new ArrayList<tmxImage>();

		// Each handler returns with the parser on its element's end tag, so the first END_TAG
		// reached here belongs to the map and ends the loop.
		while(parser.next() != XmlPullParser.END_TAG)
		{
			// Skips text and whitespace between children.
			if(parser.getEventType()!=XmlPullParser.START_TAG)continue;

			String name = parser.getName();
			if(name.equalsIgnoreCase("properties"))
			{
				loadMapProperties(gw, parser);
			}
			else if(name.equalsIgnoreCase("tileset"))
			{
				loadTileset(gw, parser);
			}
			else if(name.equalsIgnoreCase("layer"))
			{
				loadLayer(gw, parser);
			}
			else if(name.equalsIgnoreCase("objectgroup"))
			{
				loadObjectGroup(gw, parser);
			}
			else
			{
				// After skip the parser sits on the unknown element's end tag, so the name logged
				// is that element's name.
				skip(parser);
				Log.i("debug","unknown tag "+parser.getName());
			}
		}
	}


	/**
	 * Reads past the current element and everything inside it, ending on its end tag. It must be
	 * called on a start tag, or it throws IllegalStateException.
	 */
	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		if(parser.getEventType() != XmlPullParser.START_TAG){throw new IllegalStateException();}
		int depth = 1;
		while(depth != 0)
		{
			switch(parser.next())
			{
			case XmlPullParser.START_TAG:
				depth++;
				break;

			case XmlPullParser.END_TAG:
				depth--;
				break;
			}
		}
	}


	/**
	 * Returns the text directly inside the current element and moves on to the following tag. If
	 * the next event is not text, it returns an empty string and leaves the parser on that event.
	 */
	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		String result = "";
		if(parser.next() == XmlPullParser.TEXT)
		{
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}
}
