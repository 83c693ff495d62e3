/*
 * Runs a two-colour board game on a grid of tiles: the touch player moves blue balls, and the
 * level itself moves green ones. Board state lives in three byte matrices indexed [x][y], and ball
 * sprites at integer cell positions mirror mGameMatrix. A move goes to an empty tile within two
 * cells; a one-cell move leaves a copy behind, a longer one empties the origin, and turnBalls then
 * recolours opposing balls around the target. onTouchEvent plays blue moves, step fades in
 * recoloured balls and then plays green through getOptimalTurn and doCPUTurn, and checkWin scores
 * the board after each move. load must run before reset, which does nothing until the matrices
 * exist.
 */
package com.obnevo.worldpuzzlefull.levels;

import android.view.MotionEvent;

import com.angle.AngleString;
import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.G;
import com.obnevo.worldpuzzlefull.Game;
import com.obnevo.worldpuzzlefull.R;
import com.obnevo.worldpuzzlefull.ScaleMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class MiniGameOnePuzzle extends BaseLevel {

	byte[][] mInitMatrix;//начальное положение шаров  
	byte[][] mGameMatrix;//положение шаров в текущей игре
	/**
	 * A value of 1 marks a playable tile and 0 marks no tile; canDoMove, inTable and the
	 * background builder in load all read it this way.
	 */
	byte[][] mTileMatrix;// свободные ячейки
	public static final int BLUE_BALL = 2;
	public static final int GREEN_BALL = 1;
	/**
	 * Blue is the touch player, because ACTION_DOWN only accepts a ball while mTurn is not
	 * GREEN_BALL; green is played by doCPUTurn from step.
	 */
	public int mTurn = BLUE_BALL;
	
	private float mDifficulty;//сложность игры 1.0 развесистая десятка 0 полные дураки
	
	/**
	 * Latches once blue wins, so later checkWin calls return at once; reset does not clear it.
	 */
	private boolean hasWin;
	
	/**
	 * Template sprites from the level data; every new ball sprite is built from a clone of one of
	 * these.
	 */
	private Sprite mGreen,mBlue;
	/**
	 * Countdown from 1 set by turnBalls; while it is positive, step fades in swap sprites and
	 * holds back the green move.
	 */
	private float ballSwapAnim;
	
	/**
	 * overball is the old-colour sprite a swap sprite covers while it fades in; linked is the
	 * ghost left at the origin during a drag; sx,sy hold the start cell for validation and
	 * snapping back.
	 */
	class BallSprite extends Sprite
	{
		BallSprite overball;
		BallSprite linked;
		float sx,sy;
		
		public void savePosition(float x,float y)
		{
			sx = x;
			sy = y;
		}
		public BallSprite(Sprite master,BaseLevel owner,int id,float x,float y){
			super(master.crop,master.name,master.rows,master.cols,master.w,master.h,id,owner);
			this.x = x;
			this.y = y;
			sx = x;
			sy = y;
		}
		@Override
		public void draw(GL10 gl) {
			super.draw(gl);
		}
		@Override
		public BallSprite clone(int id,float x,float y)
		{
			return new BallSprite(this, owner, id,x,y);
		}
		
	}
	
	public MiniGameOnePuzzle(int id, int seed, FieldLayout owner,
			Properties p) {
		super(id, seed, 5, owner, p);
	}

	@Override
	public void draw(GL10 gl) {
		G.bindTexture(mDataTexture,gl,GL10.GL_LINEAR);
		gl.glColor4f(1,1,1,1);

		super.draw(gl);
		
		
		//отображение очков
		float scale = (AbsoluteWidth()/w) * mParent.scale;
		aScoreCPU.mPosition.set(x + mParent.x - 1.5f * scale, y + mParent.y);
		aScoreCPU.mScale = PixelsPerRow()/aScoreCPU.mFont.mHeight;
		aScoreCPU.draw(gl);
		aScorePlayer.mPosition.set(x + mParent.x + (w+1) * scale, y + mParent.y);
		aScorePlayer.mScale = PixelsPerRow()/aScorePlayer.mFont.mHeight;
		aScorePlayer.draw(gl);
	}
	
	/**
	 * Last finger cell seen during a drag, so the red tint is only recomputed when the finger
	 * enters a new cell.
	 */
	private int prevX,prevY;
	@Override
	public boolean onTouchEvent(int action, float x, float y, float x2,
			float y2, int pointerCount) {
		// Coordinates are in cell units: floor(x), floor(y) is the cell under the finger, and
		// sprites sit at whole-cell positions.
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				Sprite sprite = getSpriteByPos(x, y);
				if(sprite == null || sprite.isBuzzy() || !(sprite instanceof BallSprite) ){
					return false;
				}
				BallSprite ball = (BallSprite)sprite;
				// Only a ball of the side to move can be picked up, and only on blue's turn; any
				// other press vibrates briefly and is refused.
				if(ball.id == mTurn && mTurn != GREEN_BALL){
					if(ball.id == GREEN_BALL)
						ball.linked = new BallSprite(mGreen.clone(0),this,GREEN_BALL,ball.x,ball.y);
					else
						ball.linked = new BallSprite(mBlue.clone(0),this,BLUE_BALL,ball.x,ball.y);
					
					// The ghost at the origin shows where a copy will stay if the ball is dropped
					// on a touching cell.
					this.addSprite(ball.linked);
					zOrderUP(ball);
					ball.savePosition(sprite.x, sprite.y);
					mClickSprite = sprite;
					// The grab offset keeps the ball under the finger at the point where it was
					// pressed.
					mClickPosition.set(x - mClickSprite.x, y - mClickSprite.y);
					doDraw = true;
					return true;
				}
				Game.vibrate(50);
				return false;
				

			case MotionEvent.ACTION_UP:
				if(mClickSprite != null){
					BallSprite bs = (BallSprite)mClickSprite;
					bs.g = 1;bs.b = 1;
					// The drop cell is the cell under the finger, not under the sprite, so the
					// grab offset does not affect which cell is chosen.
					int tx = (int)Math.floor(x);int ty = (int)Math.floor(y);
					if(!canDoMove((int)bs.sx, (int)bs.sy, (int)Math.floor(x), (int)Math.floor(y))){
						Game.vibrate(200);
						bs.moveTo(bs.sx,bs.sy,0.2f);
					}else{
						bs.x = tx;bs.y = ty;
						// Drop distance decides the move type: from (2,2), a drop on (3,3) clones
						// the ghost so a ball stays at (2,2), while a drop on (4,2) empties (2,2).
						if(Math.abs(bs.x - bs.linked.x) <= 1 &&	Math.abs(bs.y - bs.linked.y) <= 1){
							this.addSprite(bs.linked.clone(bs.linked.id,bs.linked.x,bs.linked.y));
						}else{
							if(inTable((int)bs.sx, (int)bs.sy))
								mGameMatrix[(int)bs.sx][(int)bs.sy] = 0; 
						}
						if(inTable(tx, ty))
							mGameMatrix[tx][ty] = (byte)bs.id;
						// The matrix is updated before turnBalls, which reads the target cell's
						// colour, and before nextTurn and checkWin, which count from it.
						turnBalls(tx, ty, bs.id);
						nextTurn();
						checkWin(false);
					}
					// The ghost is removed after valid and refused drops alike; a clone made above
					// is a separate sprite and stays.
					if(bs.linked != null){ 
						removeSprite(bs.linked);
						bs.linked = null;
					}
					mClickSprite = null;
					doDraw = true;
				}
				break;


			case MotionEvent.ACTION_MOVE:
				if(mClickSprite != null){
					mClickSprite.x = x - mClickPosition.mX;
					mClickSprite.y = y - mClickPosition.mY;
					BallSprite bs = (BallSprite)mClickSprite;
					int tx = (int)Math.floor(x);int ty = (int)Math.floor(y);
					if(tx != prevX || ty != prevY){
						// Red tint (green and blue channels at zero) marks a cell where canDoMove
						// would refuse the drop.
						if(!canDoMove((int)bs.sx, (int)bs.sy, tx, ty)){
							bs.g = 0;bs.b = 0;
						}else{
							bs.g = 1;bs.b = 1;
						}
					}
					if(bs.linked != null){
						// The ghost turns fully opaque while the finger is over a cell that
						// touches the origin, i.e. while the drop would leave a copy.
						if(Math.abs(tx - bs.linked.x) <= 1 && Math.abs(ty - bs.linked.y) <= 1){
							 bs.linked.a = 1; 
						}else{
							bs.linked.a = 0.5f;
						}
					}
					prevX = tx;
					prevY = ty;
					doDraw = true;
				}
				break;
		}
		
		return false;
	}

	/**
	 * Every ball in the 3x3 block around the target that is not of the moving colour takes the
	 * colour now stored at the target; the target itself always already matches and is skipped.
	 */
	private void turnBalls(int tx, int ty, int turn) {
		for(int sy=ty-1;sy<=ty+1;sy++)
		{
			for(int sx=tx-1;sx<=tx+1;sx++)
			{
				if(sy < 0 || sy >= h || sx < 0 || sx >= w) continue;
				if(mGameMatrix[sx][sy] == BLUE_BALL || mGameMatrix[sx][sy] == GREEN_BALL)
					if(mGameMatrix[sx][sy] != turn){
						
						mGameMatrix[sx][sy] = (byte) ((mGameMatrix[tx][ty] == BLUE_BALL)?BLUE_BALL:GREEN_BALL);
						// The sprite is found at the cell centre; a swap sprite of the new colour
						// is added fully transparent over it and tied to it through overball, and
						// step later fades it in and removes the old one.
						BallSprite overball = (BallSprite)getSpriteByPos(sx+0.5f, 0.5f+sy);
						if(overball != null){
							BallSprite swapBall;
							if(turn == GREEN_BALL)
								swapBall = new BallSprite(mGreen.clone(0),this,GREEN_BALL,sx,sy);
							else
								swapBall = new BallSprite(mBlue.clone(0),this,BLUE_BALL,sx,sy);
							overball.setClickable(false);
							swapBall.overball = overball;
							swapBall.a = 0;
							ballSwapAnim = 1;
							this.addSprite(swapBall);
							zOrderUP(swapBall);
						}
					}
			}
		}
	}
	

	/**
	 * Green having no move is caught in doCPUTurn; blue having none is caught here, right after
	 * the turn passes to blue, and ends the game.
	 */
	private void nextTurn() {
		mTurn = (mTurn==GREEN_BALL)?BLUE_BALL:GREEN_BALL;
		if(mTurn == BLUE_BALL)
		{
			if(getOptimalTurn(BLUE_BALL).size() == 0)
				checkWin(true);
		}
	}

	private boolean inTable(int x,int y)
	{
		return !(x < 0 || x >= w || y < 0 || y >= h || mTileMatrix[x][y] == 0);
	}
	
	
	
	/**
	 * The game ends when hasNoMoves is passed in or no empty tile is left; scores are refreshed on
	 * every call.
	 */
	private void checkWin(boolean hasNoMoves)
	{
		if(hasWin)return;
		int emptyCount = 0;
		int counts[] = new int[3];
		for(int y=0;y<h;y++)
			for(int x=0;x<w;x++)
			{
				if(mGameMatrix[x][y] == 0&&	mTileMatrix[x][y] == 1) emptyCount++;
			}
		hasNoMoves = (emptyCount == 0) ? true: hasNoMoves;
		for(int y=0;y<h;y++)
			for(int x=0;x<w;x++)
			{
				if(mGameMatrix[x][y] == GREEN_BALL ) counts[GREEN_BALL]++;
				if(mGameMatrix[x][y] == BLUE_BALL) counts[BLUE_BALL]++;
			}
		aScoreCPU.set(""+counts[GREEN_BALL]);
		aScorePlayer.set(""+counts[BLUE_BALL]);
		
		// At the end, blue wins only with strictly more balls, so 12 against 12 on a full board
		// goes to green; before the end the result stays GREEN_BALL, but the sound and reset only
		// follow when the game is over.
		int winner = (hasNoMoves)?((counts[BLUE_BALL] > counts[GREEN_BALL])?BLUE_BALL:GREEN_BALL):GREEN_BALL;
		if(winner == GREEN_BALL &&  hasNoMoves )
		{
			FieldLayout.play(FieldLayout.sndEvilLaff);
			// step counts this down by timeDelta and resets the board at zero, with no green moves
			// or swap fades meanwhile.
			mResetTimer = 3; 
		}
		
		if(winner == BLUE_BALL){
			hasWin = true;
			FieldLayout.play(FieldLayout.sndOuch);
			mParent.loadNextLevel();
		}
		
	}
	/**
	 * A target is legal when it differs from the start, lies on the board on a tile, is empty and
	 * is at most two cells away on each axis; the start cell itself is not checked.
	 */
	private boolean canDoMove(int sx,int sy,int dx,int dy)
	{
		
		if(sx == dx && sy == dy ) return false;
		boolean isRelation = (Math.abs(sx - dx) <= 2 && Math.abs(sy - dy) <= 2);
		
		return 	(	
				!(dx < 0 || dx >= w || dy < 0 || dy >= h || mTileMatrix[dx][dy] == 0 ||	mGameMatrix[dx][dy] != 0) 
				&&
				isRelation 
			);
	}
	@Override
	public void step(float timeDelta) {
		if(mResetTimer > 0.0f){
			mResetTimer -= timeDelta;
			if(mResetTimer <= 0.0f){
				reset();
			}
		}else{
			// A running swap animation holds back green's reply, so blue's recoloured balls finish
			// fading before the next move.
			if(ballSwapAnim > 0){
				ballSwapAnim -= timeDelta;

				for(int i=0;i<=mSpriteMaxIndex;i++)
					if(mSpriteCache[i] != null && mSpriteCache[i] instanceof BallSprite)
					{
						BallSprite o = (BallSprite)mSpriteCache[i];
						if( o.a < 1.0f && o.overball != null)
							o.a = 1 - ballSwapAnim;
					}
				if(ballSwapAnim <= 0){
					for(int i=0;i<=mSpriteMaxIndex;i++)
						if(mSpriteCache[i] != null && mSpriteCache[i] instanceof BallSprite)
						{
							BallSprite o = (BallSprite)mSpriteCache[i];
							if(  o.overball != null){
								o.a = 1.0f;
								removeSprite(o.overball);
								o.overball = null;
								
							}
						}
				}
				doDraw = true;
			}else{
				if(mTurn == GREEN_BALL)
					doCPUTurn(GREEN_BALL);

			}
		}
		super.step(timeDelta);
	}
	/**
	 * Scratch result of calcMaxScoreFor: [0] best score, [1] and [2] the chosen target cell;
	 * getOptimalTurn reads it straight after each call.
	 */
	private int[] calcMaxRet = new int[3];
	
	private void doCPUTurn(int turn) {
		
		ArrayList<int[]> moves = getOptimalTurn(turn);
		if(moves.size() > 0)
		{
			// a higher difficulty picks moves closer to the best-scored end of the sorted list
			double from_idx =  mDifficulty + (Math.random()-0.5)/5.0;
			// With 10 moves, difficulty 0.5 and no noise, best_idx is 10 - 5 = 5, the sixth best;
			// at 1.1 the noise gives 1.0 to 1.2, best_idx falls to 0 or below and the clamp picks
			// the best move.
			int best_idx = (int) (moves.size() - (float)from_idx * moves.size());
			best_idx = (best_idx >= moves.size()? moves.size() - 1:best_idx);
			int[] ret =	moves.get((best_idx<0)?0:best_idx);
			int sx=ret[0];int sy=ret[1];
			int dx=ret[2];int dy=ret[3];
			
			if(sx != -1 && sy != -1 && dx != -1 && dy != -1)
			{
				Sprite k = getSpriteByPos(sx + 0.5f, 0.5f + sy);
				if(k != null)
				{
					
					BallSprite bs = (BallSprite)k;
					// A touching target adds a cloned sprite at the source and moves the clone, so
					// the source ball stays; a jump empties the source and moves the existing
					// sprite.
					if( Math.abs(sx - dx) <= 1 && Math.abs(sy - dy) <= 1 )
					{
						
						bs = bs.clone(bs.id,sx,sy);
						addSprite(bs);
					}else
					{
						mGameMatrix[sx][sy] = 0;
					}
					bs.moveTo(dx,dy,1.0f);
					// The matrix changes at once while the sprite takes 1.0 time units to slide
					// over, so turnBalls finds the recoloured neighbours before the ball arrives.
					mGameMatrix[dx][dy] = (byte)turn;
					turnBalls(dx, dy, bs.id);
				}
			}
			nextTurn();
			checkWin(false);
		}else
		{
			// An empty move list means green cannot move, which ends the game.
			checkWin(true);
		}
	}
	
	/**
	 * Sorts by score, highest first, so index 0 of a move list is the best move.
	 */
	private Comparator<? super int[]> mMovesComparator = new Comparator<int[]>(){
		@Override
		public int compare(int[] a, int[] b) {
			return b[4]-a[4];
		}
	};
	/**
	 * Returns one entry per ball of the player, {x, y, targetX, targetY, score}, for that ball's
	 * best target; an empty list means the player has no legal move.
	 */
	private ArrayList<int[]> getOptimalTurn(int player)
	{
		ArrayList<int[]> moves = new ArrayList<int[]>();
		int ret[];
		int maxScore = 0;
		for(int y=0;y<h;y++)
			for(int x=0;x<w;x++)
				if(mGameMatrix[x][y] == player){
					maxScore = calcMaxScoreFor(x, y, player);
					// A ball counts as having a move when any free tile lies within two cells,
					// however little the move scores. Otherwise the ball is left out.
					if(maxScore > -3){
						ret = new int[5];
						ret[0] = x;ret[1] = y;
						ret[2] = calcMaxRet[1];
						ret[3] = calcMaxRet[2];
						ret[4] = maxScore;
						moves.add(ret);
					}
						
				}
		Collections.sort(moves, mMovesComparator);
		return moves;
	}

	private int calcMaxScoreFor(int x, int y,int applyedTurn) {
		int val;
		calcMaxRet[0] = -3;calcMaxRet[1] = -1;calcMaxRet[2] = -1;
		
		for(int _y=y-2;_y<=y+2;_y++)
			for(int _x=x-2;_x<=x+2;_x++)
			{
				if(_y < 0 || _y >= h || _x < 0 || _x >= w 
					|| mGameMatrix[_x][_y] != 0 || mTileMatrix[_x][_y] != 1 )continue;
				
				// A move to a touching cell scores 1 and a two-cell jump scores -2, plus the
				// opponent balls it would turn. calcMaxRet[0] starts at -3, below a jump that
				// turns nothing, so every free tile in reach can be recorded.
				val = (Math.abs(x - _x)<=1 && Math.abs(y - _y)<=1)?1:-2;
				val += calcTurnedCells(_x ,_y,applyedTurn );
				// A strict comparison keeps the first cell found, in row-major order, among equal
				// scores. Example: a touching cell with two opposing neighbours scores 1 + 2 = 3,
				// above a jump with four that scores -2 + 4 = 2.
				if(val > calcMaxRet[0]){
					calcMaxRet[0] = val;
					calcMaxRet[1] = _x;
					calcMaxRet[2] = _y;
				}
			}
		
		return calcMaxRet[0];
	}

	/**
	 * Counts balls of any colour other than applyedTurn in the 3x3 block around the cell; the cell
	 * itself is empty when scored, so it never counts.
	 */
	private int calcTurnedCells(int x, int y,int applyedTurn ) {
		int score =0;
		for(int _y=y-1;_y<=y+1;_y++)
			for(int _x=x-1;_x<=x+1;_x++)
			{
				if(_x < 0 || _x >= w || _y < 0 || _y >= h) continue;
				if(mGameMatrix[_x][_y] != 0)
					if(mGameMatrix[_x][_y] != applyedTurn) score++;
			}
		
		return score;
	}

	/**
	 * A positive value means a green win is showing and the board is waiting to reset.
	 */
	private float mResetTimer;
	
	
	AngleString aScoreCPU;
	AngleString aScorePlayer;
	
	@Override
	public boolean load() {
		mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_5); 
		if(super.load()){
			mDifficulty = Float.parseFloat(p.getProperty("difficulty"));
			mDifficulty = 1.1f;
			
			Sprite hole = getSpriteByName("hole");
			Sprite flat = getSpriteByName("flat");
			mGreen = getSpriteByName("green");
			mBlue = getSpriteByName("blue");
			
			mInitMatrix = new byte[w][h];
			mGameMatrix = new byte[w][h];
			mTileMatrix = new byte[w][h];
			String[] str_line_init,str_line_tiles;
			for(int y=0;y<h;y++){
				// Each init_y and line_y property must hold at least w comma-separated byte values
				// for row y.
				str_line_init = p.getProperty("init_"+y).split(",");
				str_line_tiles = p.getProperty("line_"+y).split(",");
				for(int x=0;x<w;x++)
				{
					mInitMatrix[x][y] = Byte.parseByte(str_line_init[x].trim());
					mGameMatrix[x][y] = mInitMatrix[x][y];
					mTileMatrix[x][y] = Byte.parseByte(str_line_tiles[x].trim());
				}
			}
			boolean is_flat = true;
			
			// A four-cell border around the board gets flat background sprites, as do cells
			// without a tile; each is made unclickable so touches reach the balls.
			for(int y=-4;y<h + 4;y++)
				for(int x=-4;x<w+ 4;x++)
				{
					// cells outside the board or without a tile are drawn flat
					is_flat = (y < 0 || y >= h || x < 0 || x >= w?true:(mTileMatrix[x][y]==0));
					Sprite s = (is_flat)?flat.clone(0, x, y):hole.clone(0, x, y);
					s.setClickable(false);
					this.addSprite(s);
				}
			


		}
		aScoreCPU = new AngleString(Game.mainBigFont,"2",0,0,1,0.0f,0.8f,0.0f,1.0f);
		aScorePlayer = new AngleString(Game.mainBigFont,"2",0,0,1,0.0f,0.1f,1.0f,1.0f);
		
		// The view keeps five cells of margin on each side, one more than the background border.
		this.viewLeft = -5;
		this.viewPreferLeft= - 5;
		this.viewTop = -5;
		this.viewPreferTop = - 5;
		this.viewRight = w+5;
		this.viewBottom =h+5;
		
		SCALE_MODE = 0;
		mFixedScale = 0.9f;
		this.mParent.SetScaleMode(ScaleMode.FixedScreen);
		
		reset();
		return true;
	}

	
	@Override
	public void reloadTextures(){
		// Recreates the same texture that load creates, as mDataTexture.
		mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_5);
	}

	@Override
	public void release() {
		Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mDataTexture);
	}


	@Override
	public void reset() {
		// Ball sprites are dropped from the cache by clearing their slots from index 1 on, then
		// rebuilt from the starting matrix; the scores go back to the starting text "2".
		if(mGameMatrix == null ) return;
		mTurn = BLUE_BALL;
		for(int y=0;y<h;y++)
			for(int x=0;x<w;x++){
				mGameMatrix[x][y] = mInitMatrix[x][y];
			}
		for(int i=1;i<mSpriteCache.length;i++)
			if(mSpriteCache[i] instanceof BallSprite)
			{
				mSpriteCache[i].cacheIdx = 0;
				mSpriteCache[i] = null;
			}
		
		for(int y=0;y<h;y++)
			for(int x=0;x<w;x++)
			{
				if(mGameMatrix[x][y] == GREEN_BALL)
					addSprite(new BallSprite(mGreen.clone(0),this,GREEN_BALL,x,y));
				else
				if(mGameMatrix[x][y] == BLUE_BALL)
					addSprite(new BallSprite(mBlue.clone(0),this,BLUE_BALL,x,y));
			}
		if(aScoreCPU != null){
			aScoreCPU.set("2");
			aScorePlayer.set("2");
		}
	}
	@Override
	public void relayout(){}
}
