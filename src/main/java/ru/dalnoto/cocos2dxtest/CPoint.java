/*
 * Mutable integer x and y pair for sizes and positions.
 */
package ru.dalnoto.cocos2dxtest;

public class CPoint {
	public int x, y;

	public CPoint() {
		super();
	}

	public CPoint(int x, int y) {
		super();
		this.x = x;
		this.y = y;
	}
}
