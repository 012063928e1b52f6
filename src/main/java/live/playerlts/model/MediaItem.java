package live.playerlts.model;

/**
 * A channel or a series. For channels name is the stream, imageUrl the title text, backdropUrl the logo
 * and year the extra request headers; hasExtra marks a favourite.
 */
public final class MediaItem {
    public String id;
    public String name;
    public String imageUrl;
    public String backdropUrl;
    public String description;
    public String year;
    public String rating;
    public boolean hasExtra;

    public MediaItem(String id, String name, String imageUrl, String backdropUrl, String description, String year, String rating) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
        this.backdropUrl = backdropUrl;
        this.description = description;
        this.year = year;
        this.rating = rating;
    }

    /**
     * The trailing byte marks the item as a favourite.
     */
    public MediaItem(String id, String name, String imageUrl, String backdropUrl, String description, String year, String rating, byte favorite) {
        this(id, name, imageUrl, backdropUrl, description, year, rating);
        this.hasExtra = true;
    }

    /**
     * A series: name, description, poster and backdrop.
     */
    public MediaItem(String id, String name, String description, String imageUrl, String backdropUrl, String rating) {
        this(id, name, imageUrl, backdropUrl, description, "", rating);
    }
}
