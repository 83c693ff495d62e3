/*
 * Keeps a level's sprites in a fixed array whose index is the draw order, and answers touch hit
 * tests against it. The constructor stores the level's Properties. load() turns "sp:" keys into
 * named sprites and "sc:" keys into composites of those, all in mSpriteMap, and save() writes size
 * and position back. step() sets doDraw when any cached sprite changes, and draw() clears it and
 * paints slots from low to high. Touches go to the sprite picked on ACTION_DOWN until ACTION_UP.
 */
package com.obnevo.worldpuzzlefull.levels;

import android.content.Context;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.angle.AngleSurfaceView;
import com.angle.AngleTexture;
import com.angle.AngleVector;
import com.obnevo.worldpuzzlefull.DBUtil;
import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.Game;
import com.obnevo.worldpuzzlefull.IPressButton;
import com.obnevo.worldpuzzlefull.R;
import com.obnevo.worldpuzzlefull.SButton;
import com.obnevo.worldpuzzlefull.ToolWait;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeMap;

import javax.microedition.khronos.opengles.GL10;

public abstract class BaseLevel {

	/**
	 * Holds the result of the last event forwarded to the captured sprite.
	 */
	private boolean processEvent;

	public void reset() {

	}

	public abstract void reloadTextures();

	public float x;
	public float y;
	public int mSeed;
	public int ID;
	public int mBaseType;
	Context mContext;
	public AngleTexture mBackgroundTexture;
	public FieldLayout mParent;
	public boolean doDraw;
	protected Properties p;
	String mDescription;
	InputMethodManager mKeyMngr;
	public float viewLeft = 0, viewRight = 0, viewTop = 0, viewBottom = 0, viewPreferLeft = 0,
			viewPreferRight = 0, viewPreferTop = 0, viewPreferBottom = 0;
	AngleSurfaceView mGLSurfaceView;

	public boolean shouldDraw() {
		return doDraw;
	};

	/**
	 * Clears the flag before drawing so the next frame is skipped unless step() reports a change.
	 * Ascending order puts higher slots on top, which is why the hit tests scan downward.
	 */
	public void draw(GL10 gl) {
		doDraw = false;
		for (int i = 0; i <= mSpriteMaxIndex; i++)
			if (mSpriteCache[i] != null)
				mSpriteCache[i].draw(gl);
	};

	public void step(float fixedStep) {
		for (int i = 0; i <= mSpriteMaxIndex; ++i)
			if (mSpriteCache[i] != null) {
				if (mSpriteCache[i].step(fixedStep))
					doDraw = true;
			}
	};

	public boolean keyPress(KeyEvent key, ArrayList<String> history) {
		return keyPress(key, history, -1);
	};

	public int w = 20, h = 20;
	public boolean load;

	protected AngleVector mClickPosition = new AngleVector();

	/**
	 * ACTION_DOWN only breaks out of the switch, so the down event is also forwarded to the sprite
	 * it captured. Moves reach the same sprite, and ACTION_UP forwards and then releases it. With
	 * nothing captured this returns false.
	 */
	public boolean onTouchEvent(int action, float x, float y, float x2, float y2,
			int pointerCount) {
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mClickSprite = getSpriteByPos(x, y);
			break;
		case MotionEvent.ACTION_UP:
			processEvent = mClickSprite != null &&
					mClickSprite.onTouchEvent(action, x, y, x2, y2, pointerCount);
			mClickSprite = null;
			return processEvent;

		}
		
		processEvent = mClickSprite != null &&
				mClickSprite.onTouchEvent(action, x, y, x2, y2, pointerCount);
		
		return processEvent;
	};

	public Sprite getSpriteByPos(float x1, float y1) {
		return getSpriteByPos(x1, y1, null);
	}

	/**
	 * Scans from the top slot down, so the first clickable hit is the topmost sprite. Overlay
	 * sprites are tested in screen space against a box scaled about their centre, and others
	 * against a box grown from their corner plus contact(). For example, x=10, w=20, scale=0.5
	 * gives an overlay span of 15 to 25.
	 */
	public Sprite getSpriteByPos(float x1, float y1, Sprite exclude) {
		Sprite s;
		float mX;
		float mY;
		for (int i = mSpriteMaxIndex; i >= 0; i--) {
			s = mSpriteCache[i];
			if (s == null || (exclude != null && s == exclude))
				continue;
			if (s.isOverlay) {
				mX = (x1 + mParent.x / PixelsPerRow()) * mParent.scale;
				mY = (y1 + mParent.y / PixelsPerRow()) * mParent.scale;

				float mSX = s.x + s.w / 2 - s.scale * s.w / 2;
				float mSY = s.y + s.h / 2 - s.scale * s.h / 2;
				if(s.isClickable() && mX >= mSX && mX <= mSX + s.w * s.scale && mY >= mSY
						&& mY <= mSY + s.h * s.scale)
					return s;
			} else {
				float mSX = s.x;
				float mSY = s.y;
				if (s.isClickable() && x1 >= mSX && x1 <= mSX + s.w * s.scale && y1 >= mSY
						&& y1 <= mSY + s.h * s.scale && s.contact(x1, y1))
					return s;
			}
		}
		return null;
	};

	/**
	 * Gathers every clickable sprite, wherever it is. A single one is returned whatever its
	 * distance. Otherwise the sprite whose scaled centre is closest and no farther than Distance
	 * wins, and the 1000 start excludes anything 1000 or more away.
	 */
	public Sprite getNearestSprite(float x1, float y1, float Distance) {
		Sprite s, spr;
		spr = null;
		ArrayList<Sprite> mFound = new ArrayList<Sprite>();
		for (int i = mSpriteMaxIndex; i >= 0; i--) {
			s = mSpriteCache[i];
			if (s == null || !s.isClickable())
				continue;
			mFound.add(s);
		}
		if (mFound.size() == 1)
			return mFound.get(0);
		else if (mFound.size() > 1) {
			float d = 1000;
			float dx;
			for (Sprite spr_it : mFound) {

				dx = AngleVector.distance(x1, y1, spr_it.x + spr_it.w * spr_it.scale / 2,
						spr_it.y + spr_it.h * spr_it.scale / 2);
				if (dx <= Distance && d > dx) {
					spr = spr_it;
					d = dx;
				}
			}
			return spr;
		} else
			return null;
	}

	public Sprite getSpriteMidByPos(float x1, float y1, Sprite exclude) {

		return getSpriteMidByPos(x1, y1, exclude, false);
	}

	/**
	 * Collects all hits instead of the topmost one and returns the hit whose scaled centre is
	 * nearest the point. includeFilters lets non-clickable sprites qualify.
	 */
	public Sprite getSpriteMidByPos(float x1, float y1, Sprite exclude,
			boolean includeFilters) {
		float dx;
		Sprite s, spr;
		spr = null;
		ArrayList<Sprite> mFound = new ArrayList<Sprite>();
		float mSX, mSY;
		float mX, mY;
		for (int i = mSpriteMaxIndex; i >= 0; i--) {
			s = mSpriteCache[i];
			if (s == null || (exclude != null && s == exclude))
				continue;
			if (s.isOverlay) {
				mX = (x1 + mParent.x / PixelsPerRow()) * mParent.scale;
				mY = (y1 + mParent.y / PixelsPerRow()) * mParent.scale;

				mSX = s.x + s.w / 2 - s.scale * s.w / 2;
				mSY = s.y + s.h / 2 - s.scale * s.h / 2;
				if ((s.isClickable() || includeFilters) && mX >= mSX && mX <= mSX + s.w * s.scale && mY >= mSY
						&& mY <= mSY + s.h * s.scale)
					mFound.add(s);
			} else {
				mSX = s.x;
				mSY = s.y;
				if ((s.isClickable() || includeFilters) && x1 >= mSX && x1 <= mSX + s.w * s.scale && y1 >= mSY
						&& y1 <= mSY + s.h * s.scale && s.contact(x1, y1))
					mFound.add(s);
			}
		}
		if (mFound.size() == 1)
			return mFound.get(0);
		else if (mFound.size() > 1) {
			float d = 1000;
			for (Sprite spr_it : mFound) {
				dx = AngleVector.distance(x1, y1, spr_it.x + spr_it.w * spr_it.scale / 2,
						spr_it.y + spr_it.h * spr_it.scale / 2);
				if (d > dx) {
					spr = spr_it;
					d = dx;
				}
			}
			return spr;
		} else
			return null;
	};

	/**
	 * Only non-clickable sprites count here. Both branches use the centred scaled box and skip
	 * contact(), and the distance uses the unscaled centre.
	 */
	public Sprite getBackgroundSpriteMidByPos(float x1, float y1) {
		Sprite s;
		float mX, mY;
		float mSX, mSY;
		Sprite spr = null;
		ArrayList<Sprite> mFound = new ArrayList<Sprite>();
		for (int i = mSpriteMaxIndex; i >= 0; i--) {
			s = mSpriteCache[i];
			if (s == null)
				continue;
			if (s.isOverlay) {
				mX = (x1 + mParent.x / PixelsPerRow()) * mParent.scale;
				mY = (y1 + mParent.y / PixelsPerRow()) * mParent.scale;

				mSX = s.x + s.w / 2 - s.scale * s.w / 2;
				mSY = s.y + s.h / 2 - s.scale * s.h / 2;
				if (!s.isClickable() && mX >= mSX && mX <= mSX + s.w * s.scale && mY >= mSY
						&& mY <= mSY + s.h * s.scale)
					mFound.add(s);
			} else {
				mSX = s.x + s.w / 2 - s.scale * s.w / 2;
				mSY = s.y + s.h / 2 - s.scale * s.h / 2;
				if (!s.isClickable() && x1 >= mSX && x1 <= mSX + s.w * s.scale && y1 >= mSY
						&& y1 <= mSY + s.h * s.scale)
					mFound.add(s);
			}
		}
		if (mFound.size() == 1)
			return mFound.get(0);
		else if (mFound.size() > 1) {
			float d = 1000;
			for (Sprite spr_it : mFound) {
				float dx = AngleVector.distance(x1, y1, spr_it.x + spr_it.w / 2, spr_it.y + spr_it.h / 2);
				if (d > dx) {
					spr = spr_it;
					d = dx;
				}
			}
			return spr;
		} else
			return null;
	};

	public Sprite setZOrder(Sprite s, int i) {
		return null;
	};

	/**
	 * Moves the sprite to a fresh slot above all others so it draws last and is hit first. It
	 * packs first when within 10 slots of capacity, and the return value is always null.
	 */
	public Sprite zOrderUP(Sprite s) {
		if (mSpriteMaxIndex >= mSpriteCache.length - 10)
			pack();
		mSpriteCache[s.cacheIdx] = null;
		s.cacheIdx = ++mSpriteMaxIndex;
		mSpriteCache[mSpriteMaxIndex] = s;
		return null;
	}

	/**
	 * Slides sprites down over empty slots, counting gaps from slot 1 and leaving slot 0 alone. It
	 * then renumbers cacheIdx and sets the maximum index to the first empty slot. For example, [_,
	 * A, null, B] becomes [_, A, B, null] with mSpriteMaxIndex 3.
	 */
	private void pack() {
		// pack cache
		int idx_packed = 0;
		for (int idx = 1; idx < mSpriteCache.length; idx++)
			if (mSpriteCache[idx] == null) {
				idx_packed++;
			} else {
				if (idx_packed > 0) {
					mSpriteCache[idx - idx_packed] = mSpriteCache[idx];
					mSpriteCache[idx] = null;
				}
			}
		// update idx
		for (int idx = 1; idx < mSpriteCache.length; idx++)
			if (mSpriteCache[idx] == null) {
				mSpriteMaxIndex = idx;
				break;
			} else {
				mSpriteCache[idx].cacheIdx = idx;
			}
	}

	/**
	 * The highest slot the loops visit, inclusive. Removals never lower it, since the loops skip
	 * null slots.
	 */
	int mSpriteMaxIndex = 0;
	/**
	 * Slot 0 is never filled by addSprite or pack, so a cacheIdx of 0 marks a sprite that is not
	 * cached.
	 */
	Sprite[] mSpriteCache = new Sprite[1500];

	/**
	 * Takes the first free slot from 1 upward, so a slot freed by removal is reused and the new
	 * sprite may draw beneath older ones. When all slots are full the sprite is not added and
	 * nothing reports it.
	 */
	protected void addSprite(Sprite s) {
		for (int i = 1; i < mSpriteCache.length; i++) {
			if (mSpriteCache[i] == null) {
				mSpriteCache[i] = s;
				s.cacheIdx = i;
				mSpriteMaxIndex = mSpriteMaxIndex < i ? i : mSpriteMaxIndex;
				break;
			}
		}
	}

	/**
	 * The incoming sprite inherits the outgoing one's slot and therefore its draw order and hit
	 * priority.
	 */
	protected void swapSprite(Sprite out, Sprite in) {
		mSpriteCache[out.cacheIdx] = in;
		in.cacheIdx = out.cacheIdx;
		out.cacheIdx = 0;
	}

	protected int countSprites() {
		int i, cnt = 0;
		for (i = 0; i < mSpriteCache.length; i++) {
			if (mSpriteCache[i] != null)
				cnt++;
		}
		return cnt;
	}

	protected void removeSprite(Sprite s) {
		mSpriteCache[s.cacheIdx] = null;
		s.cacheIdx = 0;
	}

	/**
	 * Matching ignores case and finds substrings anywhere in the name. Results come in key order
	 * because the map is a TreeMap.
	 */
	protected ArrayList<Sprite> findSpritesByName(String name) {
		ArrayList<Sprite> ret = new ArrayList<Sprite>();
		for (Sprite S : mSpriteMap.values()) {
			if (S.name.toLowerCase().contains(name.toLowerCase()))
				ret.add(S);
		}

		return ret;
	}

	/**
	 * Returns the first match in key order, or null when nothing matches.
	 */
	protected Sprite findSpriteByName(String name) {
		ArrayList<Sprite> ret = new ArrayList<Sprite>();
		for (Sprite S : mSpriteMap.values()) {
			if (S.name.toLowerCase().contains(name.toLowerCase()))
				ret.add(S);
		}

		return ret.size() > 0 ? ret.get(0) : null;
	}

	protected Sprite getSpriteByName(String name) {
		return mSpriteMap.get(name);
	}

	/**
	 * Holds definitions from load() under their names, separately from the draw cache.
	 */
	TreeMap<String, Sprite> mSpriteMap = new TreeMap<String, Sprite>();

	public int[] mBGCrop = null;
	public float bg_scale = 1;
	// Sprite under the current touch
	protected Sprite mClickSprite;
	public final Object mSync = new Object();

	/**
	 * Writes the current size and position into the same Properties load() reads, then stores them
	 * under this level's ID and seed.
	 */
	public void save() {
		p.setProperty("width", w + "");
		p.setProperty("height", h + "");
		p.setProperty("x", x + "");
		p.setProperty("y", y + "");
		DBUtil.saveProperties(p, ID, mSeed);
	}

	/**
	 * The description uses the current language key and falls back to the Russian or English
	 * entry. Size defaults to 800 by 480.
	 */
	public boolean load() {
		if (p.containsKey("description_" + Game.lang))
			mDescription = p.getProperty("description_" + Game.lang);
		else
			mDescription = Game.isRu() ? p.getProperty("description_ru") : p.getProperty("description_en");
		w = Integer.parseInt(p.getProperty("width", "800"));
		h = Integer.parseInt(p.getProperty("height", "480"));
		x = Float.parseFloat(p.getProperty("x", "0"));
		y = Float.parseFloat(p.getProperty("y", "0"));
		Enumeration<Object> pe = p.keys();
		while (pe.hasMoreElements()) {
			String keyd = pe.nextElement().toString();
			// Each "sp:" value needs at least nine comma-separated numbers, or the parse throws.
			// The name is the text between the first and second colons.
			if (keyd.toLowerCase().startsWith("sp:")) {
				String[] vals = p.get(keyd).toString().split(",");
				String name = keyd.split(":")[1];
				Sprite spr = new Sprite(new int[] {
						Integer.parseInt(vals[4].trim()), Integer.parseInt(vals[5].trim()),
						Integer.parseInt(vals[6].trim()), Integer.parseInt(vals[7].trim()) }, name,
						Integer.parseInt(vals[1].trim()), Integer.parseInt(vals[0].trim()),
						Float.parseFloat(vals[2].trim()), Float.parseFloat(vals[3].trim()),
						Integer.parseInt(vals[8].trim()), this);
				mSpriteMap.put(name, spr);
			}
		}
		// Composites are read in a second pass because Properties enumeration order is
		// unspecified, and each part must already be in the map. A part name that is not in the
		// map makes getSpriteByName return null and the clone call throw.
		pe = p.keys();
		while (pe.hasMoreElements()) {
			String keyd = pe.nextElement().toString();
			if (keyd.toLowerCase().startsWith("sc:")) {
				String[] vals = p.get(keyd).toString().split(",");
				String name = keyd.split(":")[1];
				ArrayList<Sprite> sps = new ArrayList<Sprite>();
				// Values come in triples of name, x and y. Each part is a clone placed at that
				// position, with the position also recorded as its initial one.
				for (int i = 0; i < vals.length; i += 3) {
					Sprite s = getSpriteByName(vals[i].trim());
					s = s.clone(0, Float.parseFloat(vals[i + 1].trim()), Float
							.parseFloat(vals[i + 2].trim()));
					s.mInintX = s.x;
					s.mInintY = s.y;
					sps.add(s);
				}
				CompositeSprite cs = new CompositeSprite(name, 0, this, sps.toArray(new Sprite[sps
						.size()]));
				mSpriteMap.put(name, cs);
			}
		}
		return true;
	};

	public void back() {

	}

	// constructor
	public BaseLevel(int ID, int Seed, int BaseType, FieldLayout parent, Properties pp) {
		this.ID = ID;
		this.mBaseType = BaseType;
		this.mSeed = Seed;
		// Context and surface view come from Game.Instance, so the game must be initialised before
		// any level is built. doDraw starts true so the first frame is painted.
		this.mContext = Game.Instance;
		this.mGLSurfaceView = Game.Instance.mGLSurfaceView;
		this.mParent = parent;
		this.doDraw = true;
		this.p = pp;
		mKeyMngr = (InputMethodManager) this.mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public void relayout() {};

	public abstract void release();

	AngleTexture mDataTexture;

	/**
	 * The file path is external storage plus the binary path, the seed folder and the file name
	 * stored under the given property key.
	 */
	protected AngleTexture getBitmapTexture(String Name, int Seed) {
		return new SplashLevelPuzzleTexture(mGLSurfaceView.getTextureEngine(), Environment
				.getExternalStorageDirectory() + DBUtil.mBinPath + Seed + File.separator + p.getProperty(Name));

	}

	/**
	 * Uses the shorter surface side so the level fits in either orientation.
	 */
	public float AbsoluteWidth() {
		return AngleSurfaceView.roWidth < AngleSurfaceView.roHeight ? AngleSurfaceView.roWidth
				: AngleSurfaceView.roHeight;
	}

	/**
	 * Keeps the level's aspect ratio. For example, a width of 480 with w=800 and h=480 gives 288.
	 */
	public float AbsoluteHeight() {
		return AbsoluteWidth() / ((float) w / h);
	}

	/**
	 * Screen pixels per level unit, times the parent's zoom. For example, 480 / 800 * 1 = 0.6.
	 */
	public float PixelsPerRow() {
		return AbsoluteWidth() / w * mParent.scale;
	}

	public String description() {
		return mDescription;
	}

	public void showHelp() {
		if (description() != null) {
			// Shown only when a description exists, and any button press closes the dialog.
			ToolWait.show(description(), getCaption(), 60, new IPressButton() {
				@Override
				public void itemPressed(int idx, SButton button) {
					ToolWait.hide();
				}
			});
		}
	}

	public String getCaption() {
		String[] titles = Game.r.getStringArray(R.array.level_names);
		// Appends the seed plus one, so seed 0 shows as 1. A base type past the end of the array
		// falls back to the first title without a number.
		return mBaseType < titles.length ? titles[mBaseType] + " " + (mSeed + 1) : titles[0];

	}

	/**
	 * The base version reports every key as handled. The two-argument overload passes -1 as intid.
	 */
	public boolean keyPress(KeyEvent key, ArrayList<String> history, int intid) {
		return true;
	};

	public int crop_border;
	public float mFixedScale = 1;
	public float mFixedShiftX = 0;
	public float mFixedShiftY = 0;
	public int SCALE_MODE = 0;
	public boolean renderLow;
}
