package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

import static schoolserver.SchoolServer.contains;
import static schoolserver.SchoolServer.copy;
import static schoolserver.SchoolServer.now;

/** Endpoints of the module DocResource: the teacher's lesson-resource drafts, their tags and pictures. */
class DocResource {
    static void register(SchoolServer server) {
        server.on("DocResource/GetDratfTagHandler", call -> new JSONObject().put("TAG", call.server.state().getJSONArray("DraftTags")));
        server.on("DocResource/GetDraftTitleList", DocResource::list);
        server.on("DocResource/GetDraftContent", call -> copy(draft(call), "Title", "Data"));
        server.on("DocResource/UploadPicturesHandler", DocResource::pictures);
        server.on("DocResource/UploadFinalDraft", DocResource::save);
        server.on("DocResource/DeleteDraft", call -> {
            call.server.state().getJSONArray("Drafts").remove(index(call));
            return null;
        });
    }

    /** The caller's drafts of the tag whose date lies in the range (dates as "yyyy-MM-dd HH:mm:ss"). */
    static Object list(SchoolServer.Call call) throws Exception {
        JSONArray drafts = call.server.state().getJSONArray("Drafts"), found = new JSONArray();
        String owner = call.user().getString("UserRefId"), from = call.body.getString("StartDate"), to = call.body.getString("EndDate");
        for (int i = 0; i < drafts.length(); i++) {
            JSONObject draft = drafts.getJSONObject(i);
            String date = draft.getString("Date");
            if (draft.getString("Owner").equals(owner) && draft.optString("TAG").equals(call.body.getString("TAG"))
                    && date.compareTo(from) >= 0 && date.compareTo(to) <= 0) {
                found.put(copy(draft, "Title", "APPDocResourceDraftRefId", "Date"));
            }
        }
        return found;
    }

    /** Stores the pictures; an empty APPDocResourceDraftRefId starts a new draft, whose id is replied. */
    static Object pictures(SchoolServer.Call call) throws Exception {
        String id = call.body.optString("APPDocResourceDraftRefId");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            call.server.state().getJSONArray("Drafts").put(new JSONObject().put("APPDocResourceDraftRefId", id)
                    .put("Owner", call.user().getString("UserRefId")).put("Title", "").put("Date", now()).put("Data", new JSONArray()));
        } else {
            draft(call);
        }
        JSONArray pictures = call.body.getJSONArray("Pictures"), urls = new JSONArray();
        for (int i = 0; i < pictures.length(); i++) {
            urls.put(new JSONObject().put("PictureUrl", call.server.putDataUri(pictures.getString(i), ".jpg")));
        }
        return new JSONObject().put("APPDocResourceDraftRefId", id).put("PicturesUrl", urls);
    }

    static Object save(SchoolServer.Call call) throws Exception {
        if (call.body.optString("Title").isEmpty()) throw new SchoolServer.Fail(2001, "请输入标题");
        if (!contains(call.server.state().getJSONArray("DraftTags"), call.body.optString("TAG"))) {
            throw new SchoolServer.Fail(2002, "标签不存在");
        }
        draft(call).put("Title", call.body.getString("Title")).put("TAG", call.body.getString("TAG"))
                .put("Data", call.body.getJSONArray("Data")).put("Date", now());
        return null;
    }

    static JSONObject draft(SchoolServer.Call call) throws Exception {
        return call.server.state().getJSONArray("Drafts").getJSONObject(index(call));
    }

    /** The index of the caller's draft named by APPDocResourceDraftRefId; an unknown one is refused. */
    static int index(SchoolServer.Call call) throws Exception {
        JSONArray drafts = call.server.state().getJSONArray("Drafts");
        for (int i = 0; i < drafts.length(); i++) {
            JSONObject draft = drafts.getJSONObject(i);
            if (draft.getString("APPDocResourceDraftRefId").equals(call.body.optString("APPDocResourceDraftRefId"))
                    && draft.getString("Owner").equals(call.user().getString("UserRefId"))) {
                return i;
            }
        }
        throw new SchoolServer.Fail(2003, "草稿不存在");
    }

}
