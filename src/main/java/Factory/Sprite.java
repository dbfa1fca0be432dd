/*
 * Mutable state of one slot: a grid tile, a moving piece or an effect.
 */
package Factory;

final class Sprite {

    int pixelX;
    int pixelY;
    int timer;
    byte state;
    byte direction;
    byte image;
    byte gridX;
    byte gridY;
}
