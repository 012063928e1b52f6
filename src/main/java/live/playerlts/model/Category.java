package live.playerlts.model;

import java.util.List;

/**
 * A season of a series: its name and its episodes.
 */
public final class Category {
    public final String name;
    public final List<Episode> episodes;

    public Category(String name, List<Episode> episodes) {
        this.name = name;
        this.episodes = episodes;
    }
}
