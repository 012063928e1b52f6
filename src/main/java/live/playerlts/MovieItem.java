package live.playerlts;

public final class MovieItem {
    public final String id;
    public final String title;
    public final String poster;
    public final String background;
    public final String year;
    public final String date;
    public final String score;
    public final String imdb;

    public MovieItem(String id, String title, String poster, String background, String year, String date, String score, String imdb) {
        this.id = id;
        this.title = title;
        this.poster = poster;
        this.background = background;
        this.year = year;
        this.date = date;
        this.score = score;
        this.imdb = imdb;
    }
}
