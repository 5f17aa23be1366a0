public class Level {
    int itemKind = 0;
    int itemId = 0;
    int inventoryIndex = 0;
    int stackCount = 0;
    int recipeReady = 0;
    /**
     * Stays null until setIngredientStock is called.
     */
    int[][] ingredientStock = null;

    public Level(int kind, int id) {
        itemKind = kind;
        itemId = id;
    }

    public void setInventoryIndex(int index) {
        this.inventoryIndex = index;
    }

    public int getInventoryIndex() {
        return inventoryIndex;
    }

    public void setStackCount(int count) {
        stackCount = count;
    }

    public int getStackCount() {
        return stackCount;
    }

    /**
     * No floor at zero; callers must check themselves whether the stack has run out.
     */
    public void reduceStackCount(int value) {
        //removes items from the stack
        stackCount = stackCount - value;
    }

    public void setIngredientStock(int[][] stock) {
        // Keeps the caller's array itself, so later changes on either side are shared.
        ingredientStock = stock;
    }

    public int[][] getIngredientStock() {
        return ingredientStock;
    }

    public void setRecipeReady(int value) {
        recipeReady = value;
    }

    public int getRecipeReady() {
        return recipeReady;
    }

    public int getItemId() {
        return itemId;
    }

    public int getItemKind() {
        return itemKind;
    }
}
