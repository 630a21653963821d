package schoolserver;

import org.json.JSONArray;

import static schoolserver.SchoolServer.copy;

/** Endpoints of the module schoolnews: the cover articles and the news list, paged by start and length. */
class News {
    static void register(SchoolServer server) {
        server.on("schoolnews/GetSchoolNewsCover", call -> articles(call, true, 0, Integer.MAX_VALUE));
        server.on("schoolnews/GetSchoolNews", call -> articles(call, false, call.body.getInt("start"), call.body.getInt("length")));
    }

    /** The stored articles (newest first), or only those marked as covers, from start for length. */
    static JSONArray articles(SchoolServer.Call call, boolean covers, int start, int length) throws Exception {
        call.user();
        JSONArray all = call.server.state().getJSONArray("SchoolNews"), page = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (covers && !all.getJSONObject(i).optBoolean("IsCover")) continue;
            if (i >= start && page.length() < length) {
                page.put(copy(all.getJSONObject(i), "RefId", "Title", "Content", "AuditTime", "Url", "Cover"));
            }
        }
        return page;
    }
}
