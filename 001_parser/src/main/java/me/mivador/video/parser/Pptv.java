/*
 * Declares an empty class with no fields or methods.
 */
package me.mivador.video.parser;

public class Pptv {

}
