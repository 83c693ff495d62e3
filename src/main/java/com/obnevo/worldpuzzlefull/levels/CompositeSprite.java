/*
 * A sprite made of several component sprites that all draw with the composite's frame, position
 * and color and are hit-tested through a grid of occupied cells. setSprites sizes w and h from the
 * components' initial offsets and fills that grid, and contact reads it after removing position
 * and scale.
 */
package com.obnevo.worldpuzzlefull.levels;

import com.obnevo.worldpuzzlefull.G;

import javax.microedition.khronos.opengles.GL10;

public class CompositeSprite extends Sprite
{
	private Sprite[] m_components;
	int[][] matrix;
    public boolean shadow = false;

	public CompositeSprite(String name, int id, BaseLevel owner, Sprite[] set)
	{
		super(new int[] {0,0,0,0}, name, 1,1,0,0, id, owner);
		setSprites(set);
	}	

	@Override
	public void draw(GL10 gl)
	{
		try
		{
		// Optional drop shadow offset by 0.3 at 10% gray and 30% alpha.
		if(shadow){
			gl.glColor4f(.1f,.1f,.1f,.3f);
			for( Sprite s: m_components)
				G.draw(gl, owner, s.frame_crops[frame], s.x + x + shift_x + .3f, s.y + y + shift_y + .3f, s.w*s.scale, s.h*s.scale);
		}
		// With GL_ONE blending, a light copy at -0.02 and a dark copy at +0.02 form an edge under
		// the main pass, and the default alpha blend is restored afterwards.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glColor4f(1,1,1,.4f);
		for( Sprite s: m_components)
			G.draw(gl, owner, s.frame_crops[frame], s.x + x + shift_x - .02f, s.y + y + shift_y - .02f, s.w*s.scale, s.h*s.scale);
		gl.glColor4f(.3f,.3f,.3f,1);
		for( Sprite s: m_components)
			G.draw(gl, owner, s.frame_crops[frame], s.x + x + shift_x + .02f, s.y + y + shift_y + .02f, s.w*s.scale, s.h*s.scale);
		gl.glColor4f(r,g,b,a);
		for( Sprite s: m_components)
			G.draw(gl, owner, s.frame_crops[frame], s.x + x + shift_x, s.y + y + shift_y, s.w*s.scale, s.h*s.scale);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public Sprite[] spriteSet()
	{
		return m_components;
	}

	public void setSprites(Sprite[] set)
	{
		this.m_components = set;
		w = 0;
		h = 0;
		for( Sprite s: m_components)
		{
			if(s.mInintX + s.w > w)
				w = s.mInintX + s.w;
			if(s.mInintY + s.h > h)
				h = s.mInintY + s.h;
		}
		
		// occupancy grid used for hit testing in contact()
		matrix = new int[(int)w][(int)h]; 
		for( Sprite s: m_components)
			for(int i = (int)s.mInintY; i < (int)(s.mInintY + s.h); i++)
				for(int j = (int)s.mInintX; j < (int)(s.mInintX + s.w); j++)
					matrix[j][i] = 1;
	}	

	@Override
	public CompositeSprite clone(int id)
	{
		return clone(id, x, y);
	}

	@Override
	public CompositeSprite clone(int id, float _x, float _y)
	{
		return clone(id, _x, _y, true);
	}
	
	public void setScale(float s)
	{
		super.scale = s;
		for( Sprite c: m_components)
		{
			c.scale = s;
			// Offsets are recomputed from the initial offsets rather than the current ones, so
			// repeated calls do not compound.
			c.x = c.mInintX*s;
			c.y = c.mInintY*s;
		}
	}

	@Override
	public CompositeSprite clone(int id, float _x, float _y, boolean clickable)
	{
		CompositeSprite s = new CompositeSprite(name, id, owner, m_components);
		s.setClickable(clickable);
		s.x = _x;
		s.y = _y;
		s.a = this.a;
		s.r = this.r;
		s.g = this.g;
		s.b = this.b;
		s.lightRender = this.lightRender;
		// The constructor above built w, h and matrix from the shared components, and these per-id
		// clones then replace them.
		s.m_components = new Sprite[m_components.length];
		for( int i = 0; i < m_components.length; i++)
			s.m_components[i] = m_components[i].clone(id);
		return s;
	}
	
	@Override
	public boolean contact(float x, float y)
	{
		// Converts to unscaled local cells, so with x = 2 and scale 2 a touch at 5 maps to 1.5,
		// which is column 1.
		x = (x - this.x)/scale;
		y = (y - this.y)/scale;
		if(x >=0 && x< (int) w && y >= 0 && y < (int) h)
		return matrix[(int)x][(int)y] !=0;
		
		return false;
	}
}
