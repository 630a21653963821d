package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

import static schoolserver.SchoolServer.copy;

/** Endpoints of the module schoolAlbums: the class albums, their photos, upload and delete. */
class SchoolAlbums {
    static void register(SchoolServer server) {
        server.on("schoolAlbums/GetAlbumFolderList", SchoolAlbums::folders);
        server.on("schoolAlbums/GetThumbnailList", call -> slice(album(call, call.body.optString("AlbumRefId")).getJSONArray("Photos"), call));
        server.on("schoolAlbums/GetUploadFolderList", SchoolAlbums::uploadFolders);
        server.on("SchoolAlbums/UploadImages", SchoolAlbums::upload);
        server.on("schoolAlbums/DeleteImage", SchoolAlbums::delete);
    }

    static JSONObject album(SchoolServer.Call call, String refId) throws Exception {
        JSONObject album = call.server.find("Albums", "AlbumRefId", refId);
        if (album == null || !member(call, album.getString("ClassName"))) {
            throw new SchoolServer.Fail(2001, "相册不存在");
        }
        return album;
    }

    static boolean member(SchoolServer.Call call, String className) throws Exception {
        JSONArray classes = call.user().getJSONArray("Classes");
        for (int i = 0; i < classes.length(); i++) {
            if (classes.getString(i).equals(className)) return true;
        }
        return false;
    }

    static JSONArray slice(JSONArray items, SchoolServer.Call call) throws Exception {
        JSONArray page = new JSONArray();
        int start = call.body.optInt("start"), end = Math.min(items.length(), start + call.body.optInt("length"));
        for (int i = start; i < end; i++) page.put(items.get(i));
        return page;
    }

    /** What the app's AlbumFolder reads, with the photo count and the first photo as thumbnail. */
    static JSONObject summary(JSONObject album) throws Exception {
        JSONArray photos = album.getJSONArray("Photos");
        return copy(album, "AlbumRefId", "AlbumName", "LastUpdateTime", "CreateTime", "CreateUserRefId")
                .put("Number", photos.length())
                .put("Thumbnail", photos.length() == 0 ? "" : photos.getJSONObject(0).getString("ThumbnailURL"));
    }

    static Object folders(SchoolServer.Call call) throws Exception {
        String className = call.body.optString("ClassName");
        if (!member(call, className)) throw new SchoolServer.Fail(2002, "不是本班成员");
        JSONArray albums = call.server.state().getJSONArray("Albums"), list = new JSONArray();
        for (int i = 0; i < albums.length(); i++) {
            if (albums.getJSONObject(i).getString("ClassName").equals(className)) list.put(summary(albums.getJSONObject(i)));
        }
        return slice(list, call);
    }

    static Object uploadFolders(SchoolServer.Call call) throws Exception {
        if (!call.user().getBoolean("CanUploadImages")) throw new SchoolServer.Fail(2003, "没有上传照片的权限");
        JSONArray albums = call.server.state().getJSONArray("Albums"), reply = new JSONArray();
        JSONArray classes = call.user().getJSONArray("Classes");
        for (int c = 0; c < classes.length(); c++) {
            String className = classes.getString(c);
            JSONArray folders = new JSONArray();
            for (int i = 0; i < albums.length(); i++) {
                if (albums.getJSONObject(i).getString("ClassName").equals(className)) folders.put(summary(albums.getJSONObject(i)));
            }
            reply.put(new JSONObject().put("ClassName", className).put("AlbumFolder", folders));
        }
        return reply;
    }

    /** Stores each image in each chosen album, newest first. */
    static Object upload(SchoolServer.Call call) throws Exception {
        if (!call.user().getBoolean("CanUploadImages")) throw new SchoolServer.Fail(2003, "没有上传照片的权限");
        JSONArray images = call.body.optJSONArray("Imgs"), folders = call.body.optJSONArray("Folders");
        if (images == null || images.length() == 0 || folders == null || folders.length() == 0) {
            throw new SchoolServer.Fail(2004, "请选择照片和相册");
        }
        String now = SchoolServer.now();
        for (int f = 0; f < folders.length(); f++) {
            JSONObject album = album(call, folders.getString(f));
            for (int i = 0; i < images.length(); i++) {
                String refId = UUID.randomUUID().toString();
                String url = call.server.putFile(refId + ".jpg", SchoolServer.dataUriBytes(images.getString(i)));
                album.getJSONArray("Photos").put(new JSONObject().put("AlbumDetailRefId", refId)
                        .put("AlbumDetailName", call.body.optString("Title")).put("CreateTime", now)
                        .put("CreateUserRefId", call.user().getString("UserRefId")).put("ThumbnailURL", url)
                        .put("ImageURL", url).put("ThumbnailCategory", now.substring(0, 10)));
            }
            album.put("LastUpdateTime", now);
        }
        call.msg = "上传成功";
        return null;
    }

    static Object delete(SchoolServer.Call call) throws Exception {
        if (!call.user().getBoolean("CanDeleteImages")) throw new SchoolServer.Fail(2005, "没有删除照片的权限");
        JSONArray photos = album(call, call.body.optString("AlbumRefId")).getJSONArray("Photos");
        for (int i = 0; i < photos.length(); i++) {
            if (photos.getJSONObject(i).getString("AlbumDetailRefId").equals(call.body.optString("ImgRefId"))) {
                photos.remove(i);
                call.msg = "删除成功";
                return null;
            }
        }
        throw new SchoolServer.Fail(2006, "照片不存在");
    }
}
