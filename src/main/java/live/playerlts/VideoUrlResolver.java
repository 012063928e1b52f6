package live.playerlts;

import android.net.Uri;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VideoUrlResolver {
    ResolveListener listener;
    Map<String, String> headers;
    private Uri uri;

    public VideoUrlResolver(Uri uri, ResolveListener listener) {
        this(uri, listener, new HashMap<String, String>());
    }

    public VideoUrlResolver(Uri uri, ResolveListener resolveListener, Map<String, String> requestHeaders) {

        this.uri = uri;
        this.listener = resolveListener;
        this.headers = requestHeaders;

        String host = this.uri.getHost();
        if (host.startsWith("www.")) host = host.substring(4);

        Map<String, String> heads = new HashMap<>();
        heads.putAll(headers);


        switch (host) {

            case "streamango.com":

                heads.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8");
                heads.put("Accept-Language", "es-ES,es;q=0.8,pl;q=0.6");

                NetUtils.HttpFetchTask streamangoTask = new NetUtils.HttpFetchTask(uri.toString(), new NetUtils.HttpFetchTask.ResponseListener() {
                    @Override
                    public void onResult(int code, String page) {

                        Matcher m = Pattern.compile("type:\"video/mp4\",src:[\"|']([^\"']*)[\"|']").matcher(page);
                        while (m.find()) {
                            for(int i = 1; i<m.groupCount()+1; i++) {
                                if (m.group(i).contains("v/d/") || m.group(i).endsWith(".flv")){
                                    listener.onVideoFound(
                                            Uri.parse("https:" + m.group(i).replace("\\", ""))
                                    );
                                    return;
                                }
                            }
                        }

                        listener.onFailure();


                    }
                });
                streamangoTask.headers = heads;
                streamangoTask.execute();
                break;
            case "rapidvideo.com":

                heads.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8");
                heads.put("Accept-Language", "es-ES,es;q=0.8,pl;q=0.6");

                NetUtils.HttpFetchTask rapidTask = new NetUtils.HttpFetchTask(uri.toString(), new NetUtils.HttpFetchTask.ResponseListener() {
                    @Override
                    public void onResult(int code, String page) {

                        Matcher m = Pattern.compile("source src=[\"|']([^\"']*)[\"|']").matcher(page);
                        while (m.find()) {
                            for(int i = 1; i<m.groupCount()+1; i++) {
                                if (m.group(i).endsWith("mp4") || m.group(i).endsWith(".flv")){
                                    listener.onVideoFound(
                                            Uri.parse(m.group(i).replace("\\", ""))
                                    );
                                    return;
                                }
                            }
                        }

                        listener.onFailure();
                    }
                });
                rapidTask.headers = heads;
                rapidTask.execute();
                break;
            case "streamin.to":
            case "gamovideo.com":

                heads.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8");
                heads.put("Accept-Language", "es-ES,es;q=0.8,pl;q=0.6");

                NetUtils.HttpFetchTask streamTask = new NetUtils.HttpFetchTask(uri.toString(), new NetUtils.HttpFetchTask.ResponseListener() {
                    @Override
                    public void onResult(int code, String page) {

                        Matcher m = Pattern.compile("file: ?[\"|']([^\"']*)[\"|']").matcher(page);
                        while (m.find()) {
                            for(int i = 1; i<m.groupCount()+1; i++) {
                                if (m.group(i).endsWith(".mp4") || m.group(i).endsWith(".flv")){

                                    listener.onVideoFound(
                                            Uri.parse(m.group(i))
                                    );
                                    int startIndex = page.indexOf("http://streamin.to/cgi-bin/index_dl.cgi");
                                    if (startIndex > 0 ){
                                        int stopIndex = page.indexOf("'", startIndex);
                                        if (stopIndex < 0)
                                            stopIndex = page.indexOf("\"", startIndex);
                                        String url = page.substring(startIndex, stopIndex);
                                        NetUtils.HttpFetchTask htmlFetchTask = new NetUtils.HttpFetchTask(url, new NetUtils.HttpFetchTask.ResponseListener() {
                                            @Override
                                            public void onResult(int code, String page) {
                                            }
                                        });
                                        htmlFetchTask.delay = 70;
                                        htmlFetchTask.headers = headers;
                                        htmlFetchTask.execute();
                                    }
                                    return;
                                }
                            }
                        }

                        m = Pattern.compile("eval\\(function(.*)\\)").matcher(page);
                        if (m.find()) {
                            try {
                                NetUtils.HttpFetchTask httpFetchTask = new NetUtils.HttpFetchTask("unpack", new NetUtils.HttpFetchTask.ResponseListener() {
                                    @Override
                                    public void onResult(int responseCode, String page) {

                                        Matcher m = Pattern.compile("file: ?[\"|']([^\"']*)[\"|']").matcher(page);

                                        if (m.find()) {
                                            for(int i = 1; i<m.groupCount()+1; i++) {
                                                if (m.group(i).endsWith(".flv") || m.group(i).endsWith(".mp4")){
                                                    listener.onVideoFound(
                                                            Uri.parse(m.group(i))
                                                    );
                                                    return;
                                                }

                                            }
                                        }
                                        listener.onFailure();
                                    }
                                }, "js=" + URLEncoder.encode(m.group(0), "UTF-8"));

                                httpFetchTask.execute();
                            } catch (Exception e) {
                                listener.onFailure();
                            }
                        } else {
                            listener.onFailure();
                        }
                    }
                });
                streamTask.headers = heads;
                streamTask.execute();
                break;
            case "raptu.com":
                heads.remove("Referer");
                NetUtils.HttpFetchTask raptuTask = new NetUtils.HttpFetchTask(uri.toString(), new NetUtils.HttpFetchTask.ResponseListener() {
                    @Override
                    public void onResult(int code, String page) {

                        Matcher m = Pattern.compile("file\":\"([^\"]*)\"").matcher(page);
                        while (m.find()) {
                            for(int i = 1; i<m.groupCount()+1; i++) {
                                if (m.group(i).endsWith(".mp4") || m.group(i).endsWith(".flv")){
                                    listener.onVideoFound(
                                            Uri.parse(m.group(i).replace("\\", ""))
                                    );
                                    int startIndex = page.indexOf("getJSON");
                                    if (startIndex > 0 ){
                                        int stopIndex = page.indexOf("\"", startIndex+11);
                                        if (stopIndex < 0)
                                            stopIndex = page.indexOf("\"", startIndex+11);
                                        String url = "https://www.raptu.com/?" +  page.substring(startIndex+11, stopIndex) + "0";
                                        headers.put("X-Requested-With", "XMLHttpRequest");
                                        headers.put("Accept", "application/json, text/javascript, */*; q=0.01");
                                        NetUtils.HttpFetchTask htmlFetchTask = new NetUtils.HttpFetchTask(url, new NetUtils.HttpFetchTask.ResponseListener() {
                                            @Override
                                            public void onResult(int code, String page) {
                                            }
                                        });
                                        htmlFetchTask.delay = 10;
                                        htmlFetchTask.headers = headers;
                                        htmlFetchTask.execute();
                                    }
                                    return;
                                }
                            }

                        }

                        listener.onFailure();
                    }
                });
                raptuTask.headers = heads;
                raptuTask.execute();
                break;
            default:
                listener.onVideoFound(this.uri);
        }
    }

    public interface ResolveListener {
        void onVideoFound(Uri uri);

        void onFailure();
    }
}
