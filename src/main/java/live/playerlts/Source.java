package live.playerlts;

final class Source {
    public boolean flag, hasFlag;
    public String label;
    public String url;

    public Source(String label, String url, boolean flag) {
        this.label = label;
        this.url = url;
        this.hasFlag = true;
        this.flag = flag;
    }

    public Source(String label, String url) {
        this.label = label;
        this.url = url;
        this.hasFlag = false;
    }
}
