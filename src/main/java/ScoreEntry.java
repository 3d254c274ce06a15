public class ScoreEntry implements Constants {
    public int score;
    public String label;
    public int lastGain;
    public int lives;
    public boolean active;
    public boolean placed;
    public boolean visible;
    public int rank;

    public ScoreEntry(String name) {
        label = name;
        score = 0;
        // A new entry starts with a score of 0, five lives and lastGain at -1, and is visible and
        // active.
        lastGain = -1;
        lives = 5;
        visible = true;
        active = true;
        placed = false;
    }

}
