package live.playerlts.model;

/**
 * A channel or a series. For channels name is the stream, imageUrl the title text, backdropUrl the logo
 * and headers the extra request headers (empty for a series); favorite marks a favourite.
 */
public final class MediaItem {
    public String id;
    public String name;
    public String imageUrl;
    public String backdropUrl;
    public String description;
    public String headers;
    public String rating;
    public boolean favorite;

    public MediaItem(String id, String name, String imageUrl, String backdropUrl, String description, String headers, String rating) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
        this.backdropUrl = backdropUrl;
        this.description = description;
        this.headers = headers;
        this.rating = rating;
    }

    /**
     * The trailing byte marks the item as a favourite.
     */
    public MediaItem(String id, String name, String imageUrl, String backdropUrl, String description, String headers, String rating, byte favorite) {
        this(id, name, imageUrl, backdropUrl, description, headers, rating);
        this.favorite = true;
    }

    /**
     * A series: name, description, poster and backdrop.
     */
    public MediaItem(String id, String name, String description, String imageUrl, String backdropUrl, String rating) {
        this(id, name, imageUrl, backdropUrl, description, "", rating);
    }
}
