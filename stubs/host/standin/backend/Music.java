// Stand-in for the music API the app calls (v2.alapi.cn): search and song url over the small
// catalogue of stubs/data/backend/music.json, and the audio files themselves.
package standin.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Music extends Api {

    static final String FILES = "/api/music/file/";

    Music(Store store) {
        super(store);
    }

    @Override
    void register(Map<String, Endpoint> routes) {
        routes.put("/api/music/search", this::search);
        routes.put("/api/music/url", this::url);
        routes.put(FILES, this::file);
    }

    /** keyword in name, artist or album (ignoring case); offset is the 1-based page, limit its size (10). */
    private JSONObject search(Call call) throws JSONException {
        if (call.param("token") == null || call.param("token").isEmpty()) {
            return fail(call, BAD_REQUEST, "music_token");
        }
        JSONObject missing = require(call, "keyword");
        if (missing != null) {
            return missing;
        }
        String keyword = call.param("keyword").trim().toLowerCase(Locale.ROOT);
        List<Store.Song> found = new ArrayList<>();
        for (Store.Song s : store.songs) {
            if ((s.name + "\n" + s.artist + "\n" + s.album).toLowerCase(Locale.ROOT).contains(keyword)) {
                found.add(s);
            }
        }
        int limit = Math.max(1, call.intParam("limit", 10));
        int page = Math.max(1, call.intParam("offset", 1));
        JSONArray songs = new JSONArray();
        for (int i = (page - 1) * limit; i < found.size() && i < page * limit; i++) {
            Store.Song s = found.get(i);
            JSONArray artists = new JSONArray();
            artists.put(Call.object("name", s.artist));
            songs.put(Call.object("id", s.id, "name", s.name, "duration", s.durationMs,
                    "album", Call.object("name", s.album), "artists", artists));
        }
        return ok(call, "data", Call.object("songs", songs, "songCount", found.size()));
    }

    private JSONObject url(Call call) throws JSONException {
        if (call.param("token") == null || call.param("token").isEmpty()) {
            return fail(call, BAD_REQUEST, "music_token");
        }
        Store.Song song = song(call.param("id"));
        if (song == null) {
            return fail(call, 404, "music_unknown");
        }
        String url = "https://" + call.host() + FILES + song.fileName;
        return ok(call, "data", Call.object("id", song.id, "url", url, "size", song.bytes.length));
    }

    private JSONObject file(Call call) throws IOException {
        String name = call.path.substring(FILES.length());
        for (Store.Song s : store.songs) {
            if (s.fileName.equals(name)) {
                call.sendFile("audio/wav", s.bytes, "\"" + s.id + "-" + s.bytes.length + "\"");
                return null;
            }
        }
        call.send(404, "application/json;charset=UTF-8",
                fail(call, 404, "music_unknown").toString().getBytes(StandardCharsets.UTF_8));
        return null;
    }

    private Store.Song song(String id) {
        for (Store.Song s : store.songs) {
            if (String.valueOf(s.id).equals(id == null ? "" : id.trim())) {
                return s;
            }
        }
        return null;
    }
}
