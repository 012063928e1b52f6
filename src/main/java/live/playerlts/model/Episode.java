/*
 * Immutable episode, with its id, title and the URL it plays from.
 */
package live.playerlts.model;

public final class Episode {
    public final String id;
    public final String title;
    public final String url;

    public Episode(String id, String title, String url) {
        this.id = id;
        this.title = title;
        this.url = url;
    }
}
