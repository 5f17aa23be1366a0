public class Level {
    int world = 0;
    int stage = 0;
    int lives = 0;
    int timeLeft = 0;
    int score = 0;
    /**
     * Stays null until setGrid is called.
     */
    int[][] grid = null;

    public Level(int w, int s) {
        world = w;
        stage = s;
    }

    public void setLives(int lives) {
        this.lives = lives;
    }

    public int getLives() {
        return lives;
    }

    public void setTimeLeft(int time) {
        timeLeft = time;
    }

    public int getTimeLeft() {
        return timeLeft;
    }

    /**
     * No floor at zero; callers must check themselves whether time has run out.
     */
    public void tick(int value) {
        //removes time units
        timeLeft = timeLeft - value;
    }

    public void setGrid(int[][] game) {
        // Keeps the caller's array itself, so later changes on either side are shared.
        grid = game;
    }

    public int[][] getGrid() {
        return grid;
    }

    public void setScore(int value) {
        score = value;
    }

    public int getScore() {
        return score;
    }

    public int getStage() {
        return stage;
    }

    public int getWorld() {
        return world;
    }
}
