package com.obnevo.worldpuzzlefull.levels;

import com.obnevo.worldpuzzlefull.FieldLayout;

import java.util.Properties;

public class BattleshipPuzzle extends BaseLevel {
	public BattleshipPuzzle(int a, int b, FieldLayout layout, Properties p) {
		super(a, b, 11, layout, p);
	}
	@Override
	public void reloadTextures() {
	}
	@Override
	public void release() {
	}
}
