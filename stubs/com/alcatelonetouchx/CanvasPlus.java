package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the handset maker's canvas, which no registry serves. GameScreen calls only
 * Canvas members through it, so here it is a plain Canvas.
 */
public abstract class CanvasPlus extends Canvas
{
}
