/*
 * Declares an empty class with no fields or methods of its own.
 */
package net.privavel.kfccoupon;

public class Config {
}
