/*
 * Immutable holder of a cast member's name, the character played and a photo URL.
 */
package live.playerlts.model;

public final class Actor {
    public final String name;
    public final String character;
    public final String photoUrl;

    public Actor(String name, String character, String photoUrl) {
        this.name = name;
        this.character = character;
        this.photoUrl = photoUrl;
    }
}
