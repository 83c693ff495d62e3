/*
 * Builds a 2048x1024 ARGB texture from an image file by pairing colour pixels with a mask. For
 * rows 0 to 1023, the pixel at column w (800 to 1879) takes its RGB from column w-800 and its
 * alpha from its own red channel. If decoding or pixel access throws, for example because the file
 * is missing and decodeFile gives null, the exception is swallowed and create returns whatever img
 * holds, null in that case.
 */
package com.obnevo.worldpuzzlefull.levels;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.Log;

import com.angle.AngleTexture;
import com.angle.AngleTextureEngine;
import com.obnevo.worldpuzzlefull.Game;

public class SplashLevelPuzzleTexture extends AngleTexture{
	private static final BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
	public String filePath;
	public SplashLevelPuzzleTexture(AngleTextureEngine engine, String file) {
		super(engine);
		filePath = file;
	}

	@Override
	public Bitmap create() {
		sBitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
	      Bitmap img=null;
	      try{
	    	  long time = SystemClock.uptimeMillis();
	    	  img = BitmapFactory.decodeFile(filePath);
	    	  // The buffer must hold the image's width times its height.
	    	  int[] resultData = new int[2048*2160];
	    	  img.getPixels(resultData, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
	    	  for(int h=0;h<1024;h++){
	    		  for(int w=800;w<1880;w++){
	    			  // For example, at w=900 the colour comes from column 100 and the alpha from
	    			  // column 900's red value, so a red of 0x80 gives an alpha of 0x80.
	    			  int oldColor=resultData[(w-800)+(h+0)*img.getWidth()];
	    			  int alpha = (resultData[w+h*img.getWidth()]>>16)&0xFF;
	    			  int rgba = 	((alpha<<24)|
	  							( ((oldColor>>16)&0xFF)<<16)|
	  							( ((oldColor>>8)&0xFF)<<8) |
	  							(oldColor&0xFF));
	    			  resultData[w+h*img.getWidth()]=rgba;
	    		  }
	    	  }
		      Bitmap result=Bitmap.createBitmap(2048, 1024, Bitmap.Config.ARGB_8888);
		      Canvas tempCanvas = new Canvas(result);
		      // The masked picture, columns 800 to 1879 of every row, fills the left of the result.
		      tempCanvas.drawBitmap(resultData, 800, img.getWidth(), 0, 0, 1080, 1024, true, null);
		      img.recycle();
		      img = result;
		      // The texture size reported is the result's, 2048x1024, not the source file's.
		      mWidth = img.getWidth();
		      mHeight = img.getHeight();
		      Log.d(Game.TAG, "Prepare Puzzle : "+(SystemClock.uptimeMillis() - time));
	      }catch(Exception e){/*file not exists*/}
	      return img;
	}

}
