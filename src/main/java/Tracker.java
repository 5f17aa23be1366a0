/**
 * One inventory stack: the item kind, the item id and how many are held.
 */
public class Tracker {
    int itemKind = 0;
    int itemId = 0;
    int stackCount = 0;

    public Tracker(int kind, int id, int count) {
        itemKind = kind;
        itemId = id;
        this.stackCount = count;
    }

    /**
     * add to the stack
     */
    public void addToStack(int amount) {
        // No limit is applied, so a large amount can overflow.
        stackCount = stackCount + amount;
    }

    /**
     * take from the stack
     */
    public void takeFromStack(int amount) {
        // No floor is applied, so the count can go below zero.
        stackCount = stackCount - amount;
    }

    public int getStackCount() {
        return stackCount;
    }

    public int getItemKind() {
        return itemKind;
    }

    public int getItemId() {
        return itemId;
    }
}
