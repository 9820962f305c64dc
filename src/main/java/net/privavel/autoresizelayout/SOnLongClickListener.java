/*
 * Callback that receives the SView that was long-clicked.
 */
package net.privavel.autoresizelayout;

public interface SOnLongClickListener {
   void onLongClick(SView view);
}
