/*
 * Callback that receives an SView and two points, each given as x and y floats.
 */
package net.privavel.autoresizelayout;

public interface SOnMoveListener {
   void onMove(SView view, float x1, float y1, float x2, float y2);
}
