/*
 * Callback that receives the SView that was clicked.
 */
package net.privavel.autoresizelayout;

public interface SOnClickListener {
   void onClick(SView view);
}
