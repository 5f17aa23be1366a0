/**
 * Holds a grid position and an energy count.
 */
public class Tracker {
    int posX = 0;
    int posY = 0;
    int energy = 0;

    public Tracker(int col, int row, int energy) {
        posX = col;
        posY = row;
        this.energy = energy;
    }

    /**
     * add energy
     */
    public void gain(int e) {
        // No limit is applied, so a large gain can overflow.
        energy = energy + e;
    }

    /**
     * expend energy
     */
    public void drain(int e) {
        // No floor is applied, so energy can go below zero.
        energy = energy - e;
    }

    public int getEnergy() {
        return energy;
    }

    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }
}
